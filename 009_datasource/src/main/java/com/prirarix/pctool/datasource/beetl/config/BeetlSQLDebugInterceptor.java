/*
 * Sends BeetlSQL debug text to the logger at info level, but only when the system property
 * pctool.sql-log.enable is "true"; otherwise the text is dropped.
 */
package com.prirarix.pctool.datasource.beetl.config;

import org.beetl.sql.ext.DebugInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL拦截输出重写
 *
 */
public class BeetlSQLDebugInterceptor extends DebugInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(BeetlSQLDebugInterceptor.class);
    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final boolean DEBUG = Boolean.getBoolean("pctool.sql-log.enable");

    @Override
    protected void println(String str) {
        if (DEBUG) {
            LOGGER.info("\r\n{}", str);
        }
    }
}
