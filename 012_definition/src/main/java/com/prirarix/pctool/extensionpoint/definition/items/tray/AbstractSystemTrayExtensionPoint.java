package com.prirarix.pctool.extensionpoint.definition.items.tray;

/**
 * <p>
 *  该接口可以实现托盘实现
 */
public abstract class AbstractSystemTrayExtensionPoint implements ISystemTrayExtensionPoint {
}
