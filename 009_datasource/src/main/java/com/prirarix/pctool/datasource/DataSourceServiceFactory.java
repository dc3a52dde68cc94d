/*
 * Creates one DataSource lazily from the jdbc.properties resource at the classpath root and hands
 * that same instance to every caller, whether it comes through the service registry or through
 * getDataSource. The instance sits in a static field shared by all factory objects and is never
 * closed.
 */
package com.prirarix.pctool.datasource;

import com.prirarix.pctool.datasource.ext.MyBasicDataSourceFactory;

import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务工厂
 */
public class DataSourceServiceFactory implements ServiceFactory {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(DataSourceServiceFactory.class);

    private static DataSource dataSource = null;

    @Override
    public synchronized Object getService(Bundle bundle,
            ServiceRegistration reg) {
        // The method's own lock covers only this object, and getDataSource makes a new factory on
        // each call, so the class lock is what keeps two threads from building two pools.
        synchronized (DataSourceServiceFactory.class) {
        if (dataSource == null) {
            long startTime = System.currentTimeMillis();
            Properties properties = new Properties();
            try {
                InputStream in = Activator.class
                        .getResourceAsStream("/jdbc.properties");
                properties.load(in);
                dataSource = MyBasicDataSourceFactory
                        .createDataSource(properties);
                LOGGER.info("datasource 初始化成功, {}", dataSource);
            } catch (Exception exp) {
                // On failure the field stays null, null is returned, and the next call tries
                // again.
                LOGGER.error("datasource 初始化失败", exp);
            }
            LOGGER.info("datasource 初始化耗时: {} ms",
                    (System.currentTimeMillis() - startTime));
        }

        return dataSource;
        }
    }

    @Override
    public void ungetService(Bundle bundle, ServiceRegistration reg,
            Object service) {
        //数据源启动后不主动停止
    }

    /**
     * 获取数据源, 逻辑dataSource从服务工厂获取，防止出现未初始化实例
     *
     * @return 数据源
     */
    public static DataSource getDataSource() {
        DataSourceServiceFactory factory = new DataSourceServiceFactory();
        return (DataSource) factory.getService(null, null);
    }
}
