package com.prirarix.pctool.login.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.misc.event.LoginEvent;
import com.prirarix.pctool.common.misc.event.enums.LoginEventType;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.login.LocalCloud;
import com.prirarix.pctool.login.entity.User;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Online (USO) sign-in: the sign-in page's callback address is handled by the service the login
 * handler uses; logout resets the user.
 */
class OnlineLoginServiceTest {

    /** The sign-in web page, at the address it has reached. */
    static class Page extends ChromeWebEngine {
        final String at;
        boolean wentBack;

        Page(String at) {
            super(null);
            this.at = at;
        }

        @Override
        public String getLocation() {
            return at;
        }

        @Override
        public void goBack() {
            wentBack = true;
        }
    }

    final List<LoginEvent> events = new ArrayList<>();
    final Object subscriber = new Object() {
        @Subscribe
        public void on(LoginEvent event) {
            events.add(event);
        }
    };
    OnlineLoginService service;
    UserService users;

    @BeforeAll
    static void cloud() throws Exception {
        LocalCloud.start();
    }

    @BeforeEach
    void make() {
        service = ContextInjectionFactory.make(OnlineLoginService.class, LocalCloud.context);
        users = ContextInjectionFactory.make(UserService.class, LocalCloud.context);
        EventBusUtils.register(subscriber);
    }

    @AfterEach
    void done() {
        EventBusUtils.unregister(subscriber);
    }

    private Page signIn(String path, String userId) {
        Page page = new Page(LocalCloud.base + path + "?token=tk-" + userId + "&userId=" + userId
                + "&userName=Alice%20Li&userType=2&photoUrl=" + userId + "%2Fphoto.png");
        service.success(page);
        return page;
    }

    @Test
    void callbackStoresTheUserAndPostsLogin() throws Exception {
        Page page = signIn("/anno/api/pctool/uso/auth", "E001");

        assertFalse(page.wentBack);
        User user = users.getLoginUser();
        assertEquals("E001", user.getUserId());
        assertEquals("Alice Li", user.getUserName());
        assertEquals(UserType.ORIGINAL_ENGINEER, user.getUserType());
        assertEquals("tk-E001", user.getToken());
        assertEquals("E001", UserUtils.getUserId());
        assertEquals(LoginEventType.LOGIN, events.get(0).getType());
        assertEquals("E001", events.get(0).getUserDto().getUserId());
    }

    @Test
    void callbackFromAnotherAddressIsRefused() {
        Page page = signIn("/other/auth", "X9");

        assertTrue(page.wentBack);
        assertNull(users.selectByUserIdAndType("X9", UserType.ORIGINAL_ENGINEER.name()));
        assertTrue(events.isEmpty());
    }

    @Test
    void failedSecondCheckIsRefused() {
        Page page = new Page(LocalCloud.base + "/anno/api/pctool/uso/auth?fail=1&token=t&userId=X8&userName=Bob&userType=1");
        service.success(page);

        assertTrue(page.wentBack);
        assertNull(users.selectByUserIdAndType("X8", UserType.PARTENR.name()));
    }

    @Test
    void logoutEndsTheSession() {
        signIn("/anno/api/pctool/uso/auth", "E002");
        events.clear();

        // logout() then reopens the sign-in dialog (a CEF window)
        service.resetUserInfo();

        assertFalse(users.isLogin());
        assertNull(UserUtils.getUserId());
        assertEquals(LoginEventType.LOGOUT, events.get(0).getType());
        assertEquals("E002", events.get(0).getUserDto().getUserId());
    }
}
