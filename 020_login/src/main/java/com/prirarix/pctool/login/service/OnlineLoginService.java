/*
 * Completes an online sign-in once the embedded browser reaches the login callback. The callback
 * URL's query string is parsed into a map, the URL is fetched again to confirm the login, and its
 * host is compared with the configured OATH_URL. On success the user is saved through UserService
 * and copied into the shared userDto field and UserUtils. The login is then recorded by the
 * statistics service and announced on the event bus and to the web pages. Logout clears the stored
 * login state and broadcasts events, then starts login() again.
 */
package com.prirarix.pctool.login.service;

import cn.hutool.core.bean.BeanUtil;

import com.google.common.base.Splitter;
import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.misc.event.LoginEvent;
import com.prirarix.pctool.common.misc.event.enums.LoginEventType;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.framework.util.properties.PathUtils;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.util.LoginConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class OnlineLoginService extends AbstractOnLineLoginService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineLoginService.class);
    private static final String USERNAME = "userName";
    /**
     * Kept per instance and refilled by saveUserInfo on each sign-in; the same object is sent as
     * the detail of the login and logout page events.
     */
    protected final UserDto userDto = new UserDto();
    @Inject
    private UserService userService;
    @Inject
    private StatisticsService statisticsService;

    /**
     * 去掉默认端口，便于比较回调地址
     */
    private String replacePort(String url) {
        return url.replace(":443", "").replace(":80", "");
    }

    /**
     * Returns an empty map when the URL has no '?'. Otherwise the part before '?' is stored under
     * "host" and each query pair under its own name, with all values URL-decoded as UTF-8; a query
     * parameter named host would replace the prefix.
     */
    private Map<String, String> getParam(String url) throws UnsupportedEncodingException {
        Map<String, String> paramMap = new HashMap<>();

        int index = url.indexOf("?");
        if (index == -1) {
            return paramMap;
        }

        String host = URLDecoder.decode(url.substring(0, index).trim(), StandardCharsets.UTF_8.name());
        paramMap.put("host", host.trim());

        String params = url.substring(url.indexOf("?") + 1);
        Map<String, String> urlMap = Splitter.on("&").withKeyValueSeparator("=").split(params);

        // The split result is copied into the HashMap so its values can be replaced by their
        // decoded form below; replacing values of existing keys does not change the map's
        // structure during the loop.
        paramMap.putAll(urlMap);
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            paramMap.put(entry.getKey(), URLDecoder.decode(entry.getValue(), StandardCharsets.UTF_8.name()));
        }
        return paramMap;
    }

    private void saveUserInfo(Map<String, String> paramMap) {
        // userType is left out of the bean copy because the map holds its number as text, which
        // UserType.get converts. A missing or non-numeric userType throws here, and
        // successCallback handles that as a failed login.
        User loginUser = BeanUtil.copyProperties(paramMap, User.class, "userType");
        loginUser.setUserType(UserType.get(Integer.valueOf(paramMap.get("userType"))));
        loginUser.setIsLogin("1");
        // The id is cleared so saveOrUpdateUser finds the stored row by user id and type rather
        // than by an id taken from the callback.
        loginUser.setId(null);
        loginUser = userService.saveOrUpdateUser(loginUser);

        String photoUrl = PathUtils.getWorkspaceDir() + "\\" + loginUser.getPhotoUrl();

        BeanUtilsExt.copyProperties(userDto, loginUser);
        userDto.setUserType(loginUser.getUserType());
        if (loginUser.getUserType() == UserType.ORIGINAL_ENGINEER) {
            userDto.setEmail(loginUser.getUserId() + "@vendor.example");
        }
        userDto.setImage(photoUrl);
        UserUtils.setUser(userDto);
    }

    @Override
    public void logout(Supplier<String> redirectUrl) {
        resetUserInfo();
        if (redirectUrl != null) {
            // The redirect is set before login() so that it applies to the new sign-in.
            setLoginRedirectUrl(redirectUrl.get());
        }
        login();
    }

    @Override
    public void logout() {
        resetUserInfo();
        login();
    }

    /**
     * 重置用户状态
     */
    protected void resetUserInfo() {
        UserDto dto = UserUtils.get();
        userService.resetUserLoginStatus(dto);
        UserUtils.setUser(new UserDto());
        EventBusUtils.post(new LoginEvent(LoginEventType.LOGOUT, dto));
        // The bus event carries the user read from UserUtils before clearing, while this page
        // event carries this service's userDto field.
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("logout").setEvent("logoutRefresh").setDetail(userDto));
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("titleBox").setEvent("getNavigates"));
    }

    protected void successCallback(ChromeWebEngine engine, Consumer<Object> consumer) {
        String location = engine.getLocation();
        // Only a location containing "token" is treated as the login callback; other page loads
        // are ignored.
        if (StringUtils.isBlank(location) || !location.contains("token")) {
            return;
        }
        Map<String, String> paramMap = null;
        try {
            paramMap = getParam(location);
            LOGGER.info("login paramMapSize:{}", paramMap.keySet().size());
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn("Unsupported encoding: " + e.getMessage());
        }
        if (paramMap == null || paramMap.isEmpty()) {
            return;
        }
        if (!paramMap.containsKey("host") || !paramMap.containsKey(USERNAME)) {
            return;
        }
        try {
            // The callback URL is requested again and its body checked for the login-failure text.
            // That text, a host mismatch or any other exception lands in the catch, which logs it
            // and sends the browser back instead of finishing the login.
            HttpUtils.Response<String> response = HttpUtils.getText(location);
            if (response.getBody().contains("登陆失败")) {
                throw new BusinessException("二次鉴权失败");
            }
            String host = paramMap.get("host");
            host = replacePort(host);
            String oathUrl = replacePort(LoginConstants.OATH_URL);

            if (oathUrl.equals(host)) {
                // host is removed so only the callback's user fields are copied into the User
                // entity.
                paramMap.remove("host");
                saveUserInfo(paramMap);
            } else {
                throw new BusinessException("回调地址不一致");
            }

            String auditMsg = MessageFormat.format("用户{0}登录了", paramMap.get(USERNAME));
            String data = "userName= " + paramMap.get(USERNAME);
            statisticsService.func(LoginConstants.USO_APP_ID, "pctool/com.prirarix.pctool.login/login", data, auditMsg);
            EventBusUtils.post(new LoginEvent(LoginEventType.LOGIN, userDto));
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("login").setEvent("statusRefresh").setDetail(userDto));
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("titleBox").setEvent("getNavigates"));
            // A caller-supplied consumer takes over after success; without one, as when called
            // from success(), the login window is closed.
            if (consumer != null) {
                consumer.accept(null);
            } else {
                super.requestClose();
            }
        } catch (Exception e) {
            LOGGER.error("登录失败", e);
            engine.goBack();
        }
    }

    @Override
    public void success(ChromeWebEngine engine) {
        successCallback(engine, null);
    }

    @Override
    public void fail() {

    }

}
