package com.prirarix.pctool.common.util.misc;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.util.properties.PropertiesUtils;

/**
 * Server addresses of the JavaFX pages: the same settings as 001's Constants (a JVM option or
 * pctool.properties, see PropertiesUtils), so one setting points both generations at a server.
 */
public class CommonProperties {

    /**
     * 平台服务地址（含端口）
     */
    public static final String BASE_URL = Constants.BASE_URL;

    /**
     * 平台接口前缀，以/结尾
     */
    public static final String PCTOOL_API_PREFIX = Constants.BASE_API_PREFIX + "/";

    /**
     * 移动应用服务地址
     */
    public static final String APP_BASE_URL = Constants.APP_BASE_URL;

    /**
     * 搜索服务地址
     */
    public static final String SEARCH_BASE_URL = PropertiesUtils.getString("pctool.search.base-url", BASE_URL + "/search");

    private CommonProperties() {
    }
}
