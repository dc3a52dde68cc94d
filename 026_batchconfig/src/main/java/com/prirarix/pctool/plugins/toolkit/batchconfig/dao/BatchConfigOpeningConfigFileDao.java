/*
 * Reads and updates opening configuration file records with BaseDao's lambda query builder. Every
 * task-scoped query skips rows whose IsDelete flag is true, while the lookup and update by id do
 * not check that flag.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningConfigFileDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningConfigFile;

import java.util.List;

import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * <code>下发配置文件 dao</code>
 */
@Singleton
@Creatable
public class BatchConfigOpeningConfigFileDao
        extends BaseDao<BatchConfigOpeningConfigFile> {

    /**
     * 根据主键更新对象信息
     *
     * @param configFileInfo 配置文件信息
     */
    public void updateSelectiveById(BatchConfigOpeningConfigFile configFileInfo) {
        // The argument's id is the only match condition; updateSelective decides which columns
        // change from the argument's values.
        this.createLambdaQuery().andEq(BatchConfigOpeningConfigFile::getId,
                configFileInfo.getId()).updateSelective(configFileInfo);
    }

    /**
     * 根据 {@code taskId} 判断配置文件是否全部下发
     *
     * @param taskId 任务 id
     * @return 是否全部下发
     */
    public boolean allExecuted(String taskId) {

        long count = this.createLambdaQuery()
                .andEq(BatchConfigOpeningConfigFile::getTaskId, taskId).andEq(
                        BatchConfigOpeningConfigFile::getIsExecuted, false)
                .andEq(BatchConfigOpeningConfigFile::getIsDelete, false).count();

        // True when no pending rows remain. This also holds for a task with no rows at all: an
        // unknown taskId gives count 0 and so returns true.
        return count == 0L;
    }

    /**
     * 获取配置文件下存在的设备个数
     *
     * @param taskId 任务 id
     * @return distinct后的设备数量
     */
    public long getDeviceCount(String taskId) {
        // Rows without a device serial number are excluded before counting, so a task whose files
        // carry no serial numbers reports 0.
        return this.createLambdaQuery()
                .andEq(BatchConfigOpeningConfigFile::getTaskId, taskId)
                .andEq(BatchConfigOpeningConfigFile::getIsDelete, false).andIsNotNull(BatchConfigOpeningConfigFile::getDeviceSerialNumber)
                .distinct().count();
    }

    /**
     * 根据id返回一条配置文件数据
     *
     * @param configFileId 配置文件id
     * @return 当前配置文件数据
     */
    public BatchConfigOpeningConfigFileDto getConfigFileDtoById(String configFileId) {
        // A null or blank id returns null without querying the database.
        if (StringUtils.isBlank(configFileId)) {
            return null;
        }
        // Maps the matching rows into the DTO type and returns the first one.
        return this.createLambdaQuery()
                .andEq(BatchConfigOpeningConfigFile::getId, configFileId)
                .select(BatchConfigOpeningConfigFileDto.class).get(0);
    }

    /**
     * 根据 taskId 查询未删除的配置文件
     *
     * @param taskId 入网任务id
     * @return 配置文件列表
     */
    public List<BatchConfigOpeningConfigFile> listByTaskId(String taskId) {
        return this.createLambdaQuery()
                .andEq(BatchConfigOpeningConfigFile::getTaskId, taskId)
                .andEq(BatchConfigOpeningConfigFile::getIsDelete, false).select();
    }

}
