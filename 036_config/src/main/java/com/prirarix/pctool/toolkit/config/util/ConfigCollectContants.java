/*
 * Holds two string constants: the plugin URI prefix for this bundle's resources and a statistics
 * prefix.
 */
package com.prirarix.pctool.toolkit.config.util;

public class ConfigCollectContants {

    /** bundle 主目录 */
    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.toolkit.config";

    /** 统计前缀 */
    public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.toolkit.config/";

}
