/*
 * Supplies the software log settings entry: marked isExtension with the handler string
 * SoftwareLogJsHandler#download, it sets a 610 by 410 rect but no page path, and gets sort value 5
 * and a fresh random UUID id on each call.
 */
package com.prirarix.pctool.setting.extension.impl;

import com.prirarix.pctool.extensionpoint.definition.items.setting.AbstractSettingExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.util.UUID;

public class SoftwareLogExtensionPointImpl extends AbstractSettingExtensionPoint {
    @Override
    public SettingUrlWrapper createSetting() {
        return SettingUrlWrapper.builder().label(SettingNLSMessage.setting_software_log).id(UUID.randomUUID().toString()).sort(5)
                .isExtension(true)
                .jsHandler("com.prirarix.pctool.setting.controller.jshandler.SoftwareLogJsHandler#download")
                .rect(SettingUrlWrapper.Rect.of(610D , 410D))
                .build();
    }
}
