package com.prirarix.pctool.touchpoint.sql;

import java.lang.reflect.Proxy;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Test only: outside Equinox, FrameworkUtil.getBundle asks this helper; it answers for the
 * touchpoint's classes with a bundle that carries this part's symbolic name.
 */
public class TestBundleHelper implements FrameworkUtilHelper {

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        if (!classFromBundle.getName().startsWith("com.prirarix.pctool.touchpoint.")) {
            return Optional.empty();
        }
        return Optional.of((Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
                (proxy, method, args) -> "getSymbolicName".equals(method.getName()) ? "com.prirarix.pctool.touchpoint" : null));
    }
}
