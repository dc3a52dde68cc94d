/*
 * Builds one shared BeetlSQL SQLManager over an H2 database, and later shuts that database down
 * and backs up its file. config reads /database.properties, decrypts the user name and password
 * with RsaUtils, creates a size-limited connection pool and wraps it in MyConnectionSource. It
 * keeps the url, credentials, pool and source on one static instance. backupDatabase uses that
 * instance: it blocks new connections, drains and disposes the pool, checks that the database can
 * be reopened, then zips the file into a dated archive. backupDatabase returns at once unless
 * config has finished, so config must run first.
 */
package com.prirarix.pctool.datasource.beetl.config;

import com.prirarix.pctool.datasource.i18n.DataSourceNLSMessage;
import com.prirarix.pctool.datasource.util.RsaUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.beetl.sql.core.ClasspathLoader;
import org.beetl.sql.core.Interceptor;
import org.beetl.sql.core.SQLManager;
import org.beetl.sql.core.UnderlinedNameConversion;
import org.beetl.sql.core.db.H2Style;
import org.beetl.sql.core.kit.BeanKit;
import org.beetl.sql.core.query.LambdaQuery;
import org.beetl.sql.ext.DebugInterceptor;
import org.beetl.sql.ext.SnowflakeIDAutoGen;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BeetlSQL管理器配置类
 *
 */
