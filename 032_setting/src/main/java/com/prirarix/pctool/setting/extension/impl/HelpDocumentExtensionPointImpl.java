/*
 * Supplies the help document settings entry: createSetting builds a wrapper with the help label, a
 * new random UUID id per call, sort value 10, a larger 1232 by 700 rect and the help document .vue
 * page path.
 */
package com.prirarix.pctool.setting.extension.impl;

import com.prirarix.pctool.extensionpoint.definition.items.setting.AbstractSettingExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.util.UUID;

public class HelpDocumentExtensionPointImpl extends AbstractSettingExtensionPoint {
    @Override
    public SettingUrlWrapper createSetting() {
        return SettingUrlWrapper.builder().label(SettingNLSMessage.setting_help).id(UUID.randomUUID().toString()).sort(10)
                .rect(SettingUrlWrapper.Rect.of(1232D , 700D))
                .path("http://platform/plugin/com.prirarix.pctool.setting/web/help_document/component/index.vue")
                .build();
    }
}
