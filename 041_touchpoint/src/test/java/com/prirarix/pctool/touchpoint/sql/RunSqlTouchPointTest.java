package com.prirarix.pctool.touchpoint.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.datasource.beetl.config.SQLManagerServiceFactory;
import com.prirarix.pctool.touchpoint.activator.TouchpointActivator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.beetl.sql.core.SQLReady;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.metadata.Version;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The p2 action runs a module's versioned do-scripts from its artifact jar against the program's
 * H2 database (made under user.dir, as the program makes it).
 */
@SuppressWarnings("restriction")
class RunSqlTouchPointTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.dir", dir.toString());
        new TouchpointActivator().start(null);
    }

    private static Map<String, Object> params(String moduleId, String version, String... scripts) throws Exception {
        File jar = dir.resolve(moduleId + "_" + version + ".jar").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            for (int i = 0; i < scripts.length; i += 2) {
                // a name with a folder ("undo/1.0.0") is taken under sql/, a bare version under sql/do/
                zip.putNextEntry(new ZipEntry("sql/" + (scripts[i].contains("/") ? "" : "do/") + scripts[i] + ".sql"));
                zip.write(scripts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("moduleId", moduleId);
        params.put("artifact.location", jar.getAbsolutePath());
        params.put("artifact", new ArtifactKey("osgi.bundle", moduleId, Version.create(version)));
        return params;
    }

    private static List<Object> column(String sql) {
        List<Map> rows = SQLManagerServiceFactory.getDataSource().execute(new SQLReady(sql), Map.class);
        return rows.stream().map(r -> r.values().iterator().next()).collect(Collectors.toList());
    }

    @Test
    void runsScriptsAboveDbVersionUpToJarVersion() throws Exception {
        String v100 = "CREATE TABLE tp_demo(id INT PRIMARY KEY);\nINSERT INTO tp_demo VALUES(1);\n"
                + "INSERT INTO db_version(module_id, version_id) VALUES('demo.module', '1.0.0');";
        String v110 = "INSERT INTO tp_demo VALUES(2);\nUPDATE db_version SET version_id='1.1.0' WHERE module_id='demo.module';";
        String v200 = "INSERT INTO tp_demo VALUES(3);\nUPDATE db_version SET version_id='2.0.0' WHERE module_id='demo.module';";

        IStatus first = new RunSqlTouchPoint().execute(params("demo.module", "1.1.0.v20240101", "2.0.0", v200, "1.0.0", v100, "1.1.0", v110));
        assertTrue(first.isOK(), first.toString());
        assertEquals(List.of(1, 2), column("select id from tp_demo order by id"));

        // an update of the module runs only the newer script
        IStatus second = new RunSqlTouchPoint().execute(params("demo.module", "2.0.0", "1.0.0", v100, "1.1.0", v110, "2.0.0", v200));
        assertTrue(second.isOK(), second.toString());
        assertEquals(List.of(1, 2, 3), column("select id from tp_demo order by id"));
        assertEquals(List.of("2.0.0"), column("select version_id from db_version where module_id='demo.module'"));
    }

    @Test
    void failingScriptRollsBackTheWholeRun() throws Exception {
        IStatus status = new RunSqlTouchPoint().execute(params("roll.module", "1.1.0",
                "1.0.0", "INSERT INTO db_version(module_id, version_id) VALUES('roll.module', '1.0.0');",
                "1.1.0", "INSERT INTO no_such_table VALUES(1);"));
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertEquals(List.of(), column("select version_id from db_version where module_id='roll.module'"));
    }

    @Test
    void failingScriptIsReportedWithItsOwnError() throws Exception {
        IStatus status = new RunSqlTouchPoint().execute(params("cause.module", "1.0.0",
                "1.0.0", "INSERT INTO missing_cause_table VALUES(1);"));
        assertEquals(IStatus.ERROR, status.getSeverity());
        // the SQLException of the run wraps the script's error, not one of the rollback
        Throwable cause = status.getException().getCause();
        assertTrue(cause != null && cause.getMessage().toLowerCase().contains("missing_cause_table"), String.valueOf(status.getException()));
    }

    @Test
    void undoSkipsAVersionWithoutUndoScriptAndUndoesTheOthers() throws Exception {
        RunSqlTouchPoint action = new RunSqlTouchPoint();
        IStatus done = action.execute(params("undo.module", "1.1.0",
                "1.0.0", "CREATE TABLE tp_undo(id INT PRIMARY KEY);",
                "1.1.0", "INSERT INTO tp_undo VALUES(1);",
                "undo/1.0.0", "DROP TABLE tp_undo;"));
        assertTrue(done.isOK(), done.toString());
        assertEquals(List.of(1), column("select id from tp_undo"));

        // 1.1.0 has no undo script: it is skipped, and 1.0.0's undo still runs
        IStatus undone = action.undo(new HashMap<>());
        assertTrue(undone.isOK(), undone.toString());
        assertEquals(List.of(), column("select table_name from information_schema.tables where lower(table_name)='tp_undo'"));
    }
}
