/*
 * Base navigation extension point that builds platform URL prefixes from the symbolic name of the
 * OSGi bundle that loaded a class.
 */
package com.prirarix.pctool.extensionpoint.definition.items.navigation;

import org.osgi.framework.FrameworkUtil;

public abstract class AbstractNavigationExtensionPoint<T> implements INavigationExtensionPoint {
    public  String getBundleSymbolicName(Class<?> clazz){
        return FrameworkUtil.getBundle(clazz).getSymbolicName();
    }

    public  String buildPlatformPrefix(Class<?> clazz){
        return "http://platform/" + getBundleSymbolicName(clazz);
    }

    public  String buildPlatformPrefixPlugin(Class<?> clazz){
        return "http://platform/plugin/" + getBundleSymbolicName(clazz);
    }
}
