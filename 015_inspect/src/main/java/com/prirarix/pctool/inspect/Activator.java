package com.prirarix.pctool.inspect;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * inspect 激活器：保存 BundleContext，供 LogService 读取本 bundle 的版本
 */
public class Activator implements BundleActivator {
    private static BundleContext context;

    public static BundleContext getContext() {
        return context;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        context = null;
    }
}
