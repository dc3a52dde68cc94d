/*
 * Supplies the system preference settings entry: createSetting builds a wrapper with that label, a
 * random UUID id per call, sort value 7, a 1232 by 700 rect and the page path held in the static
 * field below.
 */
package com.prirarix.pctool.setting.extension.impl;

import com.prirarix.pctool.extensionpoint.definition.items.setting.AbstractSettingExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.util.UUID;

public class SystemPreferenceExtensionPointImpl extends AbstractSettingExtensionPoint {
    /**
     * Public and not final, and read on every createSetting call, so reassigning it changes the
     * path of wrappers built later but not of ones already built.
     */
    public static String systemPreferenceExtensionPagePath = "http://platform/plugin/com.prirarix.pctool.setting/web/system_preference/component/index.vue";

    @Override
    public SettingUrlWrapper createSetting() {
        return SettingUrlWrapper.builder().label(SettingNLSMessage.setting_system_preference).id(UUID.randomUUID().toString()).sort(7)
                .rect(SettingUrlWrapper.Rect.of(1232D , 700D))
                .path(systemPreferenceExtensionPagePath)
                .build();
    }
}
