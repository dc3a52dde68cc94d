package com.prirarix.pctool.plugins.toolkit.service;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.toolkit.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.toolkit.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.toolkit.entity.TaskPackageHistoryQueryCondition;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TaskPackageType;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 任务包历史Service
 * </p>
 *
 */
@Creatable
@Singleton
public class TaskPackageHistoryService {
    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskPackageHistoryService.class);

    /**
     * 任务包历史dao
     */
    @Inject
    private TaskPackageHistoryDao historyDao;

    /**
     * Insert task package history.
     *
     * @param history the history
     */
    public void insert(TaskPackageHistory history) {
        // Overwrites any user id and creation time the caller set with the current user and now.
        history.setUserId(UserUtils.getId());
        history.setCreateTime(new Date());
        historyDao.insert(history);
    }

    /**
     * Save or update task package history.
     *
     * @param taskPackageHistory the task package history
     */
    public boolean saveOrUpdate(TaskPackageHistory taskPackageHistory) {
        // Whether to insert or update is decided by an id lookup. The insert branch returns true
        // without checking the insert result.
        TaskPackageHistory result = historyDao.getById(taskPackageHistory.getId());
        if (result == null) {
            insert(taskPackageHistory);
            return true;
        } else {
            return updateByPrimaryKey(taskPackageHistory);
        }
    }

    /**
     * Insert task package history.
     *
     * @param records the records
     */
    public boolean batchInsert(List<TaskPackageHistory> records) {
        String userCode = UserUtils.getId();

        // One user id is read once and stamped on every record. The method always returns true.
        records.forEach(taskPackageHistory -> taskPackageHistory.setUserId(userCode));

        historyDao.insertBatch(records);
        return true;
    }

    /**
     * Delete by id boolean.
     *
     * @param id the id
     * @return the boolean
     */
    public boolean deleteById(String id) {
        // True only when at least one row was deleted.
        return historyDao.deleteById(id) > 0;
    }

    /**
     * Update by primary key boolean.
     *
     * @param history the history
     * @return the boolean
     */
    public boolean updateByPrimaryKey(TaskPackageHistory history) {
        // The update also restamps the current user. It matches on id only, not on the owning
        // user.
        history.setUserId(UserUtils.getId());
        return historyDao.createLambdaQuery().andEq(TaskPackageHistory::getId, history.getId()).updateSelective(history) > 0;
    }

    /**
     * Update name by primary key boolean.
     *
     * @param taskPackageId   the task package id
     * @param taskPackageName the task package name
     * @return the boolean
     */
    public boolean updateNameByPrimaryKey(String taskPackageId, String taskPackageName) {
        return historyDao.updateNameByPrimaryKey(taskPackageId, taskPackageName);
    }

    /**
     * Select by primary key task package history.
     *
     * @param id the id
     * @return the task package history
     */
    public TaskPackageHistory selectByPrimaryKey(String id) {
        return historyDao.getById(id);
    }

    /**
     * Select all task package history of the login user.
     *
     * @param types the types
     * @return the list
     */
    public List<TaskPackageHistory> selectAllWithLoginUser(TaskPackageType[] types) {
        String userCode = UserUtils.get().getId();
        return historyDao.selectAll(userCode, types);
    }

    /**
     * 获取任务数量
     *
     * @return 任务数量
     */
    public Long getTaskCount(TaskPackageType[] types) {
        String userCode = UserUtils.get().getId();
        // A null types array makes Arrays.asList throw before any query runs.
        return historyDao.createLambdaQuery().andEq(TaskPackageHistory::getUserId, userCode).andIn(TaskPackageHistory::getType, Arrays.asList(types)).count();
    }

    /**
     * Page all with login user page info.
     *
     * @param types      the types
     * @param pageNumber the page number
     * @param pageSize   the page size
     * @return the page info
     */
    public PageQuery<TaskPackageHistory> pageAllWithLoginUser(TaskPackageType[] types, long pageNumber, long pageSize) {
        String userCode = UserUtils.get().getId();
        // No sort property or order is passed.
        return historyDao.selectAll(userCode, types, pageNumber, pageSize, null, null);
    }

    /**
     * Page all with login user page info.
     *
     * @param condition the condition
     * @return the page info
     */
    public PageQuery<TaskPackageHistory> pageAllWithLoginUser(TaskPackageHistoryQueryCondition condition) {
        String userCode = UserUtils.get().getId();
        return historyDao.selectAll(userCode, condition.getTypes(), condition.getPageNumber(), condition.getPageSize(), condition.getProp(), condition.getOrder());
    }

    /**
     * Clear task.
     *
     * @param historyIdList the history id list
     */
    public void clearTaskByIdList(List<String> historyIdList) {
        // Each id is scheduled as its own background task, so this returns before the deletions
        // finish.
        for (String item : historyIdList) {
            clearTask(item);
        }
    }

    /**
     * 将定时中的任务包置为取消
     *
     * @return 更新条数
     */
    public int clearTimingPackage() {
        // Cancels every TIMING package for all users, not only the logged-in one.
        return historyDao.executeUpdate("UPDATE TASK_PACKAGE_HISTORY SET STATE = 'CANCEL' WHERE STATE = 'TIMING'");
    }

    /**
     * 将执行中的巡检任务结果置为已取消
     */
    public void clearCanceledPackage() {
        // Affects every in-progress inspection result, regardless of user.
        historyDao.executeUpdate("UPDATE INSPECT_TASK_RESULT SET TASK_END_STATE = '已取消' WHERE TASK_END_STATE = '执行中'");
    }

    /**
     * Clear task.
     *
     * @param historyId the history id
     */
    public void clearTask(String historyId) {
        // The row is deleted first, then the folder named by the id under the task packages
        // directory. A folder failure is only logged, so the row can be gone while its files
        // remain.
        ThreadUtils.run(() -> {
            deleteById(historyId);
            File taskFile = new File(InspectPathUtilsExt.getTaskPackagesDir(), historyId);
            if (taskFile.exists()) {
                try {
                    FileUtils.deleteDirectory(taskFile);
                } catch (IOException e) {
                    LOGGER.error("任务包删除失败", e);
                }
            }
        });
    }
}
