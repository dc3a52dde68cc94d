/*
 * Registers the home bundle's localized messages when the OSGi framework starts it; stopping does
 * nothing.
 */
package com.prirarix.pctool.home.activator;

import com.prirarix.pctool.home.i18n.HomeNLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * 首页插件激活器
 *      启动时加载国际化消息
 *
 */
public class HomeActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        // Runs before any class reads HomeNLSMessage fields as titles.
        HomeNLSMessage.initializeMessages(HomeNLSMessage.class);
    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }

}
