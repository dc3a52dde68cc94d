/*
 * Holds a device role's name and id as two plain strings with getters and setters; it is a
 * separate type from the nested ConfigTemplateInfo inside CmdFeatureResult.
 */
package com.prirarix.pctool.crt.extension.inspect.entity;

/**
 * @Description: 配置模板
 **/
public class ConfigTemplateInfo {

    private String deviceRoleName;

    private String deviceRoleId;

    public void setDeviceRoleName(String deviceRoleName) {
        this.deviceRoleName = deviceRoleName;
    }

    public void setDeviceRoleId(String deviceRoleId) {
        this.deviceRoleId = deviceRoleId;
    }

    public String getDeviceRoleName() {
        return deviceRoleName;
    }

    public String getDeviceRoleId() {
        return deviceRoleId;
    }
}
