package com.prirarix.pctool.plugins.device.pojo.bo;

/**
 * 待同步的设备：设备按 用户、客户名、分组名、IP 识别
 */
public class SyncDeviceDTO extends DeviceDTO {
    private static final long serialVersionUID = 1L;
}
