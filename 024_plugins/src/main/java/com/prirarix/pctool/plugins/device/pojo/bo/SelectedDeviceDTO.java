/*
 * Holds one selected device's id, the id of the plugin chosen for it, and its role and role name,
 * as plain fields with getters and setters; nothing is checked or derived, and each field stays
 * null until set.
 */
package com.prirarix.pctool.plugins.device.pojo.bo;

public class SelectedDeviceDTO {

    private String deviceId;

    private String pluginId;

    private String deviceRole;

    public String getDeviceRoleName() {
        return deviceRoleName;
    }

    private String deviceRoleName;

    public String getDeviceId() {
        return deviceId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getDeviceRole() {
        return deviceRole;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public void setDeviceRole(String deviceRole) {
        this.deviceRole = deviceRole;
    }

    public void setDeviceRoleName(String deviceRoleName) {
        this.deviceRoleName = deviceRoleName;
    }
}
