package com.prirarix.pctool.datasource.beetl.config;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.h2.jdbcx.JdbcDataSource;

/**
 * H2 连接池（同 org.h2.jdbcx.JdbcConnectionPool），另可关闭全部空闲连接，供备份数据库前释放文件
 */
public class MyJdbcConnectionPool implements DataSource, ConnectionEventListener {

    private final ConnectionPoolDataSource dataSource;
    private final Queue<PooledConnection> recycledConnections = new ConcurrentLinkedQueue<>();
    private final AtomicInteger activeConnections = new AtomicInteger();
    private final AtomicBoolean isDisposed = new AtomicBoolean();
    private volatile int maxConnections = 10;
    /** 等待空闲连接的超时（秒） */
    private volatile int timeout = 30;

    private MyJdbcConnectionPool(ConnectionPoolDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static MyJdbcConnectionPool create(String url, String user, String password) {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(url);
        ds.setUser(user);
        ds.setPassword(password);
        return new MyJdbcConnectionPool(ds);
    }

    public void setMaxConnections(int max) {
        this.maxConnections = max;
    }

    public int getActiveConnections() {
        return activeConnections.get();
    }

    /**
     * 关闭所有空闲连接，借出的连接归还后仍可回收
     */
    public void closeIdleConnections() {
        PooledConnection pc;
        while ((pc = recycledConnections.poll()) != null) {
            closeConnection(pc);
        }
    }

    /**
     * 关闭空闲连接，此后不再发放连接，借出的连接归还时直接关闭
     */
    public void dispose() {
        isDisposed.set(true);
        closeIdleConnections();
    }

    @Override
    public Connection getConnection() throws SQLException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeout);
        do {
            if (activeConnections.incrementAndGet() <= maxConnections) {
                try {
                    return getConnectionNow();
                } catch (Throwable t) {
                    activeConnections.decrementAndGet();
                    throw t;
                }
            }
            activeConnections.decrementAndGet();
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SQLException("Interrupted while waiting for a connection", e);
                }
            }
        } while (System.nanoTime() - deadline <= 0);
        throw new SQLException("Login timeout", "08001", 8001);
    }

    private Connection getConnectionNow() throws SQLException {
        if (isDisposed.get()) {
            throw new IllegalStateException("Connection pool has been disposed.");
        }
        PooledConnection pc = recycledConnections.poll();
        if (pc == null) {
            pc = dataSource.getPooledConnection();
        }
        Connection conn = pc.getConnection();
        pc.addConnectionEventListener(this);
        return conn;
    }

    @Override
    public void connectionClosed(ConnectionEvent event) {
        PooledConnection pc = (PooledConnection) event.getSource();
        pc.removeConnectionEventListener(this);
        activeConnections.decrementAndGet();
        if (!isDisposed.get() && recycledConnections.size() < maxConnections) {
            recycledConnections.add(pc);
        } else {
            closeConnection(pc);
        }
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void connectionErrorOccurred(ConnectionEvent event) {
        // 出错的连接不归还，关闭时仍会触发 connectionClosed
    }

    private void closeConnection(PooledConnection pc) {
        try {
            pc.close();
        } catch (SQLException e) {
            // ignore: the connection is dropped either way
        }
    }

    @Override
    public Connection getConnection(String username, String password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        // no log writer
    }

    @Override
    public void setLoginTimeout(int seconds) {
        this.timeout = seconds == 0 ? 30 : seconds;
    }

    @Override
    public int getLoginTimeout() {
        return timeout;
    }

    @Override
    public Logger getParentLogger() {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (isWrapperFor(iface)) {
            return (T) this;
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface != null && iface.isAssignableFrom(getClass());
    }
}
