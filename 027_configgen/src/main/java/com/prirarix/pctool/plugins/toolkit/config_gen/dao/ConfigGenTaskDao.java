/*
 * Data access for configuration generation tasks, adding soft deletion by id to the BaseDao
 * operations.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTask;

import javax.inject.Singleton;

import org.beetl.sql.core.SQLReady;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 配置生成的任务的DAO对象
 *
 **/
@Creatable
@Singleton
public class ConfigGenTaskDao extends BaseDao<ConfigGenTask> {

    /**
     * 根据任务id删除任务
     * @param taskId
     */
    public void deleteById(String taskId) {
        // Soft delete: the row stays in the table with is_delete set to true.
        String sql = "update PUBLIC.CONFIG_GEN_TASK set is_delete = true where ID = ?";
        this.getSQLManager().executeUpdate(new SQLReady(sql, taskId));
    }

}
