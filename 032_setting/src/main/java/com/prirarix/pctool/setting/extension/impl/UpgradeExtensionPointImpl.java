/*
 * Supplies the check-for-update settings entry: sort value 2, a 500 by 400 rect, no page path, and
 * isExtension with the handler string UpgradeJsHandler#checkForUpdate; the id is a new random UUID
 * per call.
 */
package com.prirarix.pctool.setting.extension.impl;

import com.prirarix.pctool.extensionpoint.definition.items.setting.AbstractSettingExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.util.UUID;

public class UpgradeExtensionPointImpl extends AbstractSettingExtensionPoint {
    @Override
    public SettingUrlWrapper createSetting() {
        return SettingUrlWrapper.builder().label(SettingNLSMessage.setting_check_update).id(UUID.randomUUID().toString()).sort(2)
                .rect(SettingUrlWrapper.Rect.of(500D , 400D))
                .isExtension(true).jsHandler("com.prirarix.pctool.setting.controller.jshandler.UpgradeJsHandler#checkForUpdate")
                .build();
    }
}
