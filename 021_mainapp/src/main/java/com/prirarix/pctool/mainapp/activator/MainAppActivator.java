/*
 * Bundle activator for the main application module: on start it loads the MainappNLSMessages
 * strings so the module's labels are ready; stop does nothing.
 */
package com.prirarix.pctool.mainapp.activator;

import com.prirarix.pctool.mainapp.i18n.MainappNLSMessages;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * 激活器
 */
public class MainAppActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        //国际化初始化
        MainappNLSMessages.initializeMessages(MainappNLSMessages.class);
    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }
}
