package com.prirarix.pctool.plugins.device.pojo.bo;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;

import lombok.Getter;
import lombok.Setter;

/**
 * 设备分组及其客户名、所属用户类型（按身份标识查询的结果）
 */
@Getter
@Setter
public class DeviceGroupDTO extends DeviceGroup {
    private String customerName;
    private UserType userType;
}
