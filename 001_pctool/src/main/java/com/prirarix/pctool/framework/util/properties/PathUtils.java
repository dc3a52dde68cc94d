package com.prirarix.pctool.framework.util.properties;

import java.io.File;

/**
 * 工作目录路径：程序数据都保存在运行目录下的 workspace 中
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * 工作目录 workspace
     */
    public static File getWorkspaceDir() {
        return new File("workspace").getAbsoluteFile();
    }

    /**
     * 公共目录 workspace/public
     */
    public static File getWorkspacePublicDir() {
        return new File(getWorkspaceDir(), "public");
    }
}
