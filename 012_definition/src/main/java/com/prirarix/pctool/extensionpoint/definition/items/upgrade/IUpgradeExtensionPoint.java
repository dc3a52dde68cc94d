package com.prirarix.pctool.extensionpoint.definition.items.upgrade;

/**
 * 用户自定义更新扩展
 */
public interface IUpgradeExtensionPoint {

}
