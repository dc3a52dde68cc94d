/*
 * Resets interrupted work: clearCanceledBundle runs two plain SQL updates, first moving bundles
 * from PROGRESS to CANCEL, then tasks from ACTIVE to CANCELED.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskBundle;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * <code>批量任务数据操作</code>
 */
@Singleton
@Creatable
public class BatchConfigTaskBundleDao extends BaseDao<BatchConfigTaskBundle> {

    /**
     * 将执行中的任务标记为取消
     */
    public void clearCanceledBundle() {
        String updateSql = "UPDATE BATCH_CONFIG_TASK_BUNDLE "
                + "SET STATE = 'CANCEL' "
                + "WHERE STATE = 'PROGRESS'";
        this.executeUpdate(updateSql);

        // Each table has its own state literal: CANCEL for bundles, CANCELED for tasks.
        String updateTaskSql = "UPDATE BATCH_CONFIG_TASK "
                + "SET STATE = 'CANCELED' "
                + "WHERE STATE = 'ACTIVE'";
        executeUpdate(updateTaskSql);
    }
}
