/*
 * Runs sign-in for the overseas variant of the tool. login() opens a browser-backed dialog that
 * shows the login page. login(account, password) posts the credentials to the cloud login API,
 * saves the returned profile as the local user and publishes it as the current user. That user is
 * also kept in userDtoRef, so logout() can pass it to the page's refresh event after resetting the
 * stored status, installing an empty user and notifying listeners. logout() then opens a fresh
 * login dialog.
 */
package com.prirarix.pctool.login.service.oversea;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSON;
import cn.hutool.json.JSONUtil;

import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.misc.event.LoginEvent;
import com.prirarix.pctool.common.misc.event.enums.LoginEventType;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.ui.JfxUtils;
import com.prirarix.pctool.login.controller.jshandler.binder.OverseaLoginDialogBinder;
import com.prirarix.pctool.login.dto.OverseaUserInfoDto;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.i18n.LoginNLSMessage;
import com.prirarix.pctool.login.service.AbstractOnLineLoginService;
import com.prirarix.pctool.login.service.UserService;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 海外在线登录服务
 *
 */
@Creatable
@Singleton
public class OverseaOnlineLoginService extends AbstractOnLineLoginService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OverseaOnlineLoginService.class);

    private static final String LOGIN_VUE_PAGE = "http://platform/plugin/com.prirarix.pctool.login/web/login/component/oversea-login.vue";

    private static final String LOGIN_API = Constants.BASE_URL + "/anno/api/pctool/oversea/login";

    /**
     * Holds the user from the latest successful credential login. logout() does not clear it, so
     * the logoutRefresh event carries the user who was just signed out.
     */
    private final AtomicReference<UserDto> userDtoRef = new AtomicReference<>();

    @Inject
    private UserService userService;

    @Inject
    private StatisticsService statisticsService;

    @Override
    public synchronized void login() {

        requestClose();

        OverseaLoginDialogBinder dialogBinder = DIUtils.get(OverseaLoginDialogBinder.class);
        CefDialog parentWindow = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, getDialogRect(),
                LoginNLSMessage.login_uso_title, LOGIN_VUE_PAGE, dialogBinder);

        if (getHitTestCaption() != null) {
            parentWindow.setCaptionHitTest(getHitTestCaption());
        }

        // The web view listener is attached later on the JavaFX thread, once the dialog has been
        // opened.
        JfxUtils.runLater(() -> addWebViewListener(parentWindow.getEngine(), parentWindow));

        // The close button does not close the window itself. It dispatches a requestClose event to
        // the page's login module, which decides how to close.
        parentWindow.setOnCloseClicked(e -> JfxCefUtils
                .dispatchEvent(new CustomEvent().setModule("login").setEvent("requestClose")));
        // compareAndSet clears the shared dialog field only while it still points at this window.
        // Destroying an older dialog therefore cannot erase a newer one registered after it.
        parentWindow.addWindowDestroyEventHandler(e -> loginDialog.compareAndSet(parentWindow, null));

        this.setLoginDialog(parentWindow);
        assert dialogBinder != null;
        // The binder receives the window so that calls coming from the page can act on this
        // dialog.
        dialogBinder.setCurrentWindow(parentWindow);
    }

    /**
     * 登录
     *
     * @param account
     * @param password
     * @return
     * @throws IOException
     */
    public UserDto login(String account, String password) throws IOException {

        Map<String, Object> param = new HashMap<>();
        param.put("account", account);
        param.put("password", password);

        HttpUtils.Response<String> response = PctoolCloudHttpUtils.postForm(LOGIN_API, param, false);
        // The reply is parsed as JSON, and its "body" field, itself a JSON string, is parsed a
        // second time into the user info.
        JSON responseJson = JSONUtil.parse(response);
        String body = (String) JSONUtil.getByPath(responseJson, "body", null);
        OverseaUserInfoDto userInfo = JSONUtil.toBean(body, OverseaUserInfoDto.class);
        // A missing reply, a missing code or any code other than 200 fails. The server's desc
        // becomes the message, or null when nothing could be parsed.
        if (null == userInfo || userInfo.getCode() == null || userInfo.getCode() != 200) {
            throw new BusinessException(null != userInfo ? userInfo.getDesc() : null);
        }
        // A reply with code 200 but no data or no username is still treated as a failure.
        if (userInfo.getData() == null || userInfo.getData().getUsername() == null) {
            throw new BusinessException("The user does not exist or the system has an error.");
        }
        User user = new User();
        // The e-mail address doubles as the user id.
        user.setUserId(userInfo.getData().getEmail());
        user.setPhotoUrl(userInfo.getData().getAvatar());
        user.setAccount(account);
        user.setMobilePhone(userInfo.getData().getPhone());
        user.setEmail(userInfo.getData().getEmail());
        // The real name wins unless it is blank. For example, a realName of "  " with username
        // "amy" stores "amy".
        user.setUserName(StrUtil.isNotBlank(userInfo.getData().getRealName()) ? userInfo.getData().getRealName() : userInfo.getData().getUsername());
        user.setCreatedDate(DateUtil.date());
        user.setIsLogin("1");
        // A category of 2 means ORIGINAL_ENGINEER and any other value, including null, means
        // PARTENR.
        user.setUserType(Long.valueOf(2L).equals(userInfo.getData().getUserCategory()) ? UserType.ORIGINAL_ENGINEER : UserType.PARTENR);

        // The entity returned by the save replaces the local one, and it is the returned entity
        // that gets copied into the DTO.
        user = userService.saveOrUpdateUser(user);

        UserDto userDto = BeanUtil.copyProperties(user, UserDto.class);

        UserUtils.setUser(userDto);
        userDtoRef.set(userDto);

        // The page-view statistic is sent on a background thread, so a slow statistics call does
        // not delay the return.
        ThreadUtil.execute(() -> statisticsService.pv("pctool/com.prirarix.pctool.login/login", MessageFormat.format( "用户{0}登录了", account)));

        return userDto;
    }

    @Override
    public void logout() {

        // The current user is captured before it is replaced, so the status reset and the LOGOUT
        // event both refer to the user being signed out.
        final UserDto dto = UserUtils.get();

        userService.resetUserLoginStatus(dto);
        // An empty UserDto is installed rather than null.
        UserUtils.setUser(new UserDto());

        EventBusUtils.post(new LoginEvent(LoginEventType.LOGOUT, dto));
        JfxCefUtils.dispatchEvent(
                new CustomEvent().setModule("logout").setEvent("logoutRefresh").setDetail(userDtoRef.get()));
        // Asks the title box to reload its navigation now that no one is signed in.
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("titleBox").setEvent("getNavigates"));

        // Reopens the login dialog, returning the app to its sign-in state.
        this.login();
    }

    @Override
    public void logout(Supplier<String> redirectUrl) {
        super.logout(redirectUrl);
    }

    @Override
    public void fail() {
    }

    @Override
    public void success(ChromeWebEngine engine) {
        System.out.println(engine);
    }
}
