package com.prirarix.pctool.license.util;

/**
 * Stat keys are built as STAT_PREFIX plus a path, such as
 * "pctool/com.prirarix.pctool.license/offline-logout".
 */
public class LicenseContants {

    /**
     * STAT 前缀常量
     */
    public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.license/";

    /**
     * fxml路径前缀
     */
    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.license";

}
