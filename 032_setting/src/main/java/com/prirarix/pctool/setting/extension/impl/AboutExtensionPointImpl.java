/*
 * Supplies the about-us settings entry: createSetting returns a SettingUrlWrapper with the
 * about-us label, a fresh random UUID id on every call, sort value 6, a 610 by 410 rect and a path
 * to the about page's .vue component.
 */
package com.prirarix.pctool.setting.extension.impl;

import com.prirarix.pctool.extensionpoint.definition.items.setting.AbstractSettingExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.util.UUID;

public class AboutExtensionPointImpl extends AbstractSettingExtensionPoint {
    @Override
    public SettingUrlWrapper createSetting() {
        return SettingUrlWrapper.builder().label(SettingNLSMessage.setting_about_us).id(UUID.randomUUID().toString()).sort(6)
                .rect(SettingUrlWrapper.Rect.of(610D , 410D))
                .path("http://platform/plugin/com.prirarix.pctool.setting/web/about/component/index.vue")
                .build();
    }
}
