/*
 * Loads the batch-config module's localized messages when the OSGi framework starts this bundle.
 * Stopping the bundle does nothing, so the messages stay loaded.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.activator;

import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle initialization class
 */
public class BatchConfigActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        // The message class itself is passed so the initializer knows which class's messages to
        // load.
        BatchConfigNLSMessage.initializeMessages(BatchConfigNLSMessage.class);
    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }
}
