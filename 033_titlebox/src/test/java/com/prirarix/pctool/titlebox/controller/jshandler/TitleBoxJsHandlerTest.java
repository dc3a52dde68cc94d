package com.prirarix.pctool.titlebox.controller.jshandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.extensionpoint.definition.context.NavigationContext;
import com.prirarix.pctool.extensionpoint.definition.wrapper.NavigateUrlWrapper;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.home.constants.HomeSettingConstant;
import com.prirarix.pctool.home.constants.HomeSettingConstant.FunctionEnum;
import com.prirarix.pctool.home.entity.FunctionSetting;
import com.prirarix.pctool.home.i18n.HomeNLSMessage;
import com.prirarix.pctool.home.service.FunctionSettingService;
import com.prirarix.pctool.setting.TestHost;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.Test;

/**
 * Module switches: the title box shows the navigation tabs whose module is switched on (014's function_setting, as
 * the system preferences page stores them); in offline mode a fixed set.
 */
class TitleBoxJsHandlerTest {

    @Test
    void tabsFollowTheModuleSwitches() throws Exception {
        FunctionSettingService functions = ContextInjectionFactory.make(FunctionSettingService.class, TestHost.context());
        functions.getAllFunctionList();
        // 021 MainApp fills the tabs from navigateItems (home, and the device, inspection and toolkit plugins)
        for (String key : Arrays.asList(HomeSettingConstant.homeKey, FunctionEnum.CUSTOM_DEVICE.getId(),
                FunctionEnum.HEALTHY_INSPECT.getId(), FunctionEnum.TOOL.getId())) {
            NavigateUrlWrapper tab = new NavigateUrlWrapper(key, "http://platform/plugin/" + key + "/web/index.vue");
            tab.setKey(key);
            NavigationContext.NAVIGATE_URL_WRAPPERS.add(tab);
        }
        FunctionSetting off = new FunctionSetting();
        off.setTitle(HomeNLSMessage.home_module_device);
        off.setStatus(HomeSettingConstant.SettingStatus.CLOSE.getValue());
        functions.saveAll(Collections.singletonList(off));

        SystemPreferenceUtils.putAsString(SystemPreferenceUtils.PCTOOL_MODEL_TYPE, "1");
        assertEquals("[com.prirarix.pctool.home, com.prirarix.pctool.plugins.inspect, com.prirarix.pctool.plugins.toolkit]",
                tabs());
        // offline mode ignores the switches
        SystemPreferenceUtils.putAsString(SystemPreferenceUtils.PCTOOL_MODEL_TYPE, "2");
        assertEquals("[com.prirarix.pctool.home, com.prirarix.pctool.plugins.device, com.prirarix.pctool.plugins.inspect,"
                + " com.prirarix.pctool.plugins.toolkit]", tabs());
        SystemPreferenceUtils.putAsString(SystemPreferenceUtils.PCTOOL_MODEL_TYPE, "1");
    }

    private static String tabs() throws Exception {
        return JsonUtils.toList((String) TestHost.page(
                "com.prirarix.pctool.titlebox.controller.jshandler.TitleBoxJsHandler#loadNavigate", null),
                NavigateUrlWrapper.class).stream().map(NavigateUrlWrapper::getKey).collect(Collectors.toList()).toString();
    }
}
