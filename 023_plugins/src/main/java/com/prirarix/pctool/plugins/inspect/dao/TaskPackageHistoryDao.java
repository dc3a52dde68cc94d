/*
 * Reads and updates TaskPackageHistory rows, mostly scoped to one user and a set of package types.
 * createCommonQuery builds the shared query: user, type list, an optional keyword match and the
 * ordering. The list and page methods run that query. pageAllByTaskPackageIds instead filters by a
 * given id list, using the keyword query only to narrow those ids.
 */
package com.prirarix.pctool.plugins.inspect.dao;

import cn.hutool.core.collection.CollUtil;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 任务包记录表
 */
@Creatable
public class TaskPackageHistoryDao extends BaseDao<TaskPackageHistory> {

    /**
     * updateSelective writes only the non-null fields of the built entity, so only taskName
     * changes. The method returns true when at least one row was updated.
     */
    public boolean updateNameByPrimaryKey(String taskPackageId, String taskPackageName) {
        TaskPackageHistory taskPackageHistory = new TaskPackageHistory();
        taskPackageHistory.setId(taskPackageId);
        taskPackageHistory.setTaskName(taskPackageName);
        return getSQLManager().lambdaQuery(getTargetEntity()).andEq(TaskPackageHistory::getId, taskPackageId)
                .updateSelective(taskPackageHistory) > 0;
    }

    public List<TaskPackageHistory> selectAll() {
        // Returns all rows with no user or type filter, in descending id order.
        return getSQLManager().lambdaQuery(getTargetEntity()).desc(TaskPackageHistory::getId).select();
    }

    public List<TaskPackageHistory> selectAll(String userCode, TaskPackageType[] taskPackageTypes) {
        // With no keyword and no order, the default ordering applies: SCHEDULED first, then
        // newest.
        return createCommonQuery(userCode, taskPackageTypes, null, null, null).select();
    }

    public PageQuery<TaskPackageHistory> selectAll(String userCode, TaskPackageType[] taskPackageTypes, long pageNumber, long pageSize,
                                                   LambdaQuery.Property<TaskPackageHistory, ?> property, String order,
                                                   String nameAndTaskLike) {
        return createCommonQuery(userCode, taskPackageTypes, property, order, nameAndTaskLike).page(pageNumber, pageSize);
    }

    public PageQuery<TaskPackageHistory> pageAllByTaskPackageIds(String userCode, TaskPackageType[] taskPackageTypes, long pageNumber,
                                                                 long pageSize,
                                                                 List<String> taskPackageIds, String searchKey) {
        // This base query repeats the user and type filters and later gets the id filter.
        LambdaQuery<TaskPackageHistory> taskPackageHistoryLambdaQuery = createLambdaQuery().andEq(TaskPackageHistory::getUserId, userCode)
                .andIn(TaskPackageHistory::getType, Arrays.asList(taskPackageTypes));
        List<String> packageIds = new ArrayList<>();
        // When a search key matches none of the given ids, an empty page is returned.
        if (StringUtils.isNotBlank(searchKey)) {
            // The keyword query runs unpaged to collect matching ids, which are intersected with
            // taskPackageIds in the caller's order. For example, given ids a, b and c, where the
            // keyword matches b and d, packageIds becomes b alone.
            LambdaQuery<TaskPackageHistory> searchQuery = createCommonQuery(userCode, taskPackageTypes, null, null, searchKey);
            List<String> ids = searchQuery.select().stream().map(TaskPackageHistory::getId).collect(Collectors.toList());
            packageIds = taskPackageIds.stream().filter(ids::contains).collect(Collectors.toList());
            if (packageIds.isEmpty()) {
                // The page is built by hand with a total of 0, so no database query runs.
                PageQuery<TaskPackageHistory> emptyPage = new PageQuery<>(pageNumber, pageSize);
                emptyPage.setList(new ArrayList<>());
                emptyPage.setTotalRow(0);
                return emptyPage;
            }
        }
        // Without a keyword, packageIds stays empty and the full taskPackageIds list is used.
        if (CollUtil.isNotEmpty(packageIds)) {
            taskPackageHistoryLambdaQuery.andIn(TaskPackageHistory::getId, packageIds);
        } else {
            taskPackageHistoryLambdaQuery.andIn(TaskPackageHistory::getId, taskPackageIds);
        }
        taskPackageHistoryLambdaQuery.desc(TaskPackageHistory::getCreateTime);
        return taskPackageHistoryLambdaQuery.page(pageNumber, pageSize);
    }

