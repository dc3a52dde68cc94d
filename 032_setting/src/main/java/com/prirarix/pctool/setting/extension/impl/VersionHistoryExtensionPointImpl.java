/*
 * Supplies the version history settings entry: no path or rect, but isExtension with the handler
 * string VersionHistoryJsHandler#showVersionHistoryPage, sort value 3 and a new random UUID id on
 * each call.
 */
package com.prirarix.pctool.setting.extension.impl;

import com.prirarix.pctool.extensionpoint.definition.items.setting.AbstractSettingExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.util.UUID;

public class VersionHistoryExtensionPointImpl extends AbstractSettingExtensionPoint {
    @Override
    public SettingUrlWrapper createSetting() {
        return SettingUrlWrapper.builder().label(SettingNLSMessage.setting_version_history).id(UUID.randomUUID().toString()).sort(3)
                .isExtension(true)
                .jsHandler("com.prirarix.pctool.setting.controller.jshandler.VersionHistoryJsHandler#showVersionHistoryPage")
                .build();
    }
}
