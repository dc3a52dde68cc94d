/*
 * Brings the database schema up to date at startup by running the versioned SQL scripts bundled
 * under /sql/do. initDb gets an SQLManager from the OSGi service registry, or from
 * SQLManagerServiceFactory if the registry returns null. It makes sure the db_version table exists
 * and reads the stored version for module "app". It then runs, in ascending order and in one
 * transaction, every script whose file-name version is greater than the stored one. Failing to
 * create the table, read the version or locate the script folder ends the process with exit code
 * 1, while a failed script run is only logged.
 */
package com.prirarix.pctool.dbsqls.service;

import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.datasource.beetl.config.SQLManagerServiceFactory;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.beetl.sql.core.DefaultConnectionSource;
import org.beetl.sql.core.SQLManager;
import org.eclipse.core.runtime.FileLocator;
import org.h2.tools.RunScript;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitDBService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InitDBService.class);

    /**
     * initDb sets this to null after the scripts run successfully, so later reads of the field see
     * null; every earlier return leaves it set.
     */
    public static InitDBService INIT_DB_SERVICE = new InitDBService();

    public void initDb() {
        //初始数据更新操作
        BundleContext context = FrameworkUtil.getBundle(E4Application.class).getBundleContext();
        ServiceReference<SQLManager> serviceReference = context.getServiceReference(SQLManager.class);
        ServiceObjects<SQLManager> serviceObjects = context.getServiceObjects(serviceReference);
        SQLManager sqlManager = serviceObjects.getService();
        // A null service falls back to the factory-built data source; everything after this uses
        // whichever manager was obtained.
        if (null == sqlManager) {
            LOGGER.info("The data source is empty. Reload the data source.");
            sqlManager = SQLManagerServiceFactory.getDataSource();
        }
        /* 获取 数据库中的版本号 */
        boolean isDbVersionTableExist = false;
        try {
            // Any exception here counts as "table missing"; the create below uses "if not exists",
            // so a false negative does no harm.
            isDbVersionTableExist = isDbVersionTableExist(sqlManager);
        } catch (Exception ignored) {

        }
        LOGGER.info("table [db_version] is exist :{}", isDbVersionTableExist);
        if (!isDbVersionTableExist) {
            //说明是因为没有组件数据表
            try {
                createDbVersionTable(sqlManager);
            } catch (SQLException exp) {
                LOGGER.error("can not create table ", exp);
                System.exit(1);
            }
        }
        Version dbVersion = null;
        try {
            // An empty table yields Version.emptyVersion (0.0.0), so on a fresh database every
            // bundled script counts as newer.
            dbVersion = getDbVersionFromTable(sqlManager, "app");
        } catch (Exception exp) {
            //获取数据版本失败，退出程序;
            LOGGER.error("Unable to get version information from [db_version] table", exp);
            System.exit(1);
        }

        /* 获取组件包下的sql文件夹下的所有的文件 */
        File doDir = null;
        try {
            // FileLocator.toFileURL turns the bundle-relative /sql URL into a file-system URL so
            // java.io.File can list it; a missing /sql resource makes requireNonNull throw, which
            // ends in exit(1).
            doDir = new File(
                    (FileLocator.toFileURL(
                            Objects.requireNonNull(getClass().getResource("/sql"))
                                    .toURI().toURL())).getFile(), "do");
        } catch (Exception e) {
            LOGGER.error("Failed to get sql file entry", e);
            System.exit(1);
        }
        List<Version> allSqlVersionList = getSqlEntryName(doDir);
        if (allSqlVersionList.isEmpty()) {
            LOGGER.info("No sql script found, check completed");
            return;
        }

        //下面主要是更新 sql文件夹的脚本到数据库里
        Version sqlVersionLast = allSqlVersionList.get(allSqlVersionList.size() - 1);
        LOGGER.info("The current db_version version:{}", dbVersion);
        LOGGER.info("latest sql version:{}", sqlVersionLast);
        // 2.判断逻辑，比对
        if (dbVersion.compareTo(sqlVersionLast) >= 0) {
            // 版本无需更新直接跳过
            LOGGER.info("The sql version of db is greater than or equal to the latest sql file, no need to update, check completed");
            return;
        }

        //过滤可以执行的脚本
        List<Version> versionList = filterVersions(dbVersion, allSqlVersionList);
        if (CollectionUtils.isEmpty(versionList)) {
            LOGGER.info("No scripts need to be executed");
            return;
        }
        try {
            executeDoSql(doDir, sqlManager, versionList);
        } catch (SQLException exp) {
            // Unlike the earlier failures, this one neither exits nor resets INIT_DB_SERVICE.
            LOGGER.info("Failed to execute sql script", exp);
            return;
        }

        //程序结束后，复位
        LOGGER.info("========================= runSql execute end. ========================");
        INIT_DB_SERVICE = null;
    }

    private List<Version> filterVersions(Version dbVersion, List<Version> allSqlVersionList) {
        List<Version> versionList = new ArrayList<>();
        for (Version fileVersion : allSqlVersionList) {
            if (fileVersion.compareTo(dbVersion) > 0) {
                versionList.add(fileVersion);
            }
        }
        // Keeps ascending order so older scripts always run before the ones that depend on them.
        Collections.sort(versionList);
        LOGGER.info("List of sql versions that need to be executed：{}", versionList);
        return versionList;
    }

    private void executeDoSql(File doDir, SQLManager sqlManager, List<Version> versionList) throws SQLException {
        LOGGER.info("Try to execute the sql script...");
        // The connection is not a resource of this try: commit and rollback close it, so the
        // rollback below still finds it open.
        try {
            // Scripts go through H2 RunScript on this thread-bound master connection, so they take
            // part in the transaction that DSTransactionManager starts and ends.
            Connection master = DSTransactionManager.getCurrentThreadConnection(((DefaultConnectionSource) sqlManager.getDs()).getMasterSource());
            DSTransactionManager.start();
            long beginTime = System.currentTimeMillis();
            for (Version version : versionList) {
                // The name is rebuilt from Version.toString, which always prints at least three
                // parts, so a file named 1.2.sql is read back as 1.2.0.sql; script names must
                // therefore be in full major.minor.micro form to be found.
                String targetEntryName = version + ".sql";
                LOGGER.info("Execute sql script: {}", targetEntryName);
                String sql = FileUtils.readFileToString(new File(doDir, targetEntryName), StandardCharsets.UTF_8.name());
                RunScript.execute(master, new StringReader(sql));
            }
            long elapseTime = System.currentTimeMillis() - beginTime;
            LOGGER.info("Total time spent executing SQL scripts :{}ms", elapseTime);
            DSTransactionManager.commit();
            LOGGER.info("Execute the sql script successfully");
        } catch (Exception exp) {
            // Any failure, including a missing file or an I/O error, undoes all scripts run so far
            // in this call and is rethrown as SQLException.
            DSTransactionManager.rollback();
            throw new SQLException("Failed to execute script", exp);
        }
    }

    /**
     * 获取当前的jar包
     */
    public static File getJarFile() {
        // Returns the path of the code-source location this class was loaded from; initDb does not
        // use it.
        return new File(InitDBService.class.getProtectionDomain().getCodeSource().getLocation().getFile());
    }

    /**
     * 获取Sql文件夹名称列表
     *
     * @param doDir 文件夹
     * @return sql名称s
     */
    private List<Version> getSqlEntryName(File doDir) {
        List<Version> resultList = new ArrayList<>();
        try {
            // listFiles returns null when doDir is not a readable directory; requireNonNull then
            // throws, and the catch below leaves the list empty.
            for (File sqlFile : Objects.requireNonNull(doDir.listFiles())) {
                // A file whose name does not parse as a Version is logged and skipped.
                try {
                    // replace removes every ".sql" in the name, e.g. "1.2.3.sql" becomes "1.2.3";
                    // names such as "readme.txt" fail to parse and are skipped.
                    resultList.add(Version.parseVersion(sqlFile.getName().replace(".sql", "")));
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Skip sql file with invalid version name: {}", sqlFile.getName(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to obtain sql file", e);
        }
        // Callers depend on this ascending numeric order to pick the latest version.
        resultList.sort(Version::compareTo);
        return resultList;
    }

    /**
     * 获取当前数据库中的版本号
     *
     * @param sqlManager sql管理器
     * @param moduleId   模块id
     * @return {@link Version}
     */
    private Version getDbVersionFromTable(SQLManager sqlManager, String moduleId) throws SQLException {
        LOGGER.info("Query the db_version table");
        try {
            // #moduleId# is a BeetlSQL placeholder bound from the paras map by name.
            String sql = "select version_id from db_version where module_id = #moduleId#;";
            Map<String, String> paras = new HashMap<>();
            paras.put("moduleId", moduleId);
            List<String> versionIds = sqlManager.execute(sql, String.class, paras);
            Version dbVersion;
            if (CollectionUtils.isNotEmpty(versionIds)) {
                for (String versionId : versionIds) {
                    LOGGER.info("===============query result:{}=================", versionId);
                }
                // Only the first row is used; module_id is the primary key of the table created
                // below, so at most one row matches.
                dbVersion = Version.parseVersion(versionIds.get(0));
            } else {
                dbVersion = Version.emptyVersion;
            }
            LOGGER.info("Version information obtained from the db_version table：moduleId = {}, dbVersion = {}", moduleId, dbVersion);
            return dbVersion;
        } catch (RuntimeException exp) {
            LOGGER.error("Failed to get version information from db_version table" + exp);
            throw new SQLException("Failed to get version information from db_version table", exp);
        }
    }

    private static void createDbVersionTable(SQLManager sqlManager) throws SQLException {
        LOGGER.info("db_version no exist，try to create...");
        try {
            // One row per module, keyed by module_id; version_id holds the Version string that
            // getDbVersionFromTable parses.
            String sql = "create table if not exists  `db_version` (\n" +
                    "  `module_id` varchar(50) NOT NULL,\n" +
                    "  `version_id` varchar(50) DEFAULT '',\n" +
                    "  `is_visible` boolean(1) DEFAULT true,\n" +
                    "  `feature_id` varchar(100) DEFAULT '',\n" +
                    "  `modified_date` datetime DEFAULT current_timestamp,\n" +
                    "  PRIMARY KEY (`module_id`)\n" +
                    ");";
            sqlManager.executeUpdate(sql, null);
            LOGGER.info("db_version table create success..");
        } catch (RuntimeException exp) {
            throw new SQLException("db_version table create error", exp);
        }
    }

    private boolean isDbVersionTableExist(SQLManager sqlManager) {
        //随便查询一下表是否存在，存在即可
        String sql = "select 1 from db_version";
        try {
            // Any failure, including a connection error, is reported as a missing table, which
            // leads initDb to attempt the create.
            sqlManager.execute(sql, Object.class, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
