package com.prirarix.pctool.titlebox.controller.jshandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.service.UserService;
import com.prirarix.pctool.setting.TestHost;
import com.prirarix.pctool.titlebox.i18n.TitleboxNLSMessage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The title box's user menu: the local user, the points from the cloud stand-in, and "log in as the last offline
 * user" (the customer the system preferences' offline mode keeps).
 */
class UserInfoJsHandlerTest {

    private static final String HANDLER = "com.prirarix.pctool.titlebox.controller.jshandler.UserInfoJsHandler#";

    private static final String POINTS = "com.prirarix.pctool.titlebox.controller.jshandler.UserPointJsHandler#";

    static UserService users;

    @BeforeAll
    static void setUp() throws Exception {
        TestHost.messages(TitleboxNLSMessage.class);
        users = ContextInjectionFactory.make(UserService.class, TestHost.context());
    }

    @Test
    void signedInUserSignsInForPointsAndReadsThem() throws Exception {
        TestHost.loginUser();
        users.refreshUserValue();
        TestHost.ANSWERS.put("/app/addPoint", "{\"code\":\"ok\",\"data\":null}");
        TestHost.ANSWERS.put("/app/getUserPoint", "{\"code\":\"ok\",\"data\":{\"totalPoint\":120,\"level\":\"2\",\"hasSignIn\":true}}");

        assertEquals("1", TestHost.page(HANDLER + "signIn", null));
        assertEquals("opType=PRO_SIGN_IN", TestHost.QUERIES.get("/app/addPoint"));
        JsonObject points = JsonUtils.toBean((String) TestHost.page(HANDLER + "getUserPointInfo", null), JsonObject.class);
        assertEquals("1 120 2", points.get("code") + " " + points.getAsJsonObject("data").get("totalPoint") + " "
                + points.getAsJsonObject("data").get("level").getAsString());
    }

    @Test
    void refusedPointPhoneChangesSendNoRefresh() throws Exception {
        TestHost.loginUser();
        users.refreshUserValue();
        TestHost.ANSWERS.put("/app/updatePointPhone", "{\"code\":\"error\",\"data\":\"验证码错误\"}");
        TestHost.ANSWERS.put("/app/unbindPointPhone", "{\"code\":\"error\",\"data\":\"系统繁忙\"}");

        // no main window here: a points refresh sent to it would fail the call
        assertNull(TestHost.page(POINTS + "updatePointPhone", "{\"phone\":\"13800000033\",\"validCode\":\"000000\"}"));
        assertEquals("phone=13800000033&validCode=000000", TestHost.QUERIES.get("/app/updatePointPhone"));
        assertNull(TestHost.page(POINTS + "unbindPhone", null));
        assertTrue(TestHost.QUERIES.containsKey("/app/unbindPointPhone"));
    }

    @Test
    void offlineLoginSignsInTheLastOfflineCustomer() throws Exception {
        TestHost.loginUser();
        SystemPreferenceUtils.putAsString(SystemPreferenceUtils.PCTOOL_CUSTOMERNAME, "ACME");
        SystemPreferenceUtils.putAsString(SystemPreferenceUtils.PCTOOL_CUSTOMERCONTACTPERSON, "Li");
        SystemPreferenceUtils.putAsString(SystemPreferenceUtils.PCTOOL_CUSTOMERCONTACTPHONE, "0571-1");

        TestHost.page(HANDLER + "offlineUserLogin", null);
        // again: the same offline user, not a second one
        TestHost.page(HANDLER + "offlineUserLogin", null);

        User user = users.getLoginUser();
        assertEquals("ACME Li 0571-1 XIAO_RUI", user.getCompany() + " " + user.getUserName() + " " + user.getMobilePhone()
                + " " + user.getUserType());
        assertEquals(1, users.selectAll().stream().filter(u -> "ACME".equals(u.getCompany())).count());
        assertEquals(user.getUserId(), JsonUtils.toBean((String) TestHost.page(HANDLER + "getUserInfo", null), UserDto.class).getUserId());
        assertEquals(user.getUserId(), UserUtils.get().getUserId());
        // an offline user has no points: refused without asking the cloud
        TestHost.QUERIES.clear();
        JsonObject points = JsonUtils.toBean((String) TestHost.page(HANDLER + "getUserPointInfo", null), JsonObject.class);
        assertEquals(TitleboxNLSMessage.titlebox_offline_login_model, points.get("msg").getAsString());
        assertFalse(TestHost.QUERIES.containsKey("/app/getUserPoint"));
    }
}