    /**
     * The keyword part is grouped through condition() and then ANDed. The result reads: user AND
     * types AND (name LIKE keyword OR id IN package ids whose task results match the keyword on
     * device name, IP, model, serial number, or software or hardware version). The property is
     * used only when order is not blank.
     */
    public LambdaQuery<TaskPackageHistory> createCommonQuery(String userCode, TaskPackageType[] taskPackageTypes,
                                                             LambdaQuery.Property<TaskPackageHistory, ?> property, String order,
                                                             String nameAndTaskLike) {
        LambdaQuery<TaskPackageHistory> historyLambdaQuery = createLambdaQuery().andEq(TaskPackageHistory::getUserId, userCode)
                .andIn(TaskPackageHistory::getType, Arrays.asList(taskPackageTypes));
        if (StringUtils.isNotBlank(nameAndTaskLike)) {
            LambdaQuery<TaskPackageHistory> taskPackageHistoryLambdaQuery = historyLambdaQuery.condition();
            taskPackageHistoryLambdaQuery.andLike(TaskPackageHistory::getTaskName, "%" + nameAndTaskLike + "%");
            taskPackageHistoryLambdaQuery
                    .appendSql("OR id IN (select X.TASK_PACKAGE_ID from PUBLIC.INSPECT_TASK_RESULT X where " +
                            "X.DEVICE_NAME LIKE CONCAT('%', ?, '%') OR X.DEVICE_IP LIKE CONCAT('%', ?, '%') OR X.DEVICE_MODEL LIKE " +
                            "CONCAT('%', ?, '%') OR X.SERIAL_NUMBER LIKE CONCAT('%', ?, '%') OR X.SOFTWARE_VERSION " +
                            "LIKE CONCAT('%', ?, '%') OR X.HARDWARE_VERSION LIKE CONCAT('%', ?, '%') )");
            // The appended SQL has six placeholders, each bound to the same keyword; this count
            // must match them.
            for (int i = 0; i < 6; i++) {
                taskPackageHistoryLambdaQuery.addParam(nameAndTaskLike);
            }
            historyLambdaQuery.and(taskPackageHistoryLambdaQuery);
        }
        if (StringUtils.isBlank(order)) {
            // With a blank order, the property is ignored; SCHEDULED packages sort before all
            // others, then newest first.
            return historyLambdaQuery.appendSql("ORDER BY (CASE WHEN TYPE = 'SCHEDULED' THEN 1 ELSE -1 END) DESC, CREATE_TIME DESC");
        }
        // Only the exact value "desc" sorts descending; any other non-blank value, such as "DESC",
        // sorts ascending. Creation time descending then breaks ties.
        if ("desc".equals(order)) {
            historyLambdaQuery.desc(property);
        } else {
            historyLambdaQuery.asc(property);
        }
        historyLambdaQuery.desc(TaskPackageHistory::getCreateTime);
        return historyLambdaQuery;
    }

    /**
     * Applies the same user and type filter, then appends the caller's SQL verbatim.
     */
    public LambdaQuery<TaskPackageHistory> createCommonQuery(String userCode, TaskPackageType[] taskPackageTypes, String sql) {
        LambdaQuery<TaskPackageHistory> historyLambdaQuery = createLambdaQuery().andEq(TaskPackageHistory::getUserId, userCode)
                .andIn(TaskPackageHistory::getType, Arrays.asList(taskPackageTypes));
        return historyLambdaQuery.appendSql(sql);
    }
}
