/*
 * Updates opening task records. updateTaskStateAndDeviceCount matches on the given task's id and
 * passes the whole entity to updateSelective, so the columns that change follow from the entity's
 * values, not from the method name.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningTask;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * <code>入网任务数据操作</code>
 */
@Singleton
@Creatable
public class BatchConfigOpeningTaskDao
        extends BaseDao<BatchConfigOpeningTask> {

    /**
     * 更新入网任务信息
     *
     * @param openingTask 需要更新的入网任务实体信息
     */
    public void updateTaskStateAndDeviceCount(BatchConfigOpeningTask openingTask) {
        this.createLambdaQuery()
                .andEq(BatchConfigOpeningTask::getId, openingTask.getId())
                .updateSelective(openingTask);
    }


}
