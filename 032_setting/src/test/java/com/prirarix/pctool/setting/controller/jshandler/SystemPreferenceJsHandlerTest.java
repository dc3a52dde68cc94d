package com.prirarix.pctool.setting.controller.jshandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.framework.exception.ExecutionException;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.home.entity.FunctionSetting;
import com.prirarix.pctool.home.i18n.HomeNLSMessage;
import com.prirarix.pctool.home.service.FunctionSettingService;
import com.prirarix.pctool.setting.TestHost;

import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.Test;

/**
 * System preferences as the settings page calls them: what apply and exitSetting store, initData, offlineModel and
 * getLastOfflineUser read back; the module switches go to 014's function_setting rows.
 */
class SystemPreferenceJsHandlerTest {

    private static final String HANDLER = "com.prirarix.pctool.setting.controller.jshandler.SystemPreferenceJsHandler#";

    @Test
    void appliedPreferencesAreStoredAndReadBack() throws Exception {
        TestHost.loginUser();
        // the page first lists the module switches (014 fills function_setting with the defaults, all on)
        FunctionSettingService functions = ContextInjectionFactory.make(FunctionSettingService.class, TestHost.context());
        functions.getAllFunctionList();
        String sent = "{\"testConcurrentCount\":12,\"testConcurrentPeriod\":3,\"collectThreadCount\":9,\"ruleThreadCount\":4,"
                + "\"appExitSetting\":true,\"joinImprove\":true,\"modelType\":2,\"customerName\":\"ACME\","
                + "\"customerContactPerson\":\"Li\",\"customerContactPhone\":\"0571-1\"}";

        // apply stores everything, then tells the main window's pages to reload: that window is CEF (Win32), absent
        // here, so the call ends there
        assertThrows(ExecutionException.class, () -> TestHost.page(HANDLER + "apply", "{\"systemPreferenceDto\":" + sent
                + ",\"settingList\":[{\"title\":\"" + HomeNLSMessage.home_module_device + "\",\"status\":false}]}"));

        JsonObject read = JsonUtils.toBean((String) TestHost.page(HANDLER + "initData", null), JsonObject.class);
        JsonUtils.toBean(sent, JsonObject.class).entrySet().forEach(e -> assertEquals(e.getValue(), read.get(e.getKey()), e.getKey()));
        assertEquals("1", TestHost.page(HANDLER + "offlineModel", null));
        Map<?, ?> last = JsonUtils.toBean((String) TestHost.page(HANDLER + "getLastOfflineUser", null), Map.class);
        assertEquals("ACME Li 0571-1", last.get("company") + " " + last.get("account") + " " + last.get("mobilePhone"));
        // the device module is switched off, the others stay on
        Map<String, Integer> switches = functions.getAllFunctionList().stream()
                .collect(Collectors.toMap(FunctionSetting::getTitle, FunctionSetting::getStatus));
        assertEquals(0, switches.get(HomeNLSMessage.home_module_device));
        assertEquals(1, switches.get(HomeNLSMessage.home_module_toolkit));

        // the exit dialog: "minimise to tray" off, and "don't ask again" ticked
        assertEquals("0", TestHost.page(HANDLER + "exitSetting", "{\"tipCheckBox\":true,\"appExitSetting\":false}"));
        assertEquals(false, JsonUtils.toBean((String) TestHost.page(HANDLER + "initData", null), JsonObject.class)
                .get("appExitSetting").getAsBoolean());
        // 021 MainApp.onClosingEvent reads the choice under this name before it shows the close tip
        assertEquals(true, SystemPreferenceUtils.getAsBoolean(SystemPreferenceUtils.APP_EXIT_NOT_TIPS, false));
    }

    @Test
    void storedDebugSwitchShowsOnThePage() throws Exception {
        TestHost.loginUser();
        // debug on (as 004's JavaFX preferences store it): the page shows it on, so its next apply keeps it
        SystemPreferenceUtils.putAsBoolean(SystemPreferenceUtils.PCTOOL_DEBUG, true);

        assertEquals(true, JsonUtils.toBean((String) TestHost.page(HANDLER + "initData", null), JsonObject.class)
                .get("pctoolDebugIsSelect").getAsBoolean());
        SystemPreferenceUtils.putAsBoolean(SystemPreferenceUtils.PCTOOL_DEBUG, false);
    }
}
