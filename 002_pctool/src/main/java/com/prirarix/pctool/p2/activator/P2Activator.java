/*
 * Runs as the bundle's OSGi activator: on start it fills the static message strings of
 * P2NLSMessage, and on stop it does nothing.
 */
package com.prirarix.pctool.p2.activator;

import com.prirarix.pctool.p2.i18n.P2NLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class P2Activator implements BundleActivator {

	@Override
    public void start(BundleContext context) throws Exception {
	    P2NLSMessage.initializeMessages(P2NLSMessage.class);
    }

	@Override
    public void stop(BundleContext context) throws Exception {
    }

}