public class BeetlSQLConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(BeetlSQLConfig.class);

    /** 数据源配置单例 */
    private static BeetlSQLConfig config;
    private SQLManager sqlManager;
    /**
     * The url and the decrypted credentials are kept so that backupDatabase can open a fresh pool
     * after the main one is disposed.
     */
    private String url;
    private String password;
    private String username;
    private MyConnectionSource source;
    private MyJdbcConnectionPool pool;

    /** 私有
     * 构造器
     */
    private BeetlSQLConfig() {

    }

    /**
     * BeetlSQL管理器配置，生成数据源
     *
     * @return 数据源
     */
    public static synchronized SQLManager config() {
        // The class lock is held for the whole setup, so a second caller waits and then reuses
        // the manager built by the first.
        synchronized (BeetlSQLConfig.class) {
            if (config != null && config.sqlManager != null) {
                return config.sqlManager;
            } else {
                // The new instance starts with sqlManager null, so backupDatabase ignores it until
                // the end of this method assigns the manager.
                config = new BeetlSQLConfig();
            }
        }

        BeanKit.queryLambdasSupport = true;
        long startTime = System.currentTimeMillis();
        boolean showSql = false;
        Properties properties = new Properties();
        try (InputStream in = BeetlSQLConfig.class.getResourceAsStream("/database.properties")) {
            properties.load(in);
            // The ${workspace} placeholder becomes the process working directory; a missing url
            // property throws here and ends in the exit below.
            String url = properties.getProperty("rssp.database.h2.url")
                    .replace("${workspace}", System.getProperty("user.dir"));
            // Only the "dev" profile (any case) adds H2's AUTO_SERVER mode: "jdbc:h2:x" becomes
            // "jdbc:h2:x;AUTO_SERVER=TRUE;", and "jdbc:h2:x;" gets no doubled semicolon.
            boolean isDev = System.getProperty("pctool.profiles.active", "prod").equalsIgnoreCase("dev");
            if (isDev) {
                url = url.endsWith(";") ? url + "AUTO_SERVER=TRUE;" : url + ";AUTO_SERVER=TRUE;";
            }
            String username = properties.getProperty("rssp.database.h2.username.cipher");
            username = RsaUtils.decrypt(username);
            String password = properties.getProperty("rssp.database.h2.password.cipher");
            password = RsaUtils.decrypt(password);
            String maxActive = properties.getProperty("rssp.database.h2.maxActive");
            // -Ddebug=true forces SQL display regardless of the showSql property.
            boolean isDebug = System.getProperty("debug", "false").equalsIgnoreCase("true");
            if (isDebug) {
                showSql = true;
            } else {
                showSql = Boolean.parseBoolean(properties.getProperty("rssp.database.beetlsql.showSql"));
            }

            MyJdbcConnectionPool pool = MyJdbcConnectionPool.create(url, username, password);
            // A missing or non-numeric maxActive throws NumberFormatException, which also leads to
            // the exit below.
            pool.setMaxConnections(Integer.parseInt(maxActive));
            config.url = url;
            config.username = username;
            config.password = password;
            config.pool = pool;
            LOGGER.info(DataSourceNLSMessage.datasource_init_success, url);
        } catch (Exception exp) {
            LOGGER.error(DataSourceNLSMessage.datasource_init_failed, exp);
            // Any failure while loading settings or creating the pool ends the JVM with status 1,
            // so the code below only runs with a pool in place.
            System.exit(1);
        }

        LOGGER.info(DataSourceNLSMessage.datasource_init_time, System.currentTimeMillis() - startTime);

        // No slave data sources are given, so every statement goes through the one pool.
        MyConnectionSource source = new MyConnectionSource(config.pool, null);
        UnderlinedNameConversion nc = new UnderlinedNameConversion();
        // With showSql on, only BeetlSQL's own DebugInterceptor runs; otherwise the project
        // interceptors run, which print SQL only under pctool.sql-log.enable and log failures.
        SQLManager sqlManager = new SQLManager(new H2Style(), new ClasspathLoader("/sql"), source,
                nc, showSql ? new Interceptor[] {new DebugInterceptor()} :
                        new Interceptor[] {new BeetlSQLDebugInterceptor(), new BeetlSQLErrorInterceptor()}) {
            // beetlsql 2 writes andEq(column, null) as "column =" with no value: an equality with a null value (a
            // guest's user id, a setting not made yet) matches the rows saved with that null instead
            @Override
            public <T> LambdaQuery<T> lambdaQuery(Class<T> clazz) {
                return new LambdaQuery<T>(this, clazz) {
                    @Override
                    protected void appendSqlBase(String column, Object value, String opt, String link) {
                        // Only "=" with a null value is swapped to "IS NULL "; other operators and
                        // non-null values pass through unchanged.
                        super.appendSqlBase(column, value, value == null && "=".equals(opt) ? "IS NULL " : opt, link);
                    }
                };
            }
        };

        // 添加uuid自动生成
        sqlManager.addIdAutonGen("UUID", params -> UUID.randomUUID().toString().replace("-", ""));
        // 添加雪花id自动生成
        SnowflakeIDAutoGen snowflakeIDAutoGen = new SnowflakeIDAutoGen();
        sqlManager.addIdAutonGen("SnowflakeId", snowflakeIDAutoGen);
        // SnowflakeIdStr reuses the same generator as SnowflakeId, so both draw from one id
        // sequence, with the string form simply the decimal text of the number.
        sqlManager.addIdAutonGen("SnowflakeIdStr", params -> String.valueOf(snowflakeIDAutoGen.nextID(params)));
        config.source = source;
        // The manager is assigned last; its being non-null is what both the reuse check and
        // backupDatabase treat as setup complete.
        config.sqlManager = sqlManager;

        return sqlManager;
    }

    /**
     * 备份数据库
     */
    public static void backupDatabase() {
        synchronized (BeetlSQLConfig.class) {
            if (config == null || config.sqlManager == null) {
                return;
            }
        }
        LOGGER.info(DataSourceNLSMessage.datasource_close_process);

        // 禁用连接池创建新连接
        config.source.dispose();
        // 关闭所有空闲连接
        config.pool.closeIdleConnections();
        // 等待所有活动连接关闭
        long start = System.currentTimeMillis();
        // Polls every 10 ms until no connection is active, the thread is interrupted or 5000 ms
        // pass; after the timeout the pool is disposed with connections still open.
        while (!Thread.currentThread().isInterrupted() && config.pool.getActiveConnections() != 0) {
            if (System.currentTimeMillis() - start > 5000) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt during the wait returns before the pool is disposed and before any
                // backup.
                return;
            }
        }
        LOGGER.info(DataSourceNLSMessage.datasource_all_connections_closed, System.currentTimeMillis() - start);
        config.pool.dispose();
        // Backup is on by default; parseBoolean gives false for anything but "true" in any case,
        // so "yes" also disables it.
        boolean enableDbBackUp = Boolean.parseBoolean(System.getProperty("db.backup.enable", "true"));
        if (!enableDbBackUp) {
            return;
        }
        try {
            LOGGER.info(DataSourceNLSMessage.datasource_backup_start);
            try {
                System.gc();
                Thread.sleep(1000);
                System.gc();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            // A short-lived pool opens one connection as a check; if this fails, the exception
            // reaches the outer catch and no archive is written.
            MyJdbcConnectionPool pool = MyJdbcConnectionPool.create(config.url, config.username, config.password);
            try (Connection connection = pool.getConnection()) {
                LOGGER.info(DataSourceNLSMessage.datasource_test_result_normal);
            } finally {
                pool.dispose();
            }

            try {
                System.gc();
                Thread.sleep(1000);
                System.gc();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            // Both paths resolve against the working directory; pctool.mv.db here has to be the
            // file the configured url points at.
            Path baseDbDirPath = Paths.get("workspace", "public", "db").toAbsolutePath();
            Path baseBackUpDbDirPath = Paths.get("workspace", "public", "db__backup").toAbsolutePath();
            Files.createDirectories(baseBackUpDbDirPath);

            Path dbPath = Paths.get(baseDbDirPath.toString(), "pctool.mv.db");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // The yyyyMMdd name means a second backup on the same day replaces the first, which is
            // deleted just below.
            Path targetDbPath = Paths.get(baseBackUpDbDirPath.toString(), sdf.format(new Date()) + ".zip");
            Files.deleteIfExists(targetDbPath);
            // Entry names are encoded with the platform's file-name charset from getOSEncoding.
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(targetDbPath), getOSEncoding());
                 InputStream inputStream = new BufferedInputStream(Files.newInputStream(dbPath))) {
                ZipEntry entry  = new ZipEntry("pctool.mv.db");
                zipOutputStream.putNextEntry(entry);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = inputStream.read(buffer)) !=-1) {
                    zipOutputStream.write(buffer, 0, len);
                }
                zipOutputStream.closeEntry();
            }

            // 删除旧的备份
            File[] listFiles = baseBackUpDbDirPath.toFile().listFiles();
            // Every file in the backup folder counts, the new archive included; when there are
            // more than five, only the single oldest by modification time is removed per run.
            if (listFiles != null && listFiles.length > 5) {
                Arrays.sort(listFiles, Comparator.comparingLong(File::lastModified));
                // 删除最旧的文件
                Files.deleteIfExists(listFiles[0].toPath());
            }

            LOGGER.info(DataSourceNLSMessage.datasource_backup_success);
        } catch (Exception e) {
            // Backup errors are only logged, and the main pool stays disposed either way.
            LOGGER.error(DataSourceNLSMessage.datasource_backup_error, e);
        }
    }

    public static Charset getOSEncoding() {
        // sun.jnu.encoding is the JVM's charset for file names and paths.
        return Charset.forName(System.getProperty("sun.jnu.encoding"));
    }
}
