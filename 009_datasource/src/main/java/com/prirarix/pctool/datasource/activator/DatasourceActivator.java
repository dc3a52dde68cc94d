/*
 * Loads the datasource bundle's localized messages into DataSourceNLSMessage when OSGi starts the
 * bundle; stopping the bundle needs no cleanup.
 */
package com.prirarix.pctool.datasource.activator;

import com.prirarix.pctool.datasource.i18n.DataSourceNLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Datasource bundle扩展点类
 *
 */
public class DatasourceActivator implements BundleActivator {
    @Override
    public void start(BundleContext context) throws Exception {
        DataSourceNLSMessage.initializeMessages(DataSourceNLSMessage.class);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        //nothing to do
    }
}
