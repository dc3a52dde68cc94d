package com.prirarix.pctool.plugins.device.pojo.bo;

import com.prirarix.pctool.plugins.device.entity.MachineAgent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 页面上编辑中的机器代理：tempId 是已入库代理的 id，新增的代理没有。
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MachineAgentDTO extends MachineAgent {
    private String tempId;
}
