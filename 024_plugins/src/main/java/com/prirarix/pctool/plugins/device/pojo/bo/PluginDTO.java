package com.prirarix.pctool.plugins.device.pojo.bo;

import lombok.Data;

/**
 * 插件及其一个支持设备（插件列表的一行）
 */
@Data
public class PluginDTO {
    private String id;
    private String name;
    private Integer version;
    private String supportedVendor;
    private String supportedDeviceTypeDesc;
    private String model;
    private String hardware;
    private String software;
    private String lowestVersion;
    private String recommendVersion;
}
