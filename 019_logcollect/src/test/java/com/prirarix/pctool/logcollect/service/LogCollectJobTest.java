package com.prirarix.pctool.logcollect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.jfoenix.controls.JFXComboBox;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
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
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.logcollect.domain.LogCollectTask;
import com.prirarix.pctool.logcollect.domain.TaskPackage;
import com.prirarix.pctool.logcollect.event.TaskPackageEndEvent;
import com.prirarix.pctool.logcollect.ui.controller.AddLogCollectController;
import com.prirarix.pctool.logcollect.vo.TaskHistoryWithDeviceVo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.sql.DataSource;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Device log collection (LogCollectService.addToTaskPackage, as the main window's "next" button calls it) over
 * telnet to an in-test stand-in device with the installed plug-in's driver; then the per-device history
 * (LogCollectService.logHandle, as the package-end handling runs it, and TaskHistoryService for the device
 * list's history action). The add-devices dialog (AddLogCollectController) hands on only the ticked online devices.
 */
class LogCollectJobTest {

    private static final String DRIVER = "function telnetLogin() { crt.Screen.WaitForStrings(['Username:'], 5);"
            + " crt.Screen.Send(user.getUsername() + '\\r\\n'); crt.Screen.WaitForStrings(['Password:'], 5);"
            + " crt.Screen.Send(user.getPassword() + '\\r\\n'); return crt.Screen.WaitForStrings(['SW#', 'invalid'], 5) == 1; }";

    @TempDir
    static Path dir;

    @Test
    void collectsTheLogOfEachDeviceAndKeepsTheHistory() throws Exception {
        // the workspace (plug-ins, task folders) lives under user.dir
        System.setProperty("user.dir", dir.toString());
        plugin(new File(InspectPathUtilsExt.getInspectPluginDir(), "prirarix_S_v1.plug"));
        IEclipseContext context = context();
        ServerSocket standIn = standInDevice();
        DeviceService devices = ContextInjectionFactory.make(DeviceService.class, context);
        Customer customer = new Customer();
        customer.setName("客户甲");
        ContextInjectionFactory.make(CustomerService.class, context).saveOrUpdate(customer);
        device(devices, customer, "SW-1", "secret", standIn.getLocalPort());
        device(devices, customer, "SW-2", "wrong", standIn.getLocalPort());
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
        LogCollectService service = ContextInjectionFactory.make(LogCollectService.class, context);
        service.addToTaskPackage("客户甲 - 1", Collections.singletonList("show version"), deviceVos);
        TaskPackage taskPackage = ended.get(60, TimeUnit.SECONDS);
        EventBusUtils.getEventBus().unregister(listener);
        standIn.close();

        List<TaskPackageHistory> history = ContextInjectionFactory.make(TaskPackageHistoryService.class, context)
                .selectAllWithLoginUser(new TaskPackageType[] { TaskPackageType.LOG_COLLECT });
        assertEquals(1, history.size());
        assertEquals(taskPackage.getTaskPackageId(), history.get(0).getId());
        assertEquals("客户甲 - 1", history.get(0).getTaskName());
        assertEquals(2, history.get(0).getTaskCount());

        LogCollectTask ok = taskPackage.getTaskItems().get(0);
        LogCollectTask refused = taskPackage.getTaskItems().get(1);
        assertEquals(TaskState.COMPLETED, ok.getState());
        String log = new String(Files.readAllBytes(new File(ok.getTaskDir(), "collect-result.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("serial: G1ABC123"), log);
        assertEquals(TaskState.ABORTED, refused.getState());
        assertEquals("设备登录失败，请检查连接信息", refused.getAbortReason());
        assertEquals(1, taskPackage.getAbortedTaskCount());

        for (LogCollectTask task : taskPackage.getTaskItems()) {
            service.logHandle(task.getTaskDir());
        }
        TaskHistoryService taskHistory = new TaskHistoryService();
        List<TaskHistoryWithDeviceVo> okHistory = taskHistory.getTaskList(deviceVos.get(0));
        assertEquals(1, okHistory.size());
        assertEquals("正常完成", okHistory.get(0).getState());
        assertEquals(Arrays.asList("show version"), okHistory.get(0).getTaskResult().getCommandList());
        // a device whose collection produced no log has no history (the device list hides the action)
        assertFalse(taskHistory.isExistTask(deviceVos.get(1)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void shiftClickTicksOnlyTheOnlineDevicesOfTheSelection() throws Exception {
        IEclipseContext context = context();
        DeviceService devices = ContextInjectionFactory.make(DeviceService.class, context);
        Customer customer = new Customer();
        customer.setName("客户乙");
        ContextInjectionFactory.make(CustomerService.class, context).saveOrUpdate(customer);
        Device online = device(devices, customer, "SW-3", "secret", 23);
        online.setLastState(DeviceState.ONLINE);
        devices.saveOrUpdate(online);
        // never tested, so its state is unknown
        device(devices, customer, "SW-4", "secret", 23);
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test of this run started it
        }

        FutureTask<List<DeviceVo>> chosen = new FutureTask<>(() -> {
            FXMLLoader loader = new FXMLLoader(AddLogCollectController.class.getResource("/fxml/add-log-collect.fxml"));
            loader.setControllerFactory(type -> ContextInjectionFactory.make(type, context));
            Stage dialog = new Stage();
            dialog.setScene(new Scene(loader.load()));
            dialog.show();
            JFXComboBox<Label> customers = (JFXComboBox<Label>) loader.getNamespace().get("customerCombo");
            customers.getSelectionModel().select(customers.getItems().stream()
                    .filter(label -> "客户乙".equals(label.getText())).findFirst().get());
            // a click on the first row and a shift+click on the last select both rows
            TableView<DeviceVo> table = (TableView<DeviceVo>) loader.getNamespace().get("deviceTableView");
            table.getSelectionModel().selectAll();
            Event.fireEvent(table, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    true, false, false, false, false, false, false, false, false, true, null));
            List<DeviceVo> ticked = loader.<AddLogCollectController>getController().getResult();
            dialog.hide();
            return ticked;
        });
        Platform.runLater(chosen);
        List<DeviceVo> result = chosen.get(30, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("SW-3"), result.stream().map(DeviceVo::getName).collect(Collectors.toList()));
    }

    private static IEclipseContext context() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:" + dir.resolve("pctool") + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        String schema = new String(LogCollectJobTest.class.getResourceAsStream("/sql/do/1.0.0.sql").readAllBytes(), StandardCharsets.UTF_8);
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
        // statistics are sent off this thread and only log their failures here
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

    private static Device device(DeviceService devices, Customer customer, String name, String password, int port) throws Exception {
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
        return device;
    }

    private static void plugin(File file) throws Exception {
        file.getParentFile().mkdirs();
        String[][] entries = {
            { "plugin-info.xml", "<plugin><id>prirarix_S</id><name>switch</name><version>1</version></plugin>" },
            { "driver.xml", "<driver><id>cli</id><name>CLI</name><script><![CDATA[" + DRIVER + "]]></script></driver>" },
            { "headers/collect-header.js", "var header = 1;" }, { "headers/rule-header.js", "var header = 1;" },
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

    /** Asks for admin/secret, then answers "show version" at the prompt "SW#". */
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
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            write(out, "Username:");
            String user = readLine(in);
            write(out, "\r\nPassword:");
            String password = readLine(in);
            write(out, "admin".equals(user) && "secret".equals(password) ? "\r\nSW#" : "\r\nLogin invalid\r\n");
            for (String line = readLine(in); line != null; line = readLine(in)) {
                write(out, "show version".equals(line) ? "\r\nmodel: S5750\r\nserial: G1ABC123\r\nSW#" : "\r\nSW#");
            }
        } catch (Exception e) {
            // the session was closed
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
