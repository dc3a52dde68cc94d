package com.prirarix.pctool.dbsqls.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.datasource.beetl.config.SQLManagerServiceFactory;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.beetl.sql.core.SQLManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * InitDBService on a fresh H2 file in a temp dir: an Equinox framework holds the SQLManager service
 * the way 001 JavafxApplication registers it; the classes on the test class path answer
 * FrameworkUtil.getBundle with the framework's system bundle.
 */
class InitDBServiceTest {

    @TempDir
    static Path workDir;

    static Framework framework;

    static SQLManager sqlManager;

    /** FrameworkUtil.getBundle for classes that are on the class path, not in a bundle */
    public static class ClassPathBundles implements FrameworkUtilHelper {
        @Override
        public Optional<Bundle> getBundle(Class<?> classFromBundle) {
            return Optional.ofNullable(framework);
        }
    }

    @BeforeAll
    static void startFramework() throws Exception {
        System.setProperty("user.dir", workDir.toString());
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, workDir.resolve("osgi").toString());
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        framework.getBundleContext().registerService(SQLManager.class.getName(), new SQLManagerServiceFactory(), null);
        sqlManager = SQLManagerServiceFactory.getDataSource();
    }

    @AfterAll
    static void stopFramework() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    private static String appVersion() {
        return sqlManager.execute("select version_id from db_version where module_id = 'app'", String.class, null).get(0);
    }

    private static boolean tableExists(String table) {
        Map<String, Object> paras = new HashMap<>();
        paras.put("table", table);
        List<Object> rows = sqlManager.execute("select 1 from information_schema.tables where table_name = #table#",
                Object.class, paras);
        return !rows.isEmpty();
    }

    @Test
    void createsDbVersionAndRunsOnlyNewerScripts() {
        assertFalse(tableExists("db_version"));

        InitDBService.INIT_DB_SERVICE.initDb();
        assertEquals("1.0.0", appVersion());
        assertTrue(tableExists("user_info"));
        assertTrue(tableExists("device"));

        // stored version = newest script: nothing runs, so the dropped table stays away
        sqlManager.executeUpdate("drop table user_info", null);
        new InitDBService().initDb();
        assertFalse(tableExists("user_info"));

        // stored version older than the script: 1.0.0 runs again and records itself
        sqlManager.executeUpdate("update db_version set version_id = '0.9.0' where module_id = 'app'", null);
        new InitDBService().initDb();
        assertTrue(tableExists("user_info"));
        assertEquals("1.0.0", appVersion());
    }
}
