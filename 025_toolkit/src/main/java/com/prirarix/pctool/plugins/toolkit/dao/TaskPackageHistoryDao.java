/*
 * Reads and renames task package history rows for the toolkit. The public list methods all go
 * through one private query builder, which filters by user and package type and always ends with
 * create time descending. The whole-table read skips that builder and orders by id alone. The
 * class has no @Singleton, so the e4 injector may build a new instance for each injection.
 */
package com.prirarix.pctool.plugins.toolkit.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TaskPackageType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class TaskPackageHistoryDao extends BaseDao<TaskPackageHistory> {

    /**
     * Only id and task name are set, so the template update writes just the name column of that
     * row; returns true when at least one row changed.
     */
    public boolean updateNameByPrimaryKey(String taskPackageId, String taskPackageName) {
        TaskPackageHistory history = new TaskPackageHistory();
        history.setId(taskPackageId);
        history.setTaskName(taskPackageName);
        return getSQLManager().updateTemplateById(history) > 0;
    }

    /**
     * Returns every row regardless of user or type, in descending id order.
     */
    public List<TaskPackageHistory> selectAll() {
        return getSQLManager().lambdaQuery(getTargetEntity()).desc(TaskPackageHistory::getId).select();
    }

    /**
     * With no sort property or order given, the rows come back newest create time first.
     */
    public List<TaskPackageHistory> selectAll(String userCode, TaskPackageType... types) {
        return getTaskPackageHistoryListQuery(userCode, types, null, null).select();
    }

    public PageQuery<TaskPackageHistory> selectAll(String userCode, TaskPackageType[] types, long pageNumber, long pageSize, LambdaQuery.Property<TaskPackageHistory, ?> prop, String order) {
        return getTaskPackageHistoryListQuery(userCode, types, prop, order).page(pageNumber, pageSize);
    }

    /**
     * The given sort comes first and create time descending is added after it as a tiebreak; for
     * example order "asc" on the name property gives name ascending, then create time descending.
     */
    private LambdaQuery<TaskPackageHistory> getTaskPackageHistoryListQuery(String userCode, TaskPackageType[] types, LambdaQuery.Property<TaskPackageHistory, ?> prop, String order) {
        LambdaQuery<TaskPackageHistory> query = this.createLambdaQuery()
                .andEq(TaskPackageHistory::getUserId, userCode)
                .andIn(TaskPackageHistory::getType, Arrays.asList(types));
        if (!StringUtils.isBlank(order)) {
            // Only the exact lowercase "desc" sorts descending; any other non-blank text, such as
            // "DESC", sorts ascending.
            if ("desc".equals(order)) {
                query.desc(prop);
            } else {
                query.asc(prop);
            }
        }

        return query.desc(TaskPackageHistory::getCreateTime);
    }
}
