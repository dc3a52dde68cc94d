package com.prirarix.pctool.extensionpoint.definition.items.setting;

/**
 * <p>
 * 实现 setting 的扩展点
 */
public abstract class AbstractSettingExtensionPoint implements ISettingExtensionPoint {
}
