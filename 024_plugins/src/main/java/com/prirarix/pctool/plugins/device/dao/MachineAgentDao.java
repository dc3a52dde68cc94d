/*
 * Soft-delete-aware lookup of a single machine agent by id.
 */
package com.prirarix.pctool.plugins.device.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 机器代理dao
 *
 */
@Creatable
@Singleton
public class MachineAgentDao extends BaseDao<MachineAgent> {

    /**
     * 根据机器代理id查询机器代理
     *
     * @param machineAgentId 机器代理id
     * @return 机器代理
     */
    public MachineAgent getAgentById(String machineAgentId) {

        // Returns null when no agent has that id or the agent is flagged is_deleted.
        return createLambdaQuery().andEq(MachineAgent::getIsDeleted, 0)
            .andEq(MachineAgent::getId, machineAgentId)
            .single();
    }
}
