/*
 * Backs the overseas login dialog page. It opens links in the desktop browser and logs in with
 * account and password. A successful login posts a LoginEvent, sends the user to the login
 * module's status refresh and asks the title box to reload its navigation. Only after that does it
 * close the dialog. Blank input is rejected with a BusinessException before the service is called.
 */
package com.prirarix.pctool.login.controller.jshandler.binder;

import cn.hutool.core.util.StrUtil;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.misc.event.LoginEvent;
import com.prirarix.pctool.common.misc.event.enums.LoginEventType;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.login.service.oversea.OverseaOnlineLoginService;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class OverseaLoginDialogBinder extends DefaultCefWindowBinder<CefWindow> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OverseaLoginDialogBinder.class);

    @Inject
    private OverseaOnlineLoginService overseaOnlineLoginService;

    @CefMethod
    public void execBrowserUrl(@CefParam("url")String url) {
        // The URL from the page is opened in the system browser.
        DesktopUtils.browse(url);
    }

    @CefMethod
    public void login(@CefParam("account") String account, @CefParam("password")String password) throws IOException {
        // StrUtil.isBlankIfStr treats null, empty and whitespace-only values as blank, so "  " is
        // rejected.
        if (StrUtil.isBlankIfStr(account)) {
            throw new BusinessException("Please enter account number");
        }
        if (StrUtil.isBlankIfStr(password)){
            throw new BusinessException("Please enter password");
        }
        // A service failure propagates, so no events are sent and the dialog stays open.
        UserDto userDto = overseaOnlineLoginService.login(account, password);
        // 发布登录完毕事件
        EventBusUtils.post(new LoginEvent(LoginEventType.LOGIN, userDto));

        // The logged-in user goes to the page as the event detail.
        JfxCefUtils.dispatchEvent(new CustomEvent()
                .setModule("login")
                .setEvent("statusRefresh")
                .setDetail(userDto));

        // Carries no detail; it only triggers the title box reload.
        JfxCefUtils.dispatchEvent( new CustomEvent().setModule("titleBox").setEvent("getNavigates"));
        // 关闭登录框
        requestClose();
    }


    /**
     * Overridden only to add CefMethod, so the page can close the dialog through the inherited
     * close.
     */
    @Override
    @CefMethod
    public void requestClose() {
        super.requestClose();
    }


}
