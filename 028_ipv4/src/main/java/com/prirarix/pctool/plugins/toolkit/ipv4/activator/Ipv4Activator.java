/*
 * Loads the localized texts for Ipv4NLSMessage when the bundle starts, so later message lookups
 * return translated strings; stopping the bundle does nothing.
 */
package com.prirarix.pctool.plugins.toolkit.ipv4.activator;

import com.prirarix.pctool.plugins.toolkit.ipv4.i18n.Ipv4NLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Ipv4Activator implements BundleActivator {

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        Ipv4NLSMessage.initializeMessages(Ipv4NLSMessage.class);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {

    }

}
