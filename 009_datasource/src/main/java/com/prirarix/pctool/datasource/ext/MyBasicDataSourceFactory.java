package com.prirarix.pctool.datasource.ext;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * 按 commons-dbcp BasicDataSourceFactory 的属性名（driverClassName、url、username、password、maxActive ...）
 * 创建 {@link MyBasicDataSource}
 */
public class MyBasicDataSourceFactory {

    private MyBasicDataSourceFactory() {
    }

    public static DataSource createDataSource(Properties properties) throws Exception {
        MyBasicDataSource ds = new MyBasicDataSource();
        String value;
        if ((value = properties.getProperty("driverClassName")) != null) {
            ds.setDriverClassName(value);
        }
        if ((value = properties.getProperty("url")) != null) {
            ds.setUrl(value);
        }
        if ((value = properties.getProperty("username")) != null) {
            ds.setUsername(value);
        }
        if ((value = properties.getProperty("password")) != null) {
            ds.setPassword(value);
        }
        if ((value = properties.getProperty("defaultAutoCommit")) != null) {
            ds.setDefaultAutoCommit(Boolean.parseBoolean(value));
        }
        if ((value = properties.getProperty("maxActive")) != null) {
            ds.setMaxActive(Integer.parseInt(value));
        }
        if ((value = properties.getProperty("maxIdle")) != null) {
            ds.setMaxIdle(Integer.parseInt(value));
        }
        if ((value = properties.getProperty("minIdle")) != null) {
            ds.setMinIdle(Integer.parseInt(value));
        }
        if ((value = properties.getProperty("initialSize")) != null) {
            ds.setInitialSize(Integer.parseInt(value));
        }
        if ((value = properties.getProperty("maxWait")) != null) {
            ds.setMaxWait(Long.parseLong(value));
        }
        if ((value = properties.getProperty("validationQuery")) != null) {
            ds.setValidationQuery(value);
        }
        if ((value = properties.getProperty("testOnBorrow")) != null) {
            ds.setTestOnBorrow(Boolean.parseBoolean(value));
        }
        if ((value = properties.getProperty("testWhileIdle")) != null) {
            ds.setTestWhileIdle(Boolean.parseBoolean(value));
        }
        if ((value = properties.getProperty("timeBetweenEvictionRunsMillis")) != null) {
            ds.setTimeBetweenEvictionRunsMillis(Long.parseLong(value));
        }
        if (ds.getInitialSize() > 0) {
            // 与 BasicDataSourceFactory 一样，initialSize > 0 时立即建立连接
            ds.getLogWriter();
        }
        return ds;
    }
}
