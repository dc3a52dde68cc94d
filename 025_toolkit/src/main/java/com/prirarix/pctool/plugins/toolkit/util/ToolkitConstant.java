package com.prirarix.pctool.plugins.toolkit.util;

public class ToolkitConstant {

    /**
     * pctool框架中，统计功能的前缀
     */
    public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.toolkit/";

    /**
     * bundle路径前缀。当需要访问工具内部资源是，要用到此前缀<br>
     * 例如 String pathof_A = BUNDLE_PATH_PREFIX + "/workspace/A";
     */
    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.toolkit";
    /**
     * diff bundle路径前缀。当需要访问diff工具内部资源是，要用到此前缀<br>
     * 例如 String pathof_A = DIFF_BUNDLE_PATH_PREFIX + "/workspace/A";
     */
    public static final String DIFF_BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.toolkit.diff";

    private ToolkitConstant() {
    }

}
