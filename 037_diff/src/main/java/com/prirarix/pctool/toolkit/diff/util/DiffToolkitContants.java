package com.prirarix.pctool.toolkit.diff.util;

/**
 * diff工具相关的常量定义
 *
 */
public class DiffToolkitContants {
    /** diff工具插件的bundle路径 */
    public static final String DIFF_BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.toolkit.diff";
}
