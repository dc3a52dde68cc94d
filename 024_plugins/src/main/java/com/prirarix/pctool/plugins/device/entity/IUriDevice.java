/*
 * Read-only view of what is needed to reach a device: address and port, normal and privileged
 * credentials, protocols, database name, encoding and serial-port settings.
 */
package com.prirarix.pctool.plugins.device.entity;

/**
 * @description 基本设备信息
 **/
public interface IUriDevice {
    String getIp();

    Integer getPort();

    String getUsername();

    String getPassword();

    String getSuperUsername();

    String getSuperPassword();

    String getProtocol();

    String getRestfulProtocol();

    String getDatabaseName();
    
    String getEncoding();
    
    String getComPort();

    String getBaudRate();
}
