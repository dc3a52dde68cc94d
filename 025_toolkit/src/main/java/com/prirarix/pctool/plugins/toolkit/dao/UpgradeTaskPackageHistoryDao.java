/*
 * Reads and renames upgrade task package history rows. The public list methods all go through one
 * private query builder, which filters by user and upgrade package type and always ends with
 * create time descending. The whole-table read skips that builder and orders by id alone. The
 * class has no @Singleton, so the e4 injector may build a new instance for each injection.
 */
package com.prirarix.pctool.plugins.toolkit.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.entity.UpgradeTaskPackageHistory;
import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageType;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class UpgradeTaskPackageHistoryDao extends BaseDao<UpgradeTaskPackageHistory> {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeTaskPackageHistoryDao.class);

    @Inject
    private UpgradeTaskResultDao upgradeTaskResultDao;

    /**
     * The id condition goes into the query, and updateSelective writes only the non-null fields of
     * history, which are its id and task name; returns true when at least one row changed.
     */
    public boolean updateNameByPrimaryKey(String taskPackageId, String taskPackageName) {
        UpgradeTaskPackageHistory history = new UpgradeTaskPackageHistory();
        history.setId(taskPackageId);
        history.setTaskName(taskPackageName);
        return getSQLManager()
                .lambdaQuery(getTargetEntity())
                .andEq(UpgradeTaskPackageHistory::getId, taskPackageId)
                .updateSelective(history) > 0;
    }

    /**
     * Returns every row regardless of user or type, in descending id order.
     */
    public List<UpgradeTaskPackageHistory> selectAll() {
        return getSQLManager()
                .lambdaQuery(getTargetEntity())
                .desc(UpgradeTaskPackageHistory::getId)
                .select();
    }

    /**
     * Takes the types as an array rather than varargs; with no sort given, rows come back newest
     * create time first.
     */
    public List<UpgradeTaskPackageHistory> selectAll(String userCode, UpgradeTaskPackageType[] types) {
        return getTaskPackageHistoryListQuery(userCode, types, null, null).select();
    }

    /**
     * pageNumber and pageSize go straight to the paged query, and the result holds that page of
     * matching rows.
     */
    public PageQuery<UpgradeTaskPackageHistory> selectAll(String userCode, UpgradeTaskPackageType[] types, long pageNumber, long pageSize, LambdaQuery.Property<UpgradeTaskPackageHistory, ?> prop, String order) {
        return getTaskPackageHistoryListQuery(userCode, types, prop, order).page(pageNumber, pageSize);
    }

    /**
     * The given sort comes first and create time descending is added after it as a tiebreak; for
     * example order "asc" on the name property gives name ascending, then create time descending.
     */
    private LambdaQuery<UpgradeTaskPackageHistory> getTaskPackageHistoryListQuery(String userCode, UpgradeTaskPackageType[] types, LambdaQuery.Property<UpgradeTaskPackageHistory, ?> prop, String order) {
        LambdaQuery<UpgradeTaskPackageHistory> query = this.createLambdaQuery()
                .andEq(UpgradeTaskPackageHistory::getUserId, userCode)
                .andIn(UpgradeTaskPackageHistory::getType, Arrays.asList(types));
        if (!StringUtils.isBlank(order)) {
            // Only the exact lowercase "desc" sorts descending; any other non-blank text sorts
            // ascending.
            if ("desc".equals(order)) {
                query.desc(prop);
            } else {
                query.asc(prop);
            }
        }

        return query.desc(UpgradeTaskPackageHistory::getCreateTime);
    }
}
