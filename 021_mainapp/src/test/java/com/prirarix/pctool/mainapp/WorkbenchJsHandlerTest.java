package com.prirarix.pctool.mainapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.framework.exception.ExecutionException;
import com.prirarix.pctool.framework.handle.CefJavaMethod;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.properties.PreferenceUtils;
import com.prirarix.pctool.mainapp.controller.jshandler.WorkbenchJsHandler;
import com.prirarix.pctool.mainapp.i18n.MainappNLSMessages;

import java.util.IllformedLocaleException;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The main page's calls into the workbench handler and the close dialog's binder, made the way the page makes
 * them: "FQCN#method" with JSON parameters through the bridge.
 */
class WorkbenchJsHandlerTest {

    static final Locale DEFAULT = Locale.getDefault();

    static CefJavaMethod bridge;

    @BeforeAll
    static void registerHandlers() {
        FrameworkNLSMessage.initializeMessages(FrameworkNLSMessage.class);
        MainappNLSMessages.initializeMessages(MainappNLSMessages.class);
        Map<String, Object> handlers = Map.of(WorkbenchJsHandler.class.getName(), new WorkbenchJsHandler());
        bridge = CefJavaMethod.bindObject((com.prirarix.pctool.framework.handle.CefFieldFinder) handlers::get);
    }

    @AfterAll
    static void restoreLocale() {
        Locale.setDefault(DEFAULT);
    }

    private static String call(String method, String params) {
        return bridge.call(1L, new CefJavaMethod.Function(WorkbenchJsHandler.class.getName() + "#" + method, params));
    }

    @Test
    void changedLocaleIsStoredAndTheMessagesFollowIt() {
        call("changeLocale", "{\"locale\":\"zh\"}");
        assertEquals("zh", call("getCurrentLocale", null));
        assertEquals("\u9000\u51fa", MainappNLSMessages.mainapp_extension_label);

        call("changeLocale", "{\"locale\":\"en\"}");
        assertEquals("en", PreferenceUtils.get("system", "user.lang"));
        assertEquals("en", call("getCurrentLocale", null));
        assertEquals("Exit", MainappNLSMessages.mainapp_extension_label);
    }

    @Test
    void unsupportedLocaleIsRefusedAndNotStored() {
        call("changeLocale", "{\"locale\":\"en\"}");
        ExecutionException e = assertThrows(ExecutionException.class, () -> call("changeLocale", "{\"locale\":\"fr\"}"));
        assertInstanceOf(IllformedLocaleException.class, e.getCause().getCause());
        assertEquals("en", call("getCurrentLocale", null));
    }

    @Test
    void closeDialogStoresTheExitChoice() {
        CefJavaMethod binder = CefJavaMethod.bindObject(new MainApp.ClosingDialogBinder());
        String result = binder.call(new CefJavaMethod.Function("exitSetting", "{\"tipCheckBox\":true,\"appExitSetting\":false}"));

        assertEquals("0", result);
        assertFalse(SystemPreferenceUtils.getAppExitSetting());
        assertTrue(SystemPreferenceUtils.getAsBoolean("app.exit.not-tips", false));

        assertEquals("1", binder.call(new CefJavaMethod.Function("exitSetting", "{\"tipCheckBox\":false,\"appExitSetting\":true}")));
        assertTrue(SystemPreferenceUtils.getAppExitSetting());
        assertFalse(SystemPreferenceUtils.getAsBoolean("app.exit.not-tips", true));
    }
}
