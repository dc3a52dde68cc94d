/*
 * Runs as the OSGi bundle activator: when the bundle starts it loads the localized message text of
 * the device plugin and then the template plugin, and its stop does nothing.
 */
package com.prirarix.pctool.plugins.activator;

import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.template.i18n.TemplateNLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class DeviceActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        DeviceNLSMessage.initializeMessages(DeviceNLSMessage.class);
        TemplateNLSMessage.initializeMessages(TemplateNLSMessage.class);
    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }
}
