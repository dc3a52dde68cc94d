/*
 * Holds shared string constants for the elearning module: a statistics id prefix, platform:/plugin
 * bundle path prefixes for this module and the home module, and the elearning API address read
 * from the pctool.elearning.api property with a built-in default.
 */
package com.prirarix.pctool.elearning.util;

import com.prirarix.pctool.framework.util.properties.PropertiesUtils;

/**
 * @ClassName ElearningContants
 * @Description elearning公用常量
 */
public class ElearningContants {

    /**
     * @Fields STAT_PREFIX : elearning 统计id
     */
    public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.elearning/";
    
    /**
     * @Fields BUNDLE_PATH_PREFIX : bundle地址路径前缀
     */
    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.elearning";

    /**
     * Same platform:/plugin form as BUNDLE_PATH_PREFIX, but addressing the home bundle instead of
     * the elearning one.
     */
    public static final String HOME_BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.home";
    
    /**
     * @Fields EL_API : 调用elearning接口的url（设置 pctool.elearning.api，见 PropertiesUtils）
     */
    public static final String EL_API = PropertiesUtils.getString("pctool.elearning.api", "http://learning.vendor.example/api/prosso.aspx");
}
