/*
 * Wraps BeetlSQL's default connection source with a one-way disposed flag. Once dispose is called,
 * every later connection request throws IllegalStateException instead of reaching the data source.
 * BeetlSQLConfig sets the flag before draining the pool for backup.
 */
package com.prirarix.pctool.datasource.beetl.config;

import java.sql.Connection;

import javax.sql.DataSource;

import org.beetl.sql.core.DefaultConnectionSource;

/**
 * 数据库连接源，加一个锁，防止backup的时候新建连接
 */
public class MyConnectionSource extends DefaultConnectionSource {
    private boolean isDisposed = false;
    public MyConnectionSource(DataSource master, DataSource[] slaves) {
        super(master, slaves);
    }

    private void checkDisposed() {
        if (isDisposed) {
            throw new IllegalStateException("Connection pool has been disposed.");
        }
    }

    public synchronized void dispose() {
        isDisposed = true;
    }

    @Override
    protected synchronized Connection doGetConnectoin(DataSource ds) {
        checkDisposed();
        return super.doGetConnectoin(ds);
    }
}
