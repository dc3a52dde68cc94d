/*
 * Runs a module's versioned SQL scripts, packed in the installed artifact jar, as a p2
 * provisioning action. execute takes the module id, jar path and jar version from its parameters,
 * creates the db_version table when it is absent, and reads the module's recorded version. It then
 * runs, oldest first and in one transaction, every sql/do script whose version is above the
 * recorded one and at or below the jar version. Each version it attempts is appended to
 * undoVersionList. undo reverses that list and runs the matching sql/undo scripts one statement at
 * a time, logging failures. undo relies on moduleId, jarFile and undoVersionList as execute left
 * them.
 */
package com.prirarix.pctool.touchpoint.sql;

import com.google.common.io.ByteStreams;
import com.prirarix.pctool.datasource.beetl.config.SQLManagerServiceFactory;
import com.prirarix.pctool.touchpoint.i18n.TouchpointNLSMessage;
import com.prirarix.pctool.touchpoint.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.beetl.sql.core.DSTransactionManager;
import org.beetl.sql.core.DefaultConnectionSource;
import org.beetl.sql.core.SQLManager;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.metadata.OSGiVersion;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.h2.tools.RunScript;
import org.h2.util.ScriptReader;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class RunSqlTouchPoint extends ProvisioningAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(RunSqlTouchPoint.class);

    /**
     * Prefix that getSqlEntryName matches on and filterVersions strips, so both depend on
     * do-script entries sitting directly under this folder.
     */
    private static final String SQL_DIR = "sql/do/";

    /**
     * Resolved once from the bundle that loaded this class and used as the plugin id of every
     * error Status.
     */
    private static final String BUNDLE_ID = FrameworkUtil.getBundle(RunSqlTouchPoint.class).getSymbolicName();

    /**
     * Read from the message class at class initialization, so the message fields must already be
     * filled when this class is first used.
     */
    private static final String DB_VERSION_TABLE_ERROR = TouchpointNLSMessage.touchpoint_db_version_table_create_failed;

    private static final String GET_SQL_ERROR = TouchpointNLSMessage.touchpoint_get_sql_entry_failed;

    /**
     * Versions whose do-script execution was started, appended in ascending order and reversed in
     * place by undo; nothing clears it, so repeated execute calls on one instance keep appending.
     */
    List<Version> undoVersionList = new ArrayList<>();

    /**
     * undo ignores its own parameters and uses the moduleId and jarFile that execute stored here.
     */
    String moduleId;

    File jarFile;

    @Override
    public IStatus execute(final Map<String, Object> parameters) {

        moduleId = (String) parameters.get("moduleId");
        LogUtils.info("========================= runSql execute start. ========================");
        if (moduleId == null) {
            LogUtils.error(TouchpointNLSMessage.touchpoint_module_id_empty);
            return new Status(IStatus.ERROR, BUNDLE_ID, 0, TouchpointNLSMessage.touchpoint_module_id_empty, null);
        }

        jarFile = getJarFile(parameters);
        Version jarVersion = getJarVersion(parameters);
        SQLManager sqlManager = SQLManagerServiceFactory.getDataSource();
        boolean isDbVersionTableExist;
        try {
            isDbVersionTableExist = isDbVersionTableExist(sqlManager);
        } catch (RuntimeException exp) {
            return new Status(IStatus.ERROR, BUNDLE_ID, 0, TouchpointNLSMessage.touchpoint_check_table_exist_failed, exp);
        }
        // On a fresh database the table is created first so that the version lookup below has
        // something to query.
        if (!isDbVersionTableExist) {
            try {
                createDbVersionTable(sqlManager);
            } catch (SQLException exp) {
                return new Status(IStatus.ERROR, BUNDLE_ID, 0, DB_VERSION_TABLE_ERROR, exp);
            }
        }
        Version dbVersion = null;
        try {
            // A module with no row yields emptyVersion (0.0.0), so every do-script with a higher
            // version qualifies.
            dbVersion = getDbVersionFromTable(sqlManager, moduleId);
        } catch (SQLException exp) {
            return new Status(IStatus.ERROR, BUNDLE_ID, 0, TouchpointNLSMessage.touchpoint_get_db_version_failed, exp);
        }

        List<String> entryList ;
        try {
            entryList = getSqlEntryName(jarFile);
        } catch (IOException exp) {
            return new Status(IStatus.ERROR, BUNDLE_ID, 0, GET_SQL_ERROR, exp);
        }
        // Example: with a recorded version of 1.0.0, a jar version of 1.2.0 and entries 1.0.0,
        // 1.1.0, 1.2.0 and 1.3.0, only 1.1.0 and 1.2.0 are kept, in that order.
        List<Version> versionList = filterVersions(entryList, dbVersion, jarVersion);
        // Returning here means no transaction is opened and undoVersionList stays unchanged.
        if (versionList.isEmpty()) {
            LogUtils.info(TouchpointNLSMessage.touchpoint_no_scripts_to_execute);
            return Status.OK_STATUS;
        }
        try {
            executeDoSql(sqlManager, jarFile, versionList);
        } catch (SQLException exp) {
            return new Status(IStatus.ERROR, BUNDLE_ID, 0, TouchpointNLSMessage.touchpoint_execute_sql_failed, exp);
        }

        LogUtils.info("========================= runSql execute end. ========================");
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(final Map<String, Object> parameters) {

        LogUtils.info("========================= runSql undo start. ========================");

        // undo from the newest version down to the oldest.
        Collections.reverse(undoVersionList);
        LogUtils.warn(TouchpointNLSMessage.touchpoint_try_undo, moduleId, undoVersionList);

        // Undo statements go through sqlManager.executeUpdate one by one, not through the single
        // transaction that execute uses.
        SQLManager sqlManager = SQLManagerServiceFactory.getDataSource();
        excuteUndoSql(sqlManager, jarFile, undoVersionList);

        LogUtils.info("========================= runSql undo end. ========================");
        // Returns OK even when undo scripts are missing or fail, because those cases are only
        // logged.
        return Status.OK_STATUS;
    }

    /**
     * Success is signalled by returning normally; any failure arrives as a SQLException that wraps
     * the first error.
     */
    private Status executeDoSql(final SQLManager sqlManager, final File jarFile,
                                final List<Version> versionList) throws SQLException {

        LogUtils.info(TouchpointNLSMessage.touchpoint_try_execute_sql);
        // All do-scripts share one thread-bound connection and one transaction, so a failure in
        // any script rolls back every script in this run. The connection is not a resource of this
        // try: commit and rollback close it, so the rollback below still finds it open.
        try {
            Connection connection = DSTransactionManager
                    .getCurrentThreadConnection(((DefaultConnectionSource) sqlManager.getDs()).getMasterSource());
            DSTransactionManager.start();

            long beginTime = System.currentTimeMillis();
            for (Version version : versionList) {
                // save for undo
                undoVersionList.add(version);
                // Version.toString gives major.minor.micro, so entries must be named with all
                // three parts; sql/do/1.1.sql would be listed and parsed as 1.1.0, but then looked
                // up as sql/do/1.1.0.sql.
                String targetEntryName = SQL_DIR + version.toString() + ".sql";
                // A null result from a lookup that found nothing makes the StringReader throw,
                // which the outer catch turns into a rollback.
                String sql = extractSqlFile(jarFile, targetEntryName);
                String sqlFileName = jarFile.getName() + "/do/" + version + ".sql";
                LogUtils.info(TouchpointNLSMessage.touchpoint_execute_subtask, sqlFileName);
                try (Reader reader = new StringReader(sql)) {
                    // H2 runs the script's statements in order on the shared connection and throws
                    // at the first one that fails.
                    RunScript.execute(connection, reader);
                }
            }
            long elapseTime = System.currentTimeMillis() - beginTime;
            LOGGER.info(TouchpointNLSMessage.touchpoint_execute_sql_time, elapseTime);
            DSTransactionManager.commit();
            LOGGER.info(TouchpointNLSMessage.touchpoint_execute_sql_success);
        } catch (Exception exp) {
            // Rolls back every script already run in this call, although their versions remain in
            // undoVersionList.
            DSTransactionManager.rollback();
            // Extraction IO errors and script errors alike reach execute as a single SQLException
            // type.
            throw new SQLException(TouchpointNLSMessage.touchpoint_execute_sql_error, exp);
        }
        return null;
    }

    private void excuteUndoSql(final SQLManager sqlManager, final File jarFile,
                               final List<Version> undoVersionList) {

        // Runs in the order given; undo passes the reversed list, so the newest version is undone
        // first.
        for (Version version : undoVersionList) {
            String targetEntryName = "sql/undo/" + version + ".sql";
            String sql;
            try {
                sql = extractSqlFile(jarFile, targetEntryName);
            } catch (IOException exp) {
                LogUtils.error(TouchpointNLSMessage.touchpoint_extract_sql_failed, targetEntryName, exp);
                // A missing or unreadable undo script skips only that version, and the loop moves
                // on to the next one.
                continue;
            }

            if (sql == null) {
                LogUtils.error(TouchpointNLSMessage.touchpoint_extract_sql_failed, targetEntryName);
                continue;
            }
            String sqlFileName = jarFile.getName() + "/undo/" + version + ".sql";
            try {
                LogUtils.info(TouchpointNLSMessage.touchpoint_execute_undo_script, sqlFileName);
                executeAndContinueOnError(sqlManager, new StringReader(sql));
                LogUtils.info(TouchpointNLSMessage.touchpoint_execute_undo_success, sqlFileName);
            } catch (SQLException exp) {
                LogUtils.error(TouchpointNLSMessage.touchpoint_execute_undo_failed, sqlFileName);
            }
        }
    }

    private void executeAndContinueOnError(final SQLManager sqlManager, final Reader reader)
            throws SQLException {

        // H2's ScriptReader splits the text into separate statements at semicolons outside quotes
        // and comments, so each statement runs on its own.
        try (ScriptReader scriptReader = new ScriptReader(reader);) {
            String sql;
            while ((sql = scriptReader.readStatement()) != null) {
                if (sql.trim().isEmpty()) {
                    // end line will cause empty statements
                    continue;
                }
                try {
                    // Each failing statement is logged and skipped, so later statements in the
                    // same undo script still run.
                    sqlManager.executeUpdate(sql, null);
                } catch (Exception e) {
                    LOGGER.error(TouchpointNLSMessage.touchpoint_execute_script_error, e);
                }
            }
        }

    }

    private File getJarFile(final Map<String, Object> parameters) {

        // Path of the installed artifact jar; every later jar read opens this file again.
        String artifactLocation = (String) parameters.get("artifact.location");
        // latest version
        LogUtils.info(TouchpointNLSMessage.touchpoint_latest_version, artifactLocation);
        return new File(artifactLocation);
    }

    private Version getJarVersion(final Map<String, Object> parameters) {

        IArtifactKey artifactKey = (IArtifactKey) parameters.get("artifact");
        // Rebuilt from major, minor and micro only, so a qualifier is dropped: 1.2.0.qualifier
        // becomes 1.2.0, and filterVersions compares against that.
        OSGiVersion osgiVersion = (OSGiVersion) artifactKey.getVersion();
        return new Version(osgiVersion.getMajor(), osgiVersion.getMinor(), osgiVersion.getMicro());
    }

    private Version getDbVersionFromTable(final SQLManager sqlManager, final String moduleId)
            throws SQLException {

        Version dbVersion = null;
        LogUtils.info(TouchpointNLSMessage.touchpoint_get_db_version_info, moduleId);
        try {
            // #moduleId# is a beetl named parameter bound from paras.
            String sql = "select version_id from db_version where module_id = #moduleId#;";
            Map<String, Object> paras = new HashMap<>();
            paras.put("moduleId", moduleId);

            List<String> versionIds = sqlManager.execute(sql, String.class, paras);
            if (versionIds != null && !versionIds.isEmpty()) {
                // Only the first row is used; the table created by createDbVersionTable has
                // module_id as its primary key, so it holds at most one row per module. A
                // malformed version string throws IllegalArgumentException, which the catch below
                // wraps.
                dbVersion = Version.parseVersion(versionIds.get(0));
            } else {
                dbVersion = Version.emptyVersion;
            }
            LogUtils.info(TouchpointNLSMessage.touchpoint_get_db_version_result, moduleId, dbVersion);
            return dbVersion;
        } catch (RuntimeException exp) {
            LogUtils.error(TouchpointNLSMessage.touchpoint_get_db_version_error, exp);
            // cover beetl ex
            throw new SQLException(TouchpointNLSMessage.touchpoint_get_db_version_error, exp);
        }
    }

    private List<Version> filterVersions(final List<String> entryList,
                                         final Version dbVersion, final Version jarVersion) {

        List<Version> versionList = new ArrayList<>();
        for (String entryName : entryList) {
            // replaceAll treats ".sql" as a regex in which the dot matches any character; for
            // sql/do/1.2.0.sql the result is 1.2.0.
            String versionPart = entryName.replace(SQL_DIR, "").replaceAll(".sql", "");
            // parseVersion throws IllegalArgumentException for text that is not a version, and
            // nothing in this method or in execute catches it.
            Version fileVersion = Version.parseVersion(versionPart);

            // The lower bound is exclusive, so the recorded version is never rerun; the upper
            // bound is inclusive, so the jar's own version is run.
            if ((fileVersion.compareTo(dbVersion) > 0) && (fileVersion.compareTo(jarVersion) <= 0)) {
                versionList.add(fileVersion);
            }
        }

        // sort files from small to big.
        Collections.sort(versionList);
        LogUtils.info(TouchpointNLSMessage.touchpoint_filter_version_result, dbVersion, jarVersion, versionList);
        return versionList;
    }

    private List<String> getSqlEntryName(final File jarFile) throws IOException {

        LogUtils.info(TouchpointNLSMessage.touchpoint_get_jar_sql_entries, jarFile.getAbsolutePath());
        List<String> resultList = new ArrayList<>();
        // target include "sql/do/[version].sql"
        try (
            FileInputStream fis = new FileInputStream(jarFile);
            ZipArchiveInputStream zais = new ZipArchiveInputStream(fis);) {
            ArchiveEntry archiveEntry = null;

            // Reads the archive entry by entry from the beginning of the stream.
            while ((archiveEntry = zais.getNextEntry()) != null) {
                String entryName = archiveEntry.getName();
                // startsWith also accepts .sql files in folders nested under sql/do/.
                if (entryName.endsWith(".sql") && (entryName.startsWith(SQL_DIR))) {
                    resultList.add(entryName);
                }
            }
            LogUtils.info(TouchpointNLSMessage.touchpoint_jar_sql_entries, resultList);
            return resultList;
        } catch (Exception exp) {
            LogUtils.error(GET_SQL_ERROR, exp);
            throw new IOException(GET_SQL_ERROR, exp);
        }
    }

    /**
     * Each call rescans the jar from the start, so running n scripts reads the archive up to n
     * times; the result is null when no entry has exactly the target name.
     */
    private String extractSqlFile(final File jarFile, final String targetEntryName) throws IOException {

        String result = null;
        try (
                FileInputStream fis = new FileInputStream(jarFile);
                ZipArchiveInputStream zais = new ZipArchiveInputStream(fis);) {
            ArchiveEntry archiveEntry = null;
            while ((archiveEntry = zais.getNextEntry()) != null) {
                String entryFileName = archiveEntry.getName();
                if (targetEntryName.equals(entryFileName)) {
                    // The stream stops at the end of the current entry, so only the matched
                    // script's bytes are read, and they are decoded as UTF-8.
                    byte[] bytes = ByteStreams.toByteArray(zais);
                    result = new String(bytes, StandardCharsets.UTF_8);
                    break;
                }
            }
        } catch (Exception exp) {
            throw new IOException(TouchpointNLSMessage.touchpoint_extract_sql_failed, exp);
        }
        return result;
    }

    private void createDbVersionTable(final SQLManager sqlManager) throws SQLException {
        LogUtils.info(TouchpointNLSMessage.touchpoint_create_table_start);
        try {
            // The DDL uses backtick quoting and an ENGINE clause, so the target database must
            // accept this dialect; module_id is the primary key, giving one version row per
            // module.
            String sql = "CREATE TABLE `db_version` (\n" + "  `module_id` varchar(50) NOT NULL,\n"
                    + "  `version_id` varchar(50) DEFAULT '',\n" + "  `is_visible` boolean(1) DEFAULT true,\n"
                    + "  `feature_id` varchar(100) DEFAULT '',\n" + "  `modified_date` datetime DEFAULT current_timestamp,\n"
                    + "  PRIMARY KEY (`module_id`)\n" + ") ENGINE=InnoDB DEFAULT CHARSET=utf8;\n";
            sqlManager.executeUpdate(sql, null);
            LogUtils.info(TouchpointNLSMessage.touchpoint_create_table_success);
        } catch (RuntimeException exp) {
            LogUtils.error(DB_VERSION_TABLE_ERROR, exp);
            throw new SQLException(DB_VERSION_TABLE_ERROR, exp);
        }
    }

    /**
     * Probes for the table by selecting from it; any exception, not only a missing table, counts
     * as absent, and execute then tries to create the table.
     */
    private boolean isDbVersionTableExist(final SQLManager sqlManager) {

        String sql = "select * from db_version";
        try {
            sqlManager.execute(sql, Object.class, null);

        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
