/*
 * Stores and queries task package history records, attaching the logged-in user's id on insert and
 * update. It limits the list, count and page queries to that user and a set of package types.
 * saveOrUpdate looks up the id first to choose between insert and updateByPrimaryKey. clearTask
 * and clearTaskByIdList remove the database row and the package folder under the task packages
 * directory on a background thread, so callers return before that work is done.
 * clearCanceledPackage rewrites in-progress states to cancelled ones in both the task result and
 * history tables.
 */
package com.prirarix.pctool.plugins.inspect.service;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistoryQueryCondition;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class TaskPackageHistoryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskPackageHistoryService.class);

    @Inject
    private TaskPackageHistoryDao historyDao;

    /**
     * 根据ID更新名称
     */
    public boolean updateByPackageName(String taskPackageId, String taskPackageName) {
        // A blank id or name returns false without touching the database.
        if (StringUtils.isNotBlank(taskPackageId) && StringUtils.isNotBlank(taskPackageName)) {
            TaskPackageHistory history = new TaskPackageHistory();
            history.setId(taskPackageId);
            history.setTaskName(taskPackageName);
            // Only the id and name are set on this object, so the selective update changes just
            // the name; true means at least one row matched the id.
            return historyDao.createLambdaQuery().andEq(TaskPackageHistory::getId, taskPackageId).updateSelective(history) > 0;
        }
        return false;
    }

    /**
     * 保存
     */
    public void insert(TaskPackageHistory history) {
        // Sets the owner and creation time, overwriting any values already on the record.
        history.setUserId(UserUtils.getId());
        history.setCreateTime(new Date());
        historyDao.insert(history);
    }

    /**
     * 保存或修改
     */
    public boolean saveOrUpdate(TaskPackageHistory taskPackageHistory) {
        // An existing row is updated selectively, and the result tells whether a row changed; a
        // missing row is inserted, and the method reports true.
        TaskPackageHistory result = historyDao.getById(taskPackageHistory.getId());
        if (result == null) {
            insert(taskPackageHistory);
            return true;
        } else {
            return updateByPrimaryKey(taskPackageHistory);
        }
    }

    /**
     * 批量保存
     */
    public boolean batchInsert(List<TaskPackageHistory> records) {
        // Every record gets the current user's id, while createTime is left as the caller supplied
        // it.
        String userCode = UserUtils.getId();
        for (TaskPackageHistory taskPackageHistory : records) {
            taskPackageHistory.setUserId(userCode);
        }
        historyDao.insertBatch(records);
        // Returns true whatever number of rows insertBatch writes.
        return true;
    }

    /**
     * 根据主键删除
     */
    public boolean deleteById(String id) {
        return historyDao.deleteById(id) > 0;
    }

    /**
     * 更新非空字段
     */
    public boolean updateByPrimaryKey(TaskPackageHistory history) {
        // Reassigns the record to the current user, so any update also sets the owner column to
        // whoever is logged in.
        history.setUserId(UserUtils.getId());
        return historyDao.createLambdaQuery().andEq(TaskPackageHistory::getId, history.getId()).updateSelective(history) > 0;
    }

    public boolean updateNameByPrimaryKey(String taskPackageId, String taskPackageName) {
        return historyDao.updateNameByPrimaryKey(taskPackageId, taskPackageName);
    }

    /**
     * 根据主键查询
     */
    public TaskPackageHistory selectByPrimaryKey(String id) {
        return historyDao.getById(id);
    }

    /**
     * 根据用户查询全部
     */
    public List<TaskPackageHistory> selectAllWithLoginUser(TaskPackageType[] types) {
        String userCode = UserUtils.get().getId();
        return historyDao.selectAll(userCode, types);
    }

    /**
     * 根据用户查询全部为SQL获取最新
     */
    public List<TaskPackageHistory> selectAllWithLoginUserSQL(TaskPackageType[] types, String sql) {
        String userCode = UserUtils.get().getId();
        // The caller-supplied sql is passed with the user id and types to the DAO's common query,
        // where its filtering is defined.
        return historyDao.createCommonQuery(userCode, types, sql).select();
    }

    public Long getTaskCount(TaskPackageType[] types) {
        String userCode = UserUtils.get().getId();
        // Counts only rows owned by the current user whose type is in the given array.
        return historyDao.createLambdaQuery()
                .andEq(TaskPackageHistory::getUserId, userCode)
                .andIn(TaskPackageHistory::getType, Arrays.asList(types))
                .count();
    }

    /**
     * 根据用户分页查询
     */
    public PageQuery<TaskPackageHistory> pageAllWithLoginUser(TaskPackageType[] types, long pageNumber, long pageSize, String nameAndTaskLike) {
        String userCode = UserUtils.get().getId();
        // Passing null for the sort property and order leaves the ordering to the DAO's default.
        return historyDao.selectAll(userCode, types, pageNumber, pageSize, null, null, nameAndTaskLike);
    }

    /**
     * 根据用户分页查询为SQl获取最新数据
     */
    public PageQuery<TaskPackageHistory> pageAllWithLoginUserSQL(TaskPackageType[] types, String sql, long pageNumber, long pageSize) {
        String userCode = UserUtils.get().getId();
        return historyDao.createCommonQuery(userCode, types, sql).page(pageNumber, pageSize);
    }

    /**
     * 根据用户分页排序查询
     */
    public PageQuery<TaskPackageHistory> pageAllWithLoginUser(TaskPackageHistoryQueryCondition condition) {
        String userCode = UserUtils.get().getId();
        return historyDao.selectAll(userCode, condition.getTypes(), condition.getPageNumber(), condition.getPageSize(), condition.getProp(), condition.getOrder(), condition.getNameOrTaskLike());
    }

    /**
     * 根据用户和任务包ID分页查询
     */
    public PageQuery<TaskPackageHistory> pageAllWithPackageIds(TaskPackageType[] types, long pageNumber, long pageSize, List<String> taskPackageIds, String searchKey) {
        String userCode = UserUtils.get().getId();
        return historyDao.pageAllByTaskPackageIds(userCode, types, pageNumber, pageSize, taskPackageIds, searchKey);
    }

    /**
     * 根据ID集合删除任务包和扫描结果
     */
    public void clearTaskByIdList(List<String> historyIdList) {
        // Each id schedules its own background deletion, so the loop ends before any folder is
        // removed, and the deletions may overlap.
        for (String item : historyIdList) {
            clearTask(item);
        }
    }

    /**
     * 清理取消的任务包
     */
    public void clearCanceledPackage() {
        // Task results still marked ACTIVE become CANCELED, and PROGRESS histories become CANCEL;
        // neither statement is limited to the current user.
        historyDao.executeUpdate("UPDATE INSPECT_TASK_RESULT SET TASK_END_STATE = '" + BaseTask.State.CANCELED + "' WHERE TASK_END_STATE = '" + BaseTask.State.ACTIVE + "'");
        historyDao.executeUpdate("UPDATE TASK_PACKAGE_HISTORY SET STATE = 'CANCEL' WHERE STATE = 'PROGRESS'");
    }

    /**
     * 根据ID删除任务包和扫描结果
     */
    public void clearTask(String historyId) {
        // The row is deleted before the folder. If the folder deletion fails, it is logged, and
        // the folder stays on disk with no row pointing to it.
        ThreadUtils.run(() -> {
            //清除数据库
            deleteById(historyId);
            //清除任务包目录
            File taskFile = new File(InspectPathUtilsExt.getTaskPackagesDir(), historyId);
            if (taskFile.exists()) {
                try {
                    FileUtils.deleteDirectory(taskFile);
                } catch (IOException e) {
                    LOGGER.error(InspectNLSMessage.inspect_task_package_deletion_failed, e);
                }
            }
        });
    }
}
