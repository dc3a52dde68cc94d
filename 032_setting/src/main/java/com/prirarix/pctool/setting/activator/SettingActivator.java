/*
 * Bundle activator for the setting module: on start it loads the localized message strings of
 * SettingNLSMessage, and on stop it does nothing.
 */
package com.prirarix.pctool.setting.activator;

import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle入口类
 * 
 *
 */
public class SettingActivator implements BundleActivator {
	
    @Override
	public void start(BundleContext context) throws Exception {
		SettingNLSMessage.initializeMessages(SettingNLSMessage.class);
    }


	@Override
	public void stop(BundleContext context) throws Exception {

	}

}
