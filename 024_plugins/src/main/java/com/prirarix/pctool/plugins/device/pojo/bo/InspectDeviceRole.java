package com.prirarix.pctool.plugins.device.pojo.bo;

import lombok.Data;

/**
 * 系统角色：type 为 0 的是角色分组，其余是 pid 所指分组下的角色
 */
@Data
public class InspectDeviceRole {
    private String id;
    private String pid;
    private String name;
    private Integer type;
}
