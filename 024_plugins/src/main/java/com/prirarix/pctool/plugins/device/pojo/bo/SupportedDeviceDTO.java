/*
 * Extends SupportedDevice with the id, name and version of the plugin that declares the device;
 * PluginLoaderExt.getSupportDeviceListEx fills these for each supported device. Each setter reads
 * the old value, stores the new one, then calls the inherited firePropertyChange with the property
 * name, old value and new value. The first call on a fresh object therefore passes null as the old
 * value.
 */
package com.prirarix.pctool.plugins.device.pojo.bo;

import com.prirarix.pctool.crt.template.plugin.domain.SupportedDevice;

import java.io.Serializable;

public class SupportedDeviceDTO extends SupportedDevice implements Serializable {

    private static final long serialVersionUID = 1L;

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        String oldValue = this.pluginId;
        this.pluginId = pluginId;
        this.firePropertyChange("pluginId", oldValue, pluginId);

    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        String oldValue = this.pluginName;
        this.pluginName = pluginName;
        this.firePropertyChange("pluginName", oldValue, pluginName);
    }

    public Integer getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(Integer pluginVersion) {
        Integer oldValue = this.pluginVersion;
        this.pluginVersion = pluginVersion;
        this.firePropertyChange("pluginVersion", oldValue, pluginVersion);
    }

    private String pluginId;
    private String pluginName;
    private Integer pluginVersion;

}
