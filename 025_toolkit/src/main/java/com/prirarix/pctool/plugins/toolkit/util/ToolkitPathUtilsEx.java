/*
 * Resolves toolkit folders under the JVM working directory taken from user.dir. The workspace
 * folder is fixed when the class loads, while the other getters read the property on each call.
 */
package com.prirarix.pctool.plugins.toolkit.util;

import java.io.File;

public class ToolkitPathUtilsEx {
    private static final String USER_DIR = "user.dir";

    private ToolkitPathUtilsEx() {
    }

    private static final File WORKSPACE_DIR = new File(System.getProperty(USER_DIR), "workspace");

    /**
     * 工具包下载路径
     *
     * @return File
     */
    public static File getDownloadDir() {
        // The child path uses Windows separators and is joined onto user.dir by File.
        return new File(System.getProperty(USER_DIR), "\\workspace\\public\\download\\software");
    }

    /**
     * 工具图片路径
     *
     * @return File
     */
    public static File getToolIconDir() {
        return new File(System.getProperty(USER_DIR), "\\workspace\\public\\download\\toolIcon");
    }

    /**
     * 可执行文件图片路径
     *
     * @return File
     */
    public static File getExeIconDir() {
        return new File(System.getProperty(USER_DIR), "\\workspace\\public\\image\\icon");
    }

    public static File getWorkspaceDir() {
        return WORKSPACE_DIR;
    }
}
