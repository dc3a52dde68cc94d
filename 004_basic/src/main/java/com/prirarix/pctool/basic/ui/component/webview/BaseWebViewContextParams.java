/*
 * Holds the configured service URLs, the font family and the logged-in user's details, read when
 * the object is built. toJson serializes them with Gson, and toJsParamsObj wraps that JSON in a
 * script that declares paramsObj for the page. The field initializers read UserService.loginUser,
 * so a user must be logged in before construction.
 */
package com.prirarix.pctool.basic.ui.component.webview;

import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.serial.GsonUtils;

/**
 * <p>
 * 功能：JS交互参数对象模型
 * 为了实现HTML页面内JS获取Java参数对象, 在HTML页面加载前，充Java定义为JS的变量对象
 * 变量对象名称paramsObj
 * </p>
 */
public class BaseWebViewContextParams {
    // 这两个值来自于环境配置文件，直接使用静态变量
    private String appBaseUrl = CommonProperties.APP_BASE_URL;
    private String searchBaseUrl = CommonProperties.SEARCH_BASE_URL;
    private String fontFamily = CssLoaderUtils.getFontFamily2();

    /**
     * Copied from the logged-in user at construction; a later change of user is not reflected in
     * an existing object.
     */
    protected String userId = UserService.loginUser
        .getUserId();
    protected String userType = UserService.loginUser.getUserType().getValue().toString();
    protected String userToken = UserService.loginUser
        .getToken();
    protected String userName = UserService.loginUser
        .getUserName();
    protected String userPhone;

    public BaseWebViewContextParams() {
        this.userPhone = userPhone;
    }

    public String toJson() {
        // Serializes the runtime object's fields, so fields a subclass adds are included as well.
        String json = GsonUtils.getGson().toJson(this);

        return json;
    }

    /**
     * 返回js块 ，可直接加载至原来html页面
     * @return
     */
    public String toJsParamsObj() {
        String json = GsonUtils.getGson().toJson(this);

        // Produces text such as "var paramsObj = {...}" with no trailing semicolon, ready to run
        // in the page before its own scripts.
        return "var paramsObj = " + json;
    }

    public String getAppBaseUrl() {
        return appBaseUrl;
    }

    public String getSearchBaseUrl() {
        return searchBaseUrl;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserType() { return userType; }

    public String getUserToken() {
        return userToken;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhone() {
        return userPhone;
    }
}
