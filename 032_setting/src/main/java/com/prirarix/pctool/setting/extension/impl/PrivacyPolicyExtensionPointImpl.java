/*
 * Supplies the privacy policy settings entry, which has no page path or rect: it is marked
 * isExtension and names its handler as a "class#method" string, showPrivacyPolicy on
 * SystemPreferenceJsHandler, with sort value 999 and a random UUID id.
 */
package com.prirarix.pctool.setting.extension.impl;

import com.prirarix.pctool.extensionpoint.definition.items.setting.AbstractSettingExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.util.UUID;

public class PrivacyPolicyExtensionPointImpl extends AbstractSettingExtensionPoint {
    @Override
    public SettingUrlWrapper createSetting() {
        return SettingUrlWrapper.builder().label(SettingNLSMessage.setting_privacy_policy).id(UUID.randomUUID().toString()).sort(999)
                .isExtension(true)
                .jsHandler("com.prirarix.pctool.setting.controller.jshandler.SystemPreferenceJsHandler#showPrivacyPolicy")
                .build();
    }
}
