package com.prirarix.pctool.extensionpoint.definition.items.navigation;

import com.prirarix.pctool.extensionpoint.definition.wrapper.NavigateUrlWrapper;

/**
 * ExtensionPoint-导航
 */
public interface INavigationExtensionPoint {

    /**
     * 新建菜单导航的 Wrapper
     *
     * @return NavigateUrlWrapper
     */
    NavigateUrlWrapper createNavigate();

    /**
     * 指定用于获取bundleSymbolicName的Class
     *
     * @return 用于获取bundleSymbolicName的Class
     */
    Class<?> getBundleSymbolicNameClass();
}
