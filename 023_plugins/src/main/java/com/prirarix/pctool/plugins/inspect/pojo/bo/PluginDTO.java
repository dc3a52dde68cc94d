/*
 * Pairs a plugin id with its name; the no-arg constructor leaves both null.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo;

import lombok.Data;

@Data
public class PluginDTO {
    private String pluginId;
    private String pluginName;

    public PluginDTO(String pluginId, String pluginName) {
        this.pluginId = pluginId;
        this.pluginName = pluginName;
    }

    public PluginDTO() {
    }
}
