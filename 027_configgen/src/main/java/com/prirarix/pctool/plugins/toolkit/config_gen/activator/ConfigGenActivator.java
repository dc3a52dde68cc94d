/*
 * Bundle activator that loads the localized message strings into ConfigGenNLSMessage when the OSGi
 * framework starts this bundle, so later code can read translated texts; stopping it does nothing.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.activator;

import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ConfigGenActivator implements BundleActivator {
    @Override
    public void start(BundleContext context) throws Exception {
        // 国际化
        ConfigGenNLSMessage.initializeMessages(ConfigGenNLSMessage.class);
    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }
}
