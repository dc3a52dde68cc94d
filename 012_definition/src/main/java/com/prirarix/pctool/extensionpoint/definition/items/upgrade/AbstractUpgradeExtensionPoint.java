package com.prirarix.pctool.extensionpoint.definition.items.upgrade;

/**
 * <p>
 * 用户自定义更新扩展
 */
public abstract class AbstractUpgradeExtensionPoint implements IUpgradeExtensionPoint {
}
