package com.prirarix.pctool.plugins.device;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.datasource.beetl.config.BeetlSQLConfig;
import com.prirarix.pctool.dbsqls.service.InitDBService;
import com.prirarix.pctool.plugins.activator.DeviceActivator;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.apache.commons.io.FileUtils;
import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.h2.tools.RunScript;

/**
 * One program environment per test JVM, made the way the program makes it: the working folder is
 * target/test-work (surefire), so the H2 file, templates and workspace files land there; 010's schema script
 * makes the tables; the bundle activator loads the Chinese texts; an e4 context holds the SQLManager and makes
 * the handlers with their @Inject fields. The cloud address points at a closed local port, statistics are off.
 */
public final class DeviceTestEnv {

    private static IEclipseContext context;

    private DeviceTestEnv() {
    }

    public static synchronized IEclipseContext context() throws Exception {
        if (context == null) {
            FileUtils.deleteDirectory(new File("workspace"));
            System.setProperty("language", "zh");
            System.setProperty("pctool.base-url", "http://127.0.0.1:9");
            System.setProperty("statistic.func.enable", "false");
            System.setProperty("statistic.pv.enable", "false");
            new DeviceActivator().start(null);

            SQLManager sqlManager = BeetlSQLConfig.config();
            // the schema script records itself in db_version, which 010 InitDBService creates first
            Method createDbVersionTable = InitDBService.class.getDeclaredMethod("createDbVersionTable", SQLManager.class);
            createDbVersionTable.setAccessible(true);
            createDbVersionTable.invoke(null, sqlManager);
            try (Connection connection = sqlManager.getDs().getMaster();
                 Reader script = new InputStreamReader(
                         DeviceTestEnv.class.getClassLoader().getResourceAsStream("sql/do/1.0.0.sql"), StandardCharsets.UTF_8)) {
                RunScript.execute(connection, script);
            }
            UserDto user = new UserDto();
            user.setId("1");
            user.setUserId("engineer-1");
            user.setUserName("engineer");
            user.setUserType(UserType.ORIGINAL_ENGINEER);
            UserUtils.setUser(user);

            context = EclipseContextFactory.create();
            context.set(SQLManager.class, sqlManager);
        }
        return context;
    }

    public static <T> T make(Class<T> clazz) throws Exception {
        return ContextInjectionFactory.make(clazz, context());
    }
}
