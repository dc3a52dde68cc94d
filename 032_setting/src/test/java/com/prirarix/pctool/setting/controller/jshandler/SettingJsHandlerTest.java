package com.prirarix.pctool.setting.controller.jshandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.setting.TestHost;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.junit.jupiter.api.Test;

/**
 * The settings menu as SettingJsHandler builds it from the settingItems contributions, read by an extension
 * registry from the plugin.xml files the bundles ship (012 declares the points, 032 contributes).
 */
class SettingJsHandlerTest {

    private static final String POINTS = "com.prirarix.pctool.extensionpoint.definition";

    @Test
    void settingPagesAreListedFromTheContributionsInMenuOrder() throws Exception {
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
        for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.xml"))) {
            String name = url.toString().contains("032_setting") ? "com.prirarix.pctool.setting"
                    : url.toString().contains(POINTS) ? POINTS : null;
            if (name != null) {
                try (InputStream in = url.openStream()) {
                    registry.addContribution(in, ContributorFactorySimple.createContributor(name), false, name, null, token);
                }
            }
        }
        TestHost.context().set(IExtensionRegistry.class, registry);

        List<SettingUrlWrapper> settings = JsonUtils.toList((String) TestHost.page(
                "com.prirarix.pctool.setting.controller.jshandler.SettingJsHandler#getSettingsForExtensions", null),
                SettingUrlWrapper.class);

        assertEquals(Arrays.asList(SettingNLSMessage.setting_check_update, SettingNLSMessage.setting_version_history,
                SettingNLSMessage.setting_software_log, SettingNLSMessage.setting_about_us,
                SettingNLSMessage.setting_system_preference, SettingNLSMessage.setting_message,
                SettingNLSMessage.setting_customer_service, SettingNLSMessage.setting_help,
                SettingNLSMessage.setting_user_protocol, SettingNLSMessage.setting_privacy_policy),
                settings.stream().map(SettingUrlWrapper::getLabel).collect(Collectors.toList()));
        // an entry that runs a handler names one that is registered for the pages
        Set<String> handlers = Arrays.stream(registry.getConfigurationElementsFor(POINTS + ".jsHandlerItems"))
                .map(e -> e.getAttribute("class")).collect(Collectors.toSet());
        for (SettingUrlWrapper setting : settings) {
            assertTrue(setting.getPath() != null || handlers.contains(setting.getJsHandler().split("#")[0]), setting.getLabel());
        }
    }
}
