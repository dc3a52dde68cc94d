package com.prirarix.pctool.toolkit.bridge.util;

import com.prirarix.pctool.framework.util.properties.PathUtils;

import java.io.File;

/**
 * 云桥的文件路径
 */
public final class BridgePathUtils {

    private BridgePathUtils() {
    }

    /**
     * 远程会话日志目录 workspace/bridge/log（不存在时创建）
     */
    public static File getBridgeLogDir() {
        File dir = new File(PathUtils.getWorkspaceDir(), "bridge" + File.separator + "log");
        dir.mkdirs();
        return dir;
    }
}
