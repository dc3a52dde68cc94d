/*
 * Loads the titlebox localized message strings into TitleboxNLSMessage when the OSGi bundle
 * starts; stopping the bundle does nothing.
 */
package com.prirarix.pctool.titlebox.activator;

import com.prirarix.pctool.titlebox.i18n.TitleboxNLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class TitleboxActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        TitleboxNLSMessage.initializeMessages(TitleboxNLSMessage.class);
    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }
}
