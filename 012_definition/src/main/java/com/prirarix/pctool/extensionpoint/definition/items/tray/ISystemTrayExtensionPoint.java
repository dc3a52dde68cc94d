/*
 * Tray extension contract: each implementation supplies its tray entry as a TrayExtensionWrapper.
 */
package com.prirarix.pctool.extensionpoint.definition.items.tray;

import com.prirarix.pctool.extensionpoint.definition.wrapper.TrayExtensionWrapper;

/**
 * <p>
 * 托盘案例的扩展点
 */
public interface ISystemTrayExtensionPoint {

    TrayExtensionWrapper createTrayExtension();

}
