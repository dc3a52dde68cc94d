/*
 * Builds workspace paths under the process's working directory with backslash separators: the
 * workspace itself, its public folder, and the public image folder. Nothing is created on disk.
 */
package com.prirarix.pctool.common.util.io;

import java.io.File;

public class PathUtils {

    public static File getWorkspaceDir() {
        return new File(System.getProperty("user.dir") + "\\workspace");
    }
    public static File getImageDir() {
        return new File(System.getProperty("user.dir") + "\\workspace\\public\\image");
    }
    public static File getWorkspacePublicDir() {
        return new File(System.getProperty("user.dir") + "\\workspace\\public");
    }

}
