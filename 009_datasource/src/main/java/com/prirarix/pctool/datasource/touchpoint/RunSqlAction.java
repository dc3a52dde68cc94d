/*
 * Applies a plug-in jar's versioned SQL scripts to the shared data source during p2 provisioning,
 * and reverses them when the install is rolled back. The execute method reads the module id, jar
 * location and jar version from the action parameters, makes sure the db_version table exists, and
 * reads the version last stored for the module. It then lists the jar's sql/do entries, keeps the
 * versions above the stored version and not above the jar version, and runs them in ascending
 * order in one transaction. The undo method relies on state that execute left in the instance
 * fields, and runs the matching sql/undo scripts in reverse order.
 */
package com.prirarix.pctool.datasource.touchpoint;

import com.google.common.io.ByteStreams;
import com.prirarix.pctool.datasource.DataSourceServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.metadata.OSGiVersion;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.h2.tools.RunScript;
import org.h2.util.IOUtils;
import org.h2.util.ScriptReader;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunSqlAction extends ProvisioningAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProvisioningAction.class);
    private static final String BUNDLE_ID = "com.prirarix.pctool.datasource";

    /**
     * Versions whose do script execute has started, in the order tried; undo reads this list, so
     * undo only has work if execute ran on this same instance.
     */
    List<Version> undoVersionList = new ArrayList<>();
    /**
     * Set by execute and reused by undo only for logging.
     */
    String moduleId;
    /**
     * Set by execute and reused by undo to find the undo scripts, so undo reads from the same
     * archive.
     */
    File jarFile;

    /**
     * 执行安装操作
     * @param parameters
     * @return
     */
    @Override
    public IStatus execute(Map<String, Object> parameters) {

        // 获取moduleId(唯一标识一个插件)
        moduleId = (String) parameters.get("moduleId");

        // A missing module id stops the action before any database or archive access, since every
        // later lookup is keyed by it.
        if (moduleId == null) {
            LOGGER.error("moduleId为空");
            return new Status(IStatus.ERROR, BUNDLE_ID, IStatus.OK, "moduleId为空", null);
        }

        // 获取jar文件
        jarFile = getJarFile(parameters);

        // 获取jar包的版本号
        Version jarVersion = getJarVersion(parameters);

        // 获取数据源
        DataSource dataSource = DataSourceServiceFactory.getDataSource();

        // 判断 db_version 表是否存在
        boolean isDbVersionTableExist = false;
        // Each preparation step below ends execute with an ERROR status on failure, so no script
        // runs unless the table check, the table creation, the version lookup and the entry
        // listing all succeed.
        try {
            isDbVersionTableExist = isDbVersionTableExist(dataSource);
        } catch (SQLException exp) {
            return new Status(IStatus.ERROR, BUNDLE_ID, IStatus.OK, "判定db_version表是否存在", null);
        }

        // 不存在则创建一个
        if (!isDbVersionTableExist) {
            try {
                createDbVersionTable(dataSource);
            } catch (SQLException exp) {
                return new Status(IStatus.ERROR, BUNDLE_ID, IStatus.OK, "db_version表创建失败", null);
            }
        }

        // 从表中获取dbVersion
        Version dbVersion = null;
        try {
            dbVersion = getDbVerionFromTable(dataSource, moduleId);
        } catch (SQLException exp) {
            return new Status(IStatus.ERROR, BUNDLE_ID, IStatus.OK, "无法从db_version表中获取版本信息", null);
        }

        // 获取PC插件包目录结构中sql文件的entryName
        List<String> entryList;
        try {
            entryList = getSqlEntryName(jarFile);
        } catch (IOException exp) {
            return new Status(IStatus.ERROR, BUNDLE_ID, IStatus.OK, "获取sql文件条目失败", null);
        }

        // 过滤出jar中版本号比db中的大的条目
        List<Version> versionList = filterVersions(entryList, dbVersion, jarVersion);
        // An empty list is a success, not an error: the database is already at or above every
        // script the jar ships.
        if (versionList.size() == 0) {
            LOGGER.info("没有需要要执行的脚本");
            return Status.OK_STATUS;
        }

        // 执行脚本
        try {
            // On failure the whole batch has already been rolled back inside excuteDoSql, but
            // undoVersionList still holds the versions tried, so a later undo runs their undo
            // scripts too.
            excuteDoSql(dataSource, jarFile, versionList);

        } catch (SQLException exp) {
            return new Status(IStatus.ERROR, BUNDLE_ID, IStatus.OK, "执行sql脚本失败", null);
        }

        // 返回已成功状态
        return Status.OK_STATUS;
    }

    /**
     * 执行回滚操作
     * @param parameters
     * @return
     */
    @Override
    public IStatus undo(Map<String, Object> parameters) {
        // 反转版本列表
        Collections.reverse(undoVersionList);
        // Collections.reverse changes the field in place, so the newest version is undone first,
        // mirroring the ascending order used by execute.
        LOGGER.warn("尝试undo, moduleId:{}, 版本列表：{}", moduleId, undoVersionList);
        // 获取数据源
        DataSource dataSource = DataSourceServiceFactory.getDataSource();
        // Errors in single undo scripts are only logged, so undo reports OK even when some scripts
        // fail or are missing.
        excuteUndoSql(dataSource, jarFile, undoVersionList);
        return Status.OK_STATUS;
    }


    /**
     * 执行do脚本
     * @param dataSource
     * @param jarFile
     * @param versionList
     * @throws SQLException
     */
    private void excuteDoSql(DataSource dataSource, File jarFile, List<Version> versionList) throws SQLException {

        LOGGER.info("尝试执行sql脚本...");

        // All do scripts share this one connection, so a failure in any script rolls back every
        // earlier script in the batch.
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            // 设置非自动提交，以保证在出错时回滚
            conn.setAutoCommit(false);

            // 在一个事务内部执行
            long beginTime = System.currentTimeMillis();

            // versionList arrives sorted ascending from filterVersions, so scripts run oldest
            // first; for example 1.1.0 runs before 1.2.0.
            for (Version version: versionList) {

                // 添加到列表中, 为下一步的回滚准备
                undoVersionList.add(version);

                // For version 1.2.0 the entry read is sql/do/1.2.0.sql, which matches the names
                // collected by getSqlEntryName.
                String targetEntryName = new StringBuilder("sql/do/")
                        .append(version.toString()).append(".sql").toString();

                // Each call rescans the archive from the start, so a batch of N versions opens and
                // reads the jar N times.
                String sql = extractSqlFile(jarFile, targetEntryName);
                String sqlFileName = new StringBuilder(jarFile.getName())
                        .append("/do/")
                        .append(version.toString())
                        .append(".sql")
                        .toString();

                LOGGER.info(" (子任务):执行sql脚本: {}", sqlFileName);
                // 执行sql文件
                RunScript.execute(conn, new StringReader(sql));
            }

            // Timed from just before the first script to after the last one, so the logged
            // duration leaves out getting the connection and the commit.
            long elapseTime = System.currentTimeMillis() - beginTime;
            LOGGER.info("执行sql脚本总耗时:{} ms", elapseTime);

            // Committing only after the loop makes the batch all-or-nothing.
            conn.commit();
            LOGGER.info("执行sql脚本成功");
        } catch (Exception exp) {
            // Catching Exception also covers I/O failures while reading an entry, so those trigger
            // the rollback as well, and all are rethrown as SQLException for execute.
            LOGGER.error("执行sql脚本失败! #############################################", exp);
            DbUtils.rollback(conn);
            throw new SQLException("执行脚本失败", exp);
        } finally {
            // 关闭
            if (conn != null) {
                try {
                    // Auto-commit is switched back on before closing, so the connection goes back
                    // with its default mode; a failure here is ignored so the close still runs.
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    // just eat!
                }
            }

            DbUtils.closeQuietly(conn);
        }
    }

    /**
     * 执行undo脚本
     * @param dataSource
     * @param jarFile
     * @param undoVersionList
     */
    private void excuteUndoSql(DataSource dataSource, File jarFile, List<Version> undoVersionList) {

        // 保证反着undo
        for (Version undoVersion: undoVersionList) {
            // Undo scripts mirror the do layout: version 1.2.0 maps to sql/undo/1.2.0.sql.
            String targetEntryName = new StringBuilder("sql/undo/")
                    .append(undoVersion.toString()).append(".sql").toString();

            String sql = null;
            try {
                sql = extractSqlFile(jarFile, targetEntryName);
            } catch (IOException exp) {
                LOGGER.error(new StringBuilder("提取sql文件失败, 条目名为：")
                                .append(targetEntryName).toString(), exp);
                continue;
            }
            // A null result means the jar has no undo entry for this version; skipping it lets the
            // remaining versions still be undone.
            if (sql == null) {
                LOGGER.warn("jar中没有undo脚本条目：{}", targetEntryName);
                continue;
            }

            String sqlFileName = new StringBuilder(jarFile.getName())
                    .append("/undo/")
                    .append(undoVersion.toString())
                    .append(".sql")
                    .toString();

            try {
                LOGGER.info(" (子任务)尝试执行 undo 脚本: {}", sqlFileName);

                // Each undo script gets its own connection in auto-commit mode, so the undo
                // scripts that succeed stay committed even if later ones fail.
                executeAndContiunueOnError(dataSource, new StringReader(sql));

                LOGGER.info(" (子任务)执行 undo 脚本: {} 成功", sqlFileName);
            } catch (SQLException exp) {
                LOGGER.error(" (子任务)执行 undo 脚本: {} 失败", sqlFileName);
            }
        }
    }

    /**
     * 执行undo脚本中的每一小段脚本
     * @param dataSource
     * @param reader
     * @throws SQLException
     */
    private void executeAndContiunueOnError(DataSource dataSource, Reader reader) throws SQLException {

        Connection conn = null;
        Statement stmt = null;
        ScriptReader scriptReader = null;
        try {
            conn = dataSource.getConnection();
            // Auto-commit makes each statement commit on its own, so one failing statement does
            // not undo the ones before it.
            conn.setAutoCommit(true);
            stmt = conn.createStatement();
            // The reader splits the script into single statements, so one bad statement can be
            // skipped instead of aborting the whole file.
            scriptReader = new ScriptReader(reader);

            while (true) {
                String sql = scriptReader.readStatement();
                // readStatement returns null at the end of the input, which ends the loop.
                if (sql == null) {
                    break;
                }
                // Blank fragments between separators are skipped rather than sent to the database.
                if (sql.trim().length() == 0) {
                    continue;
                }

                // catch住异常，保证能执行完所有的undo
                try {
                    stmt.execute(sql);
                } catch (Exception exp) {
                    LOGGER.warn("执行sql文件内的小段脚本出错", exp);
                }
            }

        } catch (Exception exp) {
            // Only failures outside the per-statement loop reach here, such as getting the
            // connection or creating the statement; excuteUndoSql logs them and moves on.
            throw new SQLException("无法执行undo sql脚本 ", exp);
        } finally {
            IOUtils.closeSilently(scriptReader);
            DbUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(conn);
        }
    }

    /**
     * 获取jar包文件
     * @param parameters
     * @return jar包文件
     */
    private File getJarFile(Map<String, Object> parameters) {
        // 获取PC插件jar包的路径
        String artifactLocation = (String) parameters.get("artifact.location");
        LOGGER.debug("artifactLocation:{}", artifactLocation);
        // The location parameter is cast to String and used as a file path, so the archive must be
        // a local file that FileInputStream can open.
        return new File(artifactLocation);
    }

    /**
     * 获取jar包中版本信息
     * @param parameters
     * @return 版本号
     */
    private Version getJarVersion(Map<String, Object> parameters) {
        // The artifact key's version is cast to OSGiVersion; only major, minor and micro are kept,
        // so a qualifier on the jar version plays no part in the upper bound.
        IArtifactKey artifactKey = (IArtifactKey) parameters.get("artifact");
        LOGGER.debug("artifactKey:{}", artifactKey);
        OSGiVersion osgiVersion = (OSGiVersion) artifactKey.getVersion();
        return new Version(osgiVersion.getMajor(),
                osgiVersion.getMinor(), osgiVersion.getMicro());
    }


    /**
     * 从db_version表中获取版本信息
     * select version_id from db_version where module_id = 'pc.sample';
     * @param dataSource
     * @return dbverion
     */
    private Version getDbVerionFromTable(DataSource dataSource, String moduleId) throws SQLException {
        Version dbVersion = null;

        LOGGER.info("尝试从db_version表中获取版本信息：moduleId = {}, dbVersion = {}", moduleId, dbVersion);

        try (Connection conn = dataSource.getConnection()) {
            // module_id is the table's primary key, so at most one row matches and the scalar
            // handler reads its version_id.
            String sql = "select version_id from db_version where module_id = ?;";
            QueryRunner queryRunner = new QueryRunner();
            ScalarHandler<String> handler = new ScalarHandler<>();
            Object[] params = {moduleId};
            String versionStr = queryRunner.query(conn, sql, handler, params);

            // A module with no row gets the empty version 0.0.0, so every do script up to the jar
            // version is treated as new.
            if (versionStr == null) {
                dbVersion = Version.emptyVersion;
            } else {
                dbVersion = Version.parseVersion(versionStr);
            }

            LOGGER.info("从db_version表中获到的版本信息：moduleId = {}, dbVersion = {}", moduleId, dbVersion);

        } catch (SQLException exp) {
            LOGGER.error("从db_version表中获取版本信息失败", exp);
            throw new SQLException("从db_version表中获取版本信息失败", exp);
        }
        return dbVersion;
    }

    /**
     * 过滤得到版本号比db_version表中高的版本文件
     * @param entryList
     * @param dbVersion
     * @param jarVersion
     * @return
     */
    private List<Version> filterVersions(List<String> entryList, Version dbVersion, Version jarVersion) {
        // 保留版本比dbVersion版本高的版本信息
        List<Version> versionList = new ArrayList<>();
        for (String entryName: entryList) {
            // For sql/do/1.1.0.sql the remaining text is 1.1.0; replaceAll takes a regular
            // expression, so its pattern dot matches any single character. Names must parse as
            // OSGi versions, since parseVersion throws IllegalArgumentException otherwise.
            String versionPart = entryName.replace(
                    "sql/do/", "").replaceAll(".sql", "");
            Version fileVersion = Version.parseVersion(versionPart);
            // The interval is open below and closed above: with dbVersion 1.0.0 and jarVersion
            // 1.2.0, entries 1.0.0, 1.1.0, 1.2.0 and 1.3.0 yield 1.1.0 and 1.2.0.
            if (fileVersion.compareTo(dbVersion) > 0 &&
                    fileVersion.compareTo(jarVersion) <= 0) {
                versionList.add(fileVersion);
            }
        }

        // Archive order is not version order, so sorting by Version comparison gives the ascending
        // run order that excuteDoSql and the reversed undo both rely on.
        Collections.sort(versionList);

        LOGGER.info("dbVersion:{}, jarVersion:{}, 过滤后的sql版本列表：{}",
                dbVersion, jarVersion, versionList);

        return versionList;
    }


    /**
     * 从目录中获取目标sql文件的条目列表
     * @param jarFile
     * @return entry名称列表
     */
    private List<String> getSqlEntryName(File jarFile) throws IOException {
        List<String> resultList = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(jarFile)) {
            try (ZipArchiveInputStream zais = new ZipArchiveInputStream(fis)){

                ArchiveEntry archiveEntry = null;
                // 迭代目录结构，收集sql文件条目
                while ((archiveEntry = zais.getNextEntry()) != null) {
                    String entryName = archiveEntry.getName();
                    // Both checks are needed: the prefix limits results to do scripts, and the
                    // suffix drops the directory entry and other files under sql/do/.
                    if (entryName.endsWith(".sql") && entryName.startsWith("sql/do/")) {
                        resultList.add(entryName);
                    }
                }

                LOGGER.info("jar中的sql文件条目列表：{}", resultList);

            }
        } catch (Exception exp) {
            LOGGER.error("获取sql文件条目失败", exp);
            // Any failure while opening or scanning the archive becomes an IOException, which
            // execute turns into an ERROR status.
            throw new IOException("获取sql文件条目失败", exp);
        }

        return resultList;
    }

    /**
     * 提取目标sql文件
     * @param jarFile
     * @param targetEntryName
     * @return sql文件字符串
     * @throws IOException
     */
    private String extractSqlFile(File jarFile, String targetEntryName) throws IOException {

        String result = null;
        try (FileInputStream fis = new FileInputStream(jarFile)) {
            try (ZipArchiveInputStream zais = new ZipArchiveInputStream(fis)){

                ArchiveEntry archiveEntry = null;
                // 迭代目录结构，提取目的地文件
                while ((archiveEntry = zais.getNextEntry()) != null) {
                    String entryFileName = archiveEntry.getName();
                    if (targetEntryName.equals(entryFileName)) {
                        // The archive stream reads only up to the end of the current entry, so
                        // this reads just the matched file's bytes, decoded as UTF-8.
                        byte [] bytes = ByteStreams.toByteArray(zais);
                        result = new String(bytes, StandardCharsets.UTF_8);
                        break;
                    }
                }

            }
        } catch (Exception exp) {
            throw new IOException("提取sql文件失败", exp);
        }

        // Returns null when the entry is absent; the undo loop skips a version with no undo file.
        return result;
    }


    /**
     * 创建 db_version 表
     * @param dataSource
     */
    private void createDbVersionTable(DataSource dataSource) throws SQLException {
        LOGGER.info("db_version表不存在，尝试创建...");

        try (Connection conn = dataSource.getConnection()) {
            // module_id is the primary key, so the table holds one version row per module; the
            // backtick quoting and ENGINE clause follow MySQL syntax.
            String sql = "CREATE TABLE `db_version` (\n" +
                    "  `module_id` varchar(50) NOT NULL,\n" +
                    "  `version_id` varchar(50) DEFAULT '',\n" +
                    "  `modified_date` datetime DEFAULT current_timestamp,\n" +
                    "  PRIMARY KEY (`module_id`)\n" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8;\n";

            QueryRunner queryRunner = new QueryRunner();
            queryRunner.update(conn, sql);

            LOGGER.info("db_version表创建成功..");
        } catch (SQLException exp) {
            LOGGER.error("db_version表创建失败", exp);
            throw new SQLException("db_version表创建失败", exp);
        }
    }

    /**
     * 查询 db_version 表是否存在
     * @param dataSource
     * @return 是否表存在
     */
    private boolean isDbVersionTableExist(DataSource dataSource) throws SQLException {

        try (Connection conn = dataSource.getConnection()) {
            // The result counts as existing when the query returns any row at all, whatever its
            // value.
            String sql = "select table_name from information_schema.TABLES " +
                    "where table_name ='db_version';";

            QueryRunner queryRunner = new QueryRunner();
            ScalarHandler<Object> handler = new ScalarHandler<>();
            Object result = queryRunner.query(conn, sql, handler);

            if (result != null) {
                return true;
            }
        } catch (SQLException exp) {
            throw new SQLException("查询db_version是否存在失败", exp);
        }
        return false;
    }

}
