/*
 * Bundle start hook that loads the login plugin's translated message strings before any login code
 * reads them.
 */
package com.prirarix.pctool.login.activator;

import com.prirarix.pctool.login.i18n.LoginNLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class LoginActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {

        // The stop hook does nothing.
        LoginNLSMessage.initializeMessages(LoginNLSMessage.class);
    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }
}
