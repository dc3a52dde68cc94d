package com.prirarix.pctool.plugins.inspect.pojo.vo;

import lombok.Data;

/**
 * lldp信息提交实体
 * sourceDeviceName 源设备名
 * sourceDeviceIp 源设备IP
 * sourcePort 源端口号
 * targetDeviceName 目的设备名
 * targetDeviceIp 目的设备IP
 * targetPort 目的端口号
 */
@Data
public class LldpReportVo {
    private String sourceDeviceName;
    /**
     * Ports and IPs are held as plain strings; nothing here checks their format.
     */
    private String sourceDeviceIp;
    private String sourcePort;
    private String targetDeviceName;
    private String targetDeviceIp;
    private String targetPort;
}
