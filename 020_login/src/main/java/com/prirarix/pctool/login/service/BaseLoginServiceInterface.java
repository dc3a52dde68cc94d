/*
 * Declares the login entry points that login services implement: online and offline login, logout,
 * and the web view callbacks. addWebViewListener wires engine events to success and fail.
 */
package com.prirarix.pctool.login.service;

import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;

import java.util.function.Supplier;

/**
 * 用户服务接口提供统一的登录入口<br>
 */
public interface BaseLoginServiceInterface {

    /**
     * 登录方法、子类根据需要自行实现
     */
    void login();

    /**
     * 离线登陆
     */
    void offlineLogin();

    /**
     * 登出方法、子类可继承自行实现
     */
    void logout();

    /**
     * 带上跳转链接登出，默认忽略跳转链接 <br>
     */
    default void logout(Supplier<String> redirectUrl) {
        // The supplier is never invoked here, so implementations that need the redirect must
        // override this method.
        this.logout();
    }

    void addWebViewListener(ChromeWebEngine engine, CefWindow window);

    void success(ChromeWebEngine engine);

    void fail();
}
