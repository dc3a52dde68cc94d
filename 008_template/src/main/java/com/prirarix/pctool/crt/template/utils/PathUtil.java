package com.prirarix.pctool.crt.template.utils;

import java.io.File;
import java.nio.file.Paths;

/**
 * Directories of the plugin packages' files.
 */
public class PathUtil {

    protected PathUtil() {
    }

    /**
     * workspace under the working directory (004 InspectPathUtilsExt extends this class).
     */
    public static File getWorkspaceDir() {
        return Paths.get(System.getProperty("user.dir"), "workspace").toFile();
    }

    /**
     * workspace/public: the files all users share.
     */
    public static File getWorkspacePublicDir() {
        return new File(getWorkspaceDir(), "public");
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
