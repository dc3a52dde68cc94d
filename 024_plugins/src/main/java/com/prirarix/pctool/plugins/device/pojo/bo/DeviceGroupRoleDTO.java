package com.prirarix.pctool.plugins.device.pojo.bo;

import java.util.List;

import lombok.Data;

/**
 * 系统角色树节点：角色分组及其下的角色
 */
@Data
public class DeviceGroupRoleDTO {
    private String id;
    private String pid;
    private String name;
    private Integer type;
    private List<DeviceGroupRoleDTO> children;
}
