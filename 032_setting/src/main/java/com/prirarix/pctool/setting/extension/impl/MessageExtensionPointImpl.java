/*
 * Supplies the message settings entry: createSetting builds a wrapper with the message label, a
 * new random UUID id per call, sort value 8, an 880 by 580 rect and the message .vue page path.
 */
package com.prirarix.pctool.setting.extension.impl;

import com.prirarix.pctool.extensionpoint.definition.items.setting.AbstractSettingExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.util.UUID;

public class MessageExtensionPointImpl extends AbstractSettingExtensionPoint {
    @Override
    public SettingUrlWrapper createSetting() {
        return SettingUrlWrapper.builder().label(SettingNLSMessage.setting_message).id(UUID.randomUUID().toString()).sort(8)
                .rect(SettingUrlWrapper.Rect.of(880D , 580D))
                .path("http://platform/plugin/com.prirarix.pctool.setting/web/message/component/index.vue")
                .build();
    }
}
