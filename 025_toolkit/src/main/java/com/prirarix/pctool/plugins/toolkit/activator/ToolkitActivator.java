/*
 * Bootstraps the toolkit plugin as an OSGi bundle. On start it loads the plugin's localized
 * message strings through ToolkitNLSMessage, and on stop it does nothing.
 */
package com.prirarix.pctool.plugins.toolkit.activator;

import com.prirarix.pctool.plugins.toolkit.i18n.ToolkitNLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
* @Description 工具箱插件，系统启动激活类
**/

public class ToolkitActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        // 初始化国际化类
        ToolkitNLSMessage.initializeMessages(ToolkitNLSMessage.class);

    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }

}
