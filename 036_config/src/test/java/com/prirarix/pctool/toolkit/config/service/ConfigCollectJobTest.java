package com.prirarix.pctool.toolkit.config.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.DeviceType;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.service.TaskPackageHistoryService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.crt.utils.URIUtil;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.toolkit.config.domain.ConfigCollectTask;
import com.prirarix.pctool.toolkit.config.domain.TaskOptions;
import com.prirarix.pctool.toolkit.config.domain.TaskPackage;
import com.prirarix.pctool.toolkit.config.event.TaskPackageEndEvent;
import com.prirarix.pctool.toolkit.config.vo.TaskHistoryWithDeviceVo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch configuration (ConfigCollectService.addToTaskPackage, as the main window's "next" button calls it) over
 * telnet to an in-test stand-in device: the config before and after, the history row; then the per-device history
 * (ConfigCollectService.logHandle, as the package-end handling runs it, read back by TaskHistoryService).
 */
class ConfigCollectJobTest {

    private static final String DRIVER = "function telnetLogin() { crt.Screen.WaitForStrings(['Username:'], 5);"
            + " crt.Screen.Send(user.getUsername() + '\\r\\n'); crt.Screen.WaitForStrings(['Password:'], 5);"
            + " crt.Screen.Send(user.getPassword() + '\\r\\n'); return crt.Screen.WaitForStrings(['SW#', 'invalid'], 5) == 1; }";

    /** The stand-in device's running configuration; configuration commands are appended to it. */
    private static final List<String> RUNNING = new CopyOnWriteArrayList<>(Arrays.asList("hostname SW"));

    /** The stand-in device's open sessions. */
    private static final AtomicInteger SESSIONS = new AtomicInteger();

    @TempDir
    static Path dir;

    @Test
    void configuresTheDevicesAndKeepsTheHistory() throws Exception {
        System.setProperty("user.dir", dir.toString());
        plugin(new File(InspectPathUtilsExt.getInspectPluginDir(), "prirarix_S_v1.plug"));
        IEclipseContext context = context();
        ServerSocket standIn = standInDevice();
        DeviceService devices = ContextInjectionFactory.make(DeviceService.class, context);
        Customer customer = new Customer();
        customer.setName("客户甲");
        ContextInjectionFactory.make(CustomerService.class, context).saveOrUpdate(customer);
        device(devices, customer, "SW", "secret", standIn.getLocalPort());
        // a device whose password is wrong
        device(devices, customer, "SW-x", "wrong", standIn.getLocalPort());
        List<DeviceVo> deviceVos = devices.selectDeviceVoByCustomerId(customer.getId());
        deviceVos.sort((a, b) -> a.getName().compareTo(b.getName()));

        CompletableFuture<TaskPackage> ended = new CompletableFuture<>();
        Object listener = new Object() {
            @Subscribe
            public void end(TaskPackageEndEvent event) {
                ended.complete(event.getTaskPackage());
            }
        };
        EventBusUtils.getEventBus().register(listener);
        ConfigCollectService service = ContextInjectionFactory.make(ConfigCollectService.class, context);
        service.addToTaskPackage("客户甲 - vlan", Arrays.asList("vlan 10", "name it's"), deviceVos);
        TaskPackage taskPackage = ended.get(90, TimeUnit.SECONDS);
        EventBusUtils.getEventBus().unregister(listener);
        standIn.close();

        List<TaskPackageHistory> history = ContextInjectionFactory.make(TaskPackageHistoryService.class, context)
                .selectAllWithLoginUser(new TaskPackageType[] { TaskPackageType.DEVICE_CONFIG });
        assertEquals(1, history.size());
        assertEquals(taskPackage.getTaskPackageId(), history.get(0).getId());
        assertEquals("客户甲 - vlan", history.get(0).getTaskName());
        assertEquals(2, history.get(0).getTaskCount());

        ConfigCollectTask ok = taskPackage.getTaskItems().get(0);
        ConfigCollectTask refused = taskPackage.getTaskItems().get(1);
        assertEquals(TaskState.COMPLETED, ok.getState());
        assertFalse(read(ok, "collect-result-prev.txt").contains("vlan 10"));
        // the command's single quote reaches the device unharmed
        assertTrue(read(ok, "collect-result-next.txt").contains("vlan 10\r\nname it's"), read(ok, "collect-result-next.txt"));
        assertEquals(TaskState.ABORTED, refused.getState());
        assertEquals("设备登录失败，请检查连接信息", refused.getAbortReason());
        assertEquals(1, taskPackage.getAbortedTaskCount());

        for (ConfigCollectTask task : taskPackage.getTaskItems()) {
            service.logHandle(task.getTaskDir());
        }
        // the device list's history reads where logHandle filed the result
        List<TaskHistoryWithDeviceVo> okHistory = new TaskHistoryService().getTaskList(deviceVos.get(0));
        assertEquals(1, okHistory.size());
        assertEquals("正常完成", okHistory.get(0).getState());
        assertEquals(Arrays.asList("vlan 10", "name it's"), okHistory.get(0).getTaskResult().getCommandList());
        assertEquals(1, service.showTaskDetail(com.prirarix.pctool.toolkit.config.util.EntityUtils
                .toVo(history).get(0)).stream().filter(r -> "正常完成".equals(r.getTaskEndState())).count());
    }

    @Test
    void leavesNoDeviceSessionOpen() throws Exception {
        System.setProperty("user.dir", dir.toString());
        plugin(new File(InspectPathUtilsExt.getInspectPluginDir(), "prirarix_S_v1.plug"));
        // the logged-in user, whose folder holds the task's files
        context();
        ServerSocket standIn = standInDevice();
        TaskOptions options = new TaskOptions();
        options.setDeviceName("SW");
        URI uri = new URIUtil.Builder("telnet", "127.0.0.1", standIn.getLocalPort()).setUsername("admin")
                .setPassword("secret").setEncoding("utf-8").build();
        ConfigCollectTask task = new ConfigCollectTask("1", "prirarix_S", options, uri, Arrays.asList("vlan 20"));
        task.setTaskPackageId("sessions");
        task.run();
        standIn.close();

        assertEquals(TaskState.COMPLETED, task.getState());
        // the task logs in twice, before and after the commands, and logs out of both sessions
        for (int i = 0; i < 50 && SESSIONS.get() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, SESSIONS.get());
    }

    private static String read(ConfigCollectTask task, String name) throws Exception {
        return new String(Files.readAllBytes(new File(task.getTaskDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    private static IEclipseContext context() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:" + dir.resolve("pctool") + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        String schema = new String(ConfigCollectJobTest.class.getResourceAsStream("/sql/do/1.0.0.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Connection connection = dataSource.getConnection()) {
            for (String sql : schema.split(";\\s*\\n")) {
                String statement = sql.replaceAll("(?m)^--.*$", "").trim();
                // db_version belongs to 010's InitDBService
                if (!statement.isEmpty() && !statement.contains("db_version")) {
                    connection.createStatement().execute(statement);
                }
            }
        }
        IEclipseContext context = EclipseContextFactory.create();
        context.set(DataSource.class, dataSource);
        context.set(StatService.class, new StatService());
        User user = new User();
        user.setUserId("x1001");
        user.setUserName("engineer");
        user.setUserType(UserType.PARTENR);
        user.setLogin(true);
        ContextInjectionFactory.make(UserService.class, context).saveOrUpdateUser(user);
        ContextInjectionFactory.make(UserService.class, context).refreshUserValue();
        return context;
    }

    private static void device(DeviceService devices, Customer customer, String name, String password, int port) throws Exception {
        Device device = new Device();
        device.setName(name);
        device.setCustomerId(customer.getId());
        device.setGroupId("");
        device.setPluginId("prirarix_S");
        device.setType(DeviceType.SWITCHER);
        device.setIp("127.0.0.1");
        device.setPort(port);
        device.setUsername("admin");
        device.setPassword(password);
        device.setEncoding("utf-8");
        devices.saveOrUpdate(device);
    }

    private static void plugin(File file) throws Exception {
        file.getParentFile().mkdirs();
        String[][] entries = {
            { "plugin-info.xml", "<plugin><id>prirarix_S</id><name>switch</name><version>1</version></plugin>" },
            { "driver.xml", "<driver><id>cli</id><name>CLI</name><script><![CDATA[" + DRIVER + "]]></script></driver>" },
            { "headers/collect-header.js", "function initHostName() {}" }, { "headers/rule-header.js", "var header = 1;" },
            { "collect-template.xml", "<collectTemplate><collectItems/></collectTemplate>" },
            { "rule-template.xml", "<ruleTemplate><rules/></ruleTemplate>" }, { "collect.js", "// collect" } };
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    /** Asks for admin/secret, then at the prompt "SW#" answers "show run" and takes any other line as configuration. */
    private static ServerSocket standInDevice() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        CompletableFuture.runAsync(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    CompletableFuture.runAsync(() -> serve(socket));
                } catch (Exception e) {
                    return;
                }
            }
        });
        return server;
    }

    private static void serve(Socket socket) {
        SESSIONS.incrementAndGet();
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            write(out, "Username:");
            String user = readLine(in);
            write(out, "\r\nPassword:");
            String password = readLine(in);
            write(out, "admin".equals(user) && "secret".equals(password) ? "\r\nSW#" : "\r\nLogin invalid\r\n");
            for (String line = readLine(in); line != null; line = readLine(in)) {
                if ("show run".equals(line)) {
                    write(out, "\r\n" + String.join("\r\n", RUNNING) + "\r\nSW#");
                } else {
                    if (!"terminal length 0".equals(line)) {
                        RUNNING.add(line);
                    }
                    write(out, "\r\nSW#");
                }
            }
        } catch (Exception e) {
            // the session was closed
        } finally {
            SESSIONS.decrementAndGet();
        }
    }

    private static void write(OutputStream out, String text) throws Exception {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** A line ends at CR or LF; telnet option negotiation (IAC, verb, option) is skipped. */
    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == 255) {
                in.read();
                in.read();
            } else if (c == '\r' || c == '\n') {
                if (line.length() > 0) {
                    return line.toString();
                }
            } else {
                line.append((char) c);
            }
        }
        return null;
    }
}
