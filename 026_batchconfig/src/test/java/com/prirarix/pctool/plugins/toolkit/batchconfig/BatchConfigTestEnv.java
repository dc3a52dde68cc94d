package com.prirarix.pctool.plugins.toolkit.batchconfig;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.datasource.beetl.config.BeetlSQLConfig;
import com.prirarix.pctool.dbsqls.service.InitDBService;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.toolkit.batchconfig.activator.BatchConfigActivator;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;
import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.h2.tools.RunScript;

import standin.device.DeviceStandIn;

/**
 * One program environment per test JVM, as 024's DeviceTestEnv: working folder target/test-work, 010's schema in a
 * fresh H2 file, Chinese texts, a signed-in user, an e4 context (also DIUtils'); the cloud is a closed local port.
 */
final class BatchConfigTestEnv {

    private static IEclipseContext context;
    private static Customer customer;

    private BatchConfigTestEnv() {
    }

    static synchronized IEclipseContext context() throws Exception {
        if (context == null) {
            FileUtils.deleteDirectory(new File("workspace"));
            System.setProperty("language", "zh");
            System.setProperty("pctool.base-url", "http://127.0.0.1:9");
            new BatchConfigActivator().start(null);

            SQLManager sqlManager = BeetlSQLConfig.config();
            Method createDbVersionTable = InitDBService.class.getDeclaredMethod("createDbVersionTable", SQLManager.class);
            createDbVersionTable.setAccessible(true);
            createDbVersionTable.invoke(null, sqlManager);
            try (Connection connection = sqlManager.getDs().getMaster();
                 Reader script = new InputStreamReader(
                         BatchConfigTestEnv.class.getClassLoader().getResourceAsStream("sql/do/1.0.0.sql"), StandardCharsets.UTF_8)) {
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
            DIUtils.setContext(context);
        }
        return context;
    }

    static <T> T make(Class<T> clazz) throws Exception {
        return ContextInjectionFactory.make(clazz, context());
    }

    /** A telnet device of the user, customer "Campus", at the stand-in's port; its template is not installed. */
    static Device addDevice(String name, DeviceStandIn standIn) throws Exception {
        DeviceDao devices = make(DeviceDao.class);
        if (customer == null) {
            customer = new Customer();
            customer.setName("Campus");
            make(CustomerDao.class).insert(customer);
        }
        Device device = new Device();
        device.setCustomerId(customer.getId());
        device.setName(name);
        device.setIp("127.0.0.1");
        device.setPort(standIn.telnetPort());
        device.setProtocol("telnet");
        device.setUsername("admin");
        device.setPassword("secret");
        device.setUserId(UserUtils.getUserId());
        device.setIsDeleted(0);
        device.setPluginId("T_S5750");
        devices.insert(device);
        return device;
    }

    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException startedBefore) {
        }
    }
}
