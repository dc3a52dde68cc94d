/*
 * Starts the bundle by passing TouchpointNLSMessage's class to the inherited initializeMessages
 * call before any touchpoint message is read; stop does nothing.
 */
package com.prirarix.pctool.touchpoint.activator;

import com.prirarix.pctool.touchpoint.i18n.TouchpointNLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class TouchpointActivator implements BundleActivator {

    @Override
    public void start(final BundleContext context) throws Exception {

        TouchpointNLSMessage
                .initializeMessages(TouchpointNLSMessage.class);
    }

    @Override
    public void stop(final BundleContext context) throws Exception {

    }
}
