/*
 * Pairs each constant with two fixed strings, a login function name and a device-info builder
 * name, and returns them through read-only getters. FIREWALL and FIREWALL_R7 share the same
 * device-info string, so looking up a constant by that string does not give a unique result.
 */
package com.prirarix.pctool.crt.enums;

public enum RestfulLoginAndDeviceInfoEnum {
    DEFAULT("defaultLogin", "buildDeviceInfo()"),
    FIREWALL("firewallLogin", "buildDeviceInfoWall()"),
    RDP("rdpLogin", "buildDeviceInfoIDP()"),
    BDS("bdsLogin", "buildDeviceInfoBds()"),
    FIREWALL_R7("firewallLR7Login", "buildDeviceInfoWall()"),
    UAC("uacLogin", "buildDeviceInfoUAC()"),
    INC_R("incLogin", "buildDeviceInfoInc()");

    private final String loginFunc;
    private final String deviceInfoFunc;

    RestfulLoginAndDeviceInfoEnum(String loginFunc, String deviceInfoFunc) {
        this.loginFunc = loginFunc;
        this.deviceInfoFunc = deviceInfoFunc;
    }

    public String getLoginFunc() {
        return loginFunc;
    }

    public String getDeviceInfoFunc() {
        return deviceInfoFunc;
    }
}
