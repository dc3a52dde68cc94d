package com.prirarix.pctool.inspect;

import com.google.common.eventbus.Subscribe;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.datasource.DataSourceServiceFactory;
import com.prirarix.pctool.datasource.beetl.config.BeetlSQLConfig;
import com.prirarix.pctool.inspect.domain.AbstractTask;
import com.prirarix.pctool.inspect.domain.TaskPackage;
import com.prirarix.pctool.inspect.event.TaskPackageEndEvent;
import com.prirarix.pctool.inspect.service.TaskDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * The program's environment, once per test JVM: working folder target/test-work; 009's H2 database with 010's
 * schema; a logged-in user; the cloud at a closed port; the plugin "prirarix_s5750" for the stand-in device installed.
 */
public final class InspectTestEnv {
    static final String PLUGIN_ID = "prirarix_s5750";

    private static IEclipseContext context;

    private InspectTestEnv() {
    }

    public static synchronized IEclipseContext context() throws Exception {
        if (context == null) {
            FileUtils.deleteDirectory(new File("workspace"));
            System.setProperty("pctool.base-url", "http://127.0.0.1:9");
            SQLManager sqlManager = BeetlSQLConfig.config();
            DataSource dataSource = DataSourceServiceFactory.getDataSource();
            String schema = new String(InspectTestEnv.class.getResourceAsStream("/sql/do/1.0.0.sql").readAllBytes(), StandardCharsets.UTF_8);
            try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
                for (String sql : schema.split(";\\s*\\n")) {
                    String text = sql.replaceAll("(?m)^--.*$", "").trim();
                    if (!text.isEmpty() && !text.contains("db_version")) {
                        statement.execute(text);
                    }
                }
            }
            context = EclipseContextFactory.create();
            context.set(DataSource.class, dataSource);
            context.set(SQLManager.class, sqlManager);
            User user = new User();
            user.setUserId("engineer-1");
            user.setUserName("engineer");
            user.setUserType(UserType.ORIGINAL_ENGINEER);
            user.setLogin(true);
            make(UserService.class).saveOrUpdateUser(user);
            make(UserService.class); // its @PostConstruct keeps the login user for the path helpers
            installPlugin();
        }
        return context;
    }

    public static <T> T make(Class<T> clazz) throws Exception {
        return ContextInjectionFactory.make(clazz, context());
    }

    /** Runs the action, waits for the package it dispatched to end and takes it out of the dispatcher, as the page does. */
    static TaskPackage runToEnd(Action action) throws Exception {
        CompletableFuture<TaskPackage> ended = new CompletableFuture<>();
        Object handler = new Object() {
            @Subscribe
            public void end(TaskPackageEndEvent event) {
                ended.complete(event.getTaskPackage());
            }
        };
        EventBusUtils.getEventBus().register(handler);
        try {
            action.run();
            TaskPackage taskPackage = ended.get(60, TimeUnit.SECONDS);
            List<AbstractTask> tasks = new ArrayList<>(taskPackage.getTaskItems());
            TaskDispatcher.getInstance().removeTaskPackage(taskPackage.getTaskPackageId());
            taskPackage.setTaskItems(tasks);
            return taskPackage;
        } finally {
            EventBusUtils.getEventBus().unregister(handler);
        }
    }

    interface Action {
        void run() throws Exception;
    }

    private static void installPlugin() throws Exception {
        File dir = InspectPathUtilsExt.getInspectPluginDir();
        dir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, PLUGIN_ID + "_v1.plug")))) {
            entry(zip, "plugin-info.xml", "<plugin><id>" + PLUGIN_ID + "</id><name>S5750</name><version>1</version>"
                    + "<supportedDeviceType>SWITCHER</supportedDeviceType><supportedDevices><supportedDevice><model>S5750</model>"
                    + "<hardware>ALL</hardware><software>ALL</software></supportedDevice></supportedDevices></plugin>");
            // the splitter declaration, then "!--cmd <command>" before each command: the blocks CrtLogUtils cuts
            entry(zip, "headers/collect-header.js", "function declareSplitter() { crt.Screen.Send('splitter:!--cmd\\r\\n');"
                    + " crt.Screen.WaitForString('#', 10); }\nfunction execute(cmd) { crt.Screen.Send('!--cmd ' + cmd + '\\r\\n');"
                    + " crt.Screen.WaitForString('#', 10); crt.Screen.Send(cmd + '\\r\\n'); crt.Screen.WaitForString('#', 30); }");
            entry(zip, "headers/rule-header.js", "function output(cmd) { return String($.get(cmd) || ''); }");
            entry(zip, "driver.xml", "<driver><id>D_S5750</id><name>CLI</name><script><![CDATA["
                    + "function telnetLogin() { crt.Screen.WaitForStrings(['Username:'], 5); crt.Screen.Send(user.getUsername() + '\\r\\n');"
                    + " crt.Screen.WaitForStrings(['Password:'], 5); crt.Screen.Send(user.getPassword() + '\\r\\n');"
                    + " return crt.Screen.WaitForStrings(['#', 'invalid'], 5) == 1; }\n"
                    + "function getDeviceInfoOffline() { var t = String($.get('show version')); return {model: /\\((\\S+)\\) By/.exec(t)[1],"
                    + " serialNumber: /serial number\\s*:\\s*(\\S+)/.exec(t)[1]}; }]]></script></driver>");
            entry(zip, "collect-template.xml", "<collectTemplate><collectItems><collectItem><script>declareSplitter()</script></collectItem>"
                    + "<collectItem><script>execute('show version')</script></collectItem></collectItems></collectTemplate>");
            entry(zip, "rule-template.xml", "<ruleTemplate><rules>"
                    + rule("R1", "SOFTWARE_STATUS", "/RGOS 11\\.4/.test(output('show version')) ? 'PROBLEM' : 'OK'")
                    + rule("R2", "HARDWARE_STATUS", "output('show version').indexOf('serial number') >= 0 ? 'OK' : 'RISK'")
                    + rule("R3", "HARDWARE_STATUS", "powerState()") + "</rules></ruleTemplate>");
            entry(zip, "collect.js", "// SecureCRT collect script");
        }
    }

    private static String rule(String id, String type, String script) {
        return "<rule><id>" + id + "</id><name>规则" + id + "</name><ruleType>" + type + "</ruleType><script><![CDATA[" + script
                + "]]></script><problemResultTreatment><description>版本过低</description><suggestion>升级到11.9</suggestion>"
                + "<scoreDeduction>20</scoreDeduction></problemResultTreatment></rule>";
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
