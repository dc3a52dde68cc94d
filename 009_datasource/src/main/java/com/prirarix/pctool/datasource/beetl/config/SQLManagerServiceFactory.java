/*
 * Hands one SQLManager per factory instance to requesting OSGi bundles, building it lazily through
 * BeetlSQLConfig.config on the first request and returning the cached manager afterwards without
 * locking. A setup failure is logged, shown to the user in a native message box, and ends the JVM
 * with status -1. getDataSource makes a new factory on each call, so across those calls the reuse
 * comes from BeetlSQLConfig's own static instance.
 */
package com.prirarix.pctool.datasource.beetl.config;

import com.prirarix.pctool.datasource.i18n.DataSourceNLSMessage;
import com.prirarix.pctool.datasource.jna.User32Ex;

import org.beetl.sql.core.SQLManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源ServiceFactory
 *
 */
public class SQLManagerServiceFactory implements ServiceFactory<SQLManager> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLManagerServiceFactory.class);

    /**
     * sqlManager应该保持单例。
     */
    private SQLManager sqlManager;

    @Override
    public SQLManager getService(Bundle bundle, ServiceRegistration<SQLManager> serviceRegistration) {
        if (sqlManager != null) {
            return sqlManager;
        }

        // 连续2次判断，防止并发重复创建对象
        synchronized (this){
            if (sqlManager != null) {
                return sqlManager;
            }
            // 双检锁
            synchronized (this){
                if (sqlManager != null) {
                    return sqlManager;
                }

                long start = System.currentTimeMillis();
                try {
                    sqlManager = BeetlSQLConfig.config();
                    LOGGER.info(DataSourceNLSMessage.datasource_init_pool_time, System.currentTimeMillis() - start);
                } catch (Exception e) {
                    LOGGER.error(DataSourceNLSMessage.datasource_db_connect_error, e);
                    String msg = String.format(DataSourceNLSMessage.datasource_init_error_message, e.getMessage());
                    User32Ex.MessageBox(null, msg, DataSourceNLSMessage.datasource_error_title, 0);
                    System.exit(-1);
                }
            }
        }
        return sqlManager;
    }

    @Override
    public void ungetService(Bundle bundle, ServiceRegistration<SQLManager> serviceRegistration, SQLManager o) {
        // nothing to do
    }

    public static SQLManager getDataSource() {
        SQLManagerServiceFactory factory = new SQLManagerServiceFactory();
        // The bundle and registration arguments are never read by getService, so null is accepted
        // for both.
        return factory.getService(null, null);
    }
}
