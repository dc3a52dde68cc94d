/*
 * Device identity and version fields with Lombok getters and setters only, so no equals or
 * toString.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.single;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Device {
    private String deviceName;
    private String deviceIp;
    private String deviceType;
    private String deviceModel;
    private String deviceRegion;
    private String serialNumber;
    private String startTime;
    private String softwareVersion;
    private String hardwareVersion;
    private String patchVersion;
    /**
     * Being a primitive int, this defaults to 0 when unset, not null.
     */
    private int ruleResultScore;

}
