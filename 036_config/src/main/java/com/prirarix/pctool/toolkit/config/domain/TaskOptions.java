package com.prirarix.pctool.toolkit.config.domain;

import java.io.Serializable;

import lombok.Data;

/**
 * 批量配置任务的设备、客户和用户信息（ConfigCollectService.getTaskInfo 组装，ConfigCollectTask 写入任务结果）
 */
@Data
public class TaskOptions implements Serializable {
    private String deviceId;
    private String deviceIp;
    private String deviceName;
    private String deviceType;
    private String deviceModel;
    private String deviceRegion;
    private String deviceSerialNumber;
    private String deviceSoftwareVersion;
    private String deviceHardwareVersion;
    private String customerId;
    private String customerName;
    private String userId;
    private String userName;
    private String appVersion;
}
