/*
 * Fixed prefixes for license statistics keys and license bundle paths. The private constructor
 * prevents instances.
 */
package com.prirarix.pctool.login.util;

/**
 * 授权激活的常量
 *
 */
public class LicenseContants {
    public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.license/";
    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.license";

    private LicenseContants() {
    }
}
