/*
 * Extends the DBCP BasicDataSource so that the H2 driver class is loaded when the pool object is
 * built, and so that toString reports the current active and idle connection counts, which the
 * factory prints in its success log.
 */
package com.prirarix.pctool.datasource.ext;

import java.sql.SQLFeatureNotSupportedException;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyBasicDataSource extends BasicDataSource {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(MyBasicDataSource.class);

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Gives callers null rather than throwing the declared exception.
        return null;
    }

    /**
     * 重写构造函数，在构造时加载h2驱动
     */
    public MyBasicDataSource() {
        try {
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException exp) {
            // A missing driver is only logged; the pool object is still created.
            LOGGER.error("加载h2驱动失败", exp);
        }
    }

    /**
     * 重写toString方法，可以监测连接池的使用情况
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(
                new StringBuilder("连接池实例：").append(super.toString()).append("\n")
                        .toString());
        sb.append(new StringBuilder("  活动的连接数：").append(super.getNumActive())
                .append("\n").toString());
        sb.append(new StringBuilder("  空闲的连接数：").append(super.getNumIdle())
                .append("\n").toString());
        return sb.toString();
    }

}
