/*
 * Adds three fixed Windows-style directories under the process working directory, read from
 * user.dir. They hold software downloads, tool icons and exe icons, and are returned as File
 * objects without being created.
 */
package com.prirarix.pctool.toolkit.util;

import com.prirarix.pctool.common.util.io.PathUtils;

import java.io.File;

public class ToolkitPathUtilsExt extends PathUtils {

    public static File getDownloadDir() {
        return new File(System.getProperty("user.dir") + "\\workspace\\public\\download\\software");
    }

    public static File getToolIconDir() {
        return new File(System.getProperty("user.dir") + "\\workspace\\public\\download\\toolIcon");
    }

    public static File getExeIconDir() {
        return new File(System.getProperty("user.dir") + "\\workspace\\public\\image\\icon");
    }

}
