/*
 * Contract for plugins that contribute a system setting entry, returned as a SettingUrlWrapper.
 */
package com.prirarix.pctool.extensionpoint.definition.items.setting;

import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;

public interface ISettingExtensionPoint {

    SettingUrlWrapper createSetting();

}
