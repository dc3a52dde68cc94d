package com.prirarix.pctool.home;

import com.prirarix.pctool.datasource.beetl.config.BeetlSQLConfig;
import com.prirarix.pctool.dbsqls.service.InitDBService;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import org.apache.commons.io.FileUtils;
import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.h2.tools.RunScript;

/**
 * One fresh H2 file for the test JVM, made by 009's BeetlSQLConfig in a temp working dir, with db_version as
 * 010 InitDBService creates it and the schema script InitDBService runs; and an e4 context holding its
 * SQLManager, from which the DAOs and services are made as in the program.
 */
public final class TestDatabase {

    private static IEclipseContext context;

    private TestDatabase() {
    }

    public static synchronized IEclipseContext context() throws Exception {
        if (context == null) {
            // the settings file first: 001 PropertiesUtils reads it once
            CloudStandIn.reply(200, "");
            File dir = Files.createTempDirectory("home-test").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(dir)));
            System.setProperty("user.dir", dir.getPath());
            SQLManager sqlManager = BeetlSQLConfig.config();
            sqlManager.executeUpdate("create table if not exists db_version (module_id varchar(50) not null primary key,"
                    + " version_id varchar(50) default '', is_visible boolean default true, feature_id varchar(100) default '')", null);
            try (Connection connection = sqlManager.getDs().getMaster();
                    Reader script = new InputStreamReader(InitDBService.class.getResourceAsStream("/sql/do/1.0.0.sql"),
                            StandardCharsets.UTF_8)) {
                RunScript.execute(connection, script);
            }
            context = EclipseContextFactory.create();
            context.set(SQLManager.class, sqlManager);
        }
        return context;
    }

    public static SQLManager sqlManager() throws Exception {
        return context().get(SQLManager.class);
    }
}
