/*
 * Registers the bundle's DataSource service on start: the context is kept in a static field and a
 * DataSourceServiceFactory is registered under the DataSource interface name, so the framework
 * asks that factory for the object each requesting bundle gets.
 */
package com.prirarix.pctool.datasource;

import javax.sql.DataSource;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * datasource 激活器
 */
public class Activator implements BundleActivator {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(Activator.class);
    private static BundleContext context;

    /**
     * Returns null before start and after stop.
     */
    static BundleContext getContext() {
        return context;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;
        //增加服务工厂
        try {
            DataSourceServiceFactory factory = new DataSourceServiceFactory();
            bundleContext.registerService(DataSource.class.getName(), factory,
                    null);
            LOGGER.info("datasource服务工厂注册成功");
        } catch (Exception exp) {
            // Failure is only logged, so the bundle still starts without the service.
            LOGGER.info("datasource服务工厂注册失败");
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        context = null;
    }
}
