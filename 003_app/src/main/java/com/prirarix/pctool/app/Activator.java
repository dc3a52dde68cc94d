package com.prirarix.pctool.app;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * app 激活器：保存bundle上下文，主界面标题的版本号取自本bundle（MainAppService.getVersion）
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
