/*
 * Supplies the customer service settings entry: each createSetting call builds a wrapper with that
 * label, a new random UUID id (so ids differ between calls), sort value 9, a 610 by 410 rect and
 * the customer service .vue page path.
 */
package com.prirarix.pctool.setting.extension.impl;

import com.prirarix.pctool.extensionpoint.definition.items.setting.AbstractSettingExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.util.UUID;

public class CustomerServiceExtensionPointImpl extends AbstractSettingExtensionPoint {
    @Override
    public SettingUrlWrapper createSetting() {
        return SettingUrlWrapper.builder().label(SettingNLSMessage.setting_customer_service).id(UUID.randomUUID().toString()).sort(9)
                .rect(SettingUrlWrapper.Rect.of(610D , 410D))
                .path("http://platform/plugin/com.prirarix.pctool.setting/web/customer_service/component/index.vue")
                .build();
    }
}
