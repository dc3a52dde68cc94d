package com.prirarix.pctool.common.constants;

import com.prirarix.pctool.framework.util.properties.PropertiesUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.equinox.app.IApplication;

/**
 * 全局常量。服务器地址均可通过配置（系统属性或 pctool.properties，见 {@link PropertiesUtils}）指向其他服务器。
 */
public final class Constants {

    private Constants() {
    }

    /**
     * 运行环境（profiles.active），例如 dev
     */
    public static final String PROFILES_ACTIVE = PropertiesUtils.getString("profiles.active", "");

    /**
     * 云服务地址
     */
    public static final String BASE_URL = PropertiesUtils.getString("pctool.base-url", "https://service.example");

    /**
     * 埋点（统计）服务地址
     */
    public static final String BURIED_BASE_URL = PropertiesUtils.getString("pctool.buried.base-url", BASE_URL);

    /**
     * 移动应用服务地址
     */
    public static final String APP_BASE_URL = PropertiesUtils.getString("pctool.app.base-url", BASE_URL + "/app");

    /**
     * pctool 接口前缀
     */
    public static final String BASE_API_PREFIX = PropertiesUtils.getString("pctool.api-prefix", "/anno/api/pctool");

    /**
     * 请求签名的应用ID
     */
    public static final String APPID = PropertiesUtils.getString("pctool.appid", "pctool");

    /**
     * 请求签名的应用密钥
     */
    public static final String APP_KEY = PropertiesUtils.getString("pctool.appkey", "<APP_KEY>");

    /**
     * 主窗口加载的页面地址，为空时加载主程序插件内的页面
     */
    public static final String MAIN_APP_LOAD_URL = PropertiesUtils.getString("pctool.main-app.load-url", "");

    /**
     * 程序退出码
     */
    public static final AtomicReference<Integer> returnValue = new AtomicReference<>(IApplication.EXIT_OK);

    /**
     * 是否为开发环境（profiles.active=dev）
     */
    public static boolean isDev() {
        return "dev".equalsIgnoreCase(PROFILES_ACTIVE);
    }
}
