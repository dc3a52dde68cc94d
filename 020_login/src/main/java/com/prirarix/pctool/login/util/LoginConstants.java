/*
 * Collects login settings: statistics prefixes, values read through PropertiesUtils with built-in
 * defaults, and the name of the login service class to load.
 */
package com.prirarix.pctool.login.util;

import com.prirarix.pctool.framework.util.properties.PropertiesUtils;

import java.util.Locale;

/**
 * 登录常量类
 *
 */
public class LoginConstants {

    private LoginConstants() {
    }

    /**
     * USO登录URL地址
     */
    public static final String USO_LOGIN_URL = PropertiesUtils.getString("uso.login.url");

    /**
     * The same path the overseas service passes to the statistics page-view call.
     */
    public static final String LOGIN_PREFIX = "pctool/com.prirarix.pctool.login/login";
    /**
     * 插件前缀
     */
    public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.login/";
    /**
     * USO登录的应用ID
     */
    public static String USO_APP_ID = "YOUR_APP_ID";
    /**
     * These fields are public and not final, so any code can reassign them at runtime.
     */
    public static String USO_APP_SECRET = "YOUR_APP_SECRET";
    public static String SOURCE_ID = "pctool";
    /**
     * The property uso.oath.url, when set, replaces the default.
     */
    public static String OATH_URL = PropertiesUtils.getString("uso.oath.url", "https://auth.example:443/anno/api/pctool/uso/auth");
    public static String IMPROVE_PROTOCOL = "https://docs.example:8902/kq/h51302807771871182848.html";

    public static String EXTENSION_LOGIN_BUNDLE_ID = PropertiesUtils.getString("extension.login.bundle.id", "com.prirarix.pctool.login");

    /**
     * Without the property, the overseas service is chosen only when the default locale equals
     * Locale.ENGLISH exactly. For example, en_US carries a country, so it is not equal and gets
     * OnlineLoginService.
     */
    public static String EXTENSION_LOGIN_SERVICE_CLASS_NAME = PropertiesUtils.getString("extension.login.service.classname",
            Locale.getDefault().equals(Locale.ENGLISH)
                    ? "com.prirarix.pctool.login.service.oversea.OverseaOnlineLoginService"
                    : "com.prirarix.pctool.login.service.OnlineLoginService");
}
