/*
 * Supplies the user protocol settings entry: no path or rect, but isExtension with the handler
 * string showUserProtocolEx on SystemPreferenceJsHandler, sort value 998 and a fresh random UUID
 * id per call.
 */
package com.prirarix.pctool.setting.extension.impl;

import com.prirarix.pctool.extensionpoint.definition.items.setting.AbstractSettingExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.util.UUID;

public class UserProtocolExtensionPointImpl extends AbstractSettingExtensionPoint {
    @Override
    public SettingUrlWrapper createSetting() {
        return SettingUrlWrapper.builder().label(SettingNLSMessage.setting_user_protocol).id(UUID.randomUUID().toString()).sort(998)
                .isExtension(true)
                .jsHandler("com.prirarix.pctool.setting.controller.jshandler.SystemPreferenceJsHandler#showUserProtocolEx")
                .build();
    }
}
