package com.prirarix.pctool.crt.template.utils;

import java.io.File;
import java.nio.file.Paths;

/**
 * Directories of the plugin packages' files.
 */
public final class PathUtil {

    private PathUtil() {
    }

    /**
     * workspace/public/collect-script (created when missing): the collect scripts the plugins
     * put there for SecureCRT users.
     */
    public static File getPublicCollectScriptDir() {
        File dir = Paths.get(System.getProperty("user.dir"), "workspace", "public", "collect-script").toFile();
        dir.mkdirs();
        return dir;
    }
}
