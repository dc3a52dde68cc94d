package com.prirarix.pctool.plugins.device.pojo.bo;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;

import lombok.Getter;
import lombok.Setter;

/**
 * 待同步的设备分组：分组按 用户、客户名、分组名 识别
 */
@Getter
@Setter
public class SyncDeviceGroupDTO extends DeviceGroup {
    private String customerName;
    private UserType userType;
}
