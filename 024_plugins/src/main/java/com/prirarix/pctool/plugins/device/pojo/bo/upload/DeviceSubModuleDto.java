/*
 * Holds six string fields that name and version one sub-module. Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.prirarix.pctool.plugins.device.pojo.bo.upload;

import lombok.Data;

@Data
public class DeviceSubModuleDto {
    private String subModuleName;

    private String subModuleHardwareVersion;

    private String subModuleBootVersion;

    private String subModuleSoftwareVersion;

    private String subModuleSoftwareSerail;

    private String subModuleSerial;
}
