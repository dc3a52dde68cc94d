/*
 * Bundle activator that loads the framework's localized message fields when the bundle starts;
 * stop has nothing to release, so it does nothing.
 */
package com.prirarix.pctool.framework.activator;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class FrameworkActivator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		FrameworkNLSMessage.initializeMessages(FrameworkNLSMessage.class);
	}

	@Override
	public void stop(BundleContext context) throws Exception {

	}
}
