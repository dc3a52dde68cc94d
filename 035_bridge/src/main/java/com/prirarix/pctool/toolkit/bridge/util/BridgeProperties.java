package com.prirarix.pctool.toolkit.bridge.util;

import com.prirarix.pctool.framework.util.properties.PropertiesUtils;

/**
 * 云桥服务器设置（系统属性或 pctool.properties，见 {@link PropertiesUtils}）
 */
public final class BridgeProperties {

    /**
     * 中继服务器地址
     */
    public static final String HOST = PropertiesUtils.getString("pctool.bridge.host", "bridge.example");

    /**
     * 中继服务器端口
     */
    public static final int PORT = Integer.parseInt(PropertiesUtils.getString("pctool.bridge.port", "10000"));

    /**
     * 代理端安装包的更新描述（GUP xml）
     */
    public static final String AGENT_UPDATE_URL = PropertiesUtils.getString("pctool.bridge.agent-update-url",
            "http://updates.example:9999/updater/bridge/fullUpdate.xml?version=0.0.0");

    private BridgeProperties() {
    }
}
