package com.prirarix.pctool.basic.service.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.jfoenix.controls.JFXCheckBox;
import com.prirarix.pctool.basic.TestDb;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.entity.enums.DeviceType;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.service.connection.event.AllTestsFinishedEvent;
import com.prirarix.pctool.basic.ui.controller.CommandEchoController;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.misc.EventBusUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch connection test of the device list: each device is tried with the installed inspection
 * plugin's driver against a tiny telnet stand-in device, and the manager reports the totals.
 */
class ConnectTestManagerTest {

    private static final String DRIVER_SCRIPT = String.join("\n",
            "function telnetLogin() {",
            "  crt.Screen.WaitForStrings(['Username:'], 5);",
            "  crt.Screen.Send(user.getUsername() + '\\r\\n');",
            "  crt.Screen.WaitForStrings(['Password:'], 5);",
            "  crt.Screen.Send(user.getPassword() + '\\r\\n');",
            "  return crt.Screen.WaitForStrings(['SW#', 'invalid'], 5) == 1;",
            "}",
            "function getDeviceInfo() {",
            "  crt.Screen.Send('show version\\r\\n');",
            "  var text = crt.Screen.ReadString(['SW#'], 5);",
            "  return {name: 'SW', model: /model: (\\S+)/.exec(text)[1], hardwareVersion: '1.00',",
            "    softwareVersion: '11.4', serialNumber: /serial: (\\S+)/.exec(text)[1], vendorId: 'prirarix', type: 2};",
            "}");

    @TempDir
    static Path dir;

    private static String userDir;

    private static ServerSocket device;

    @BeforeAll
    static void standInDevice() throws Exception {
        // the workspace (plugins, plugin cache) lives under user.dir
        // the product runs without -ea; surefire's -ea would trip the assert of 024 CommonHeaderUtils
        // on the missing riip header resource before it falls back to 007's header
        ConnectTestManagerTest.class.getClassLoader().setClassAssertionStatus(
                "com.prirarix.pctool.plugins.device.inspect.core.util.CommonHeaderUtils", false);
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        device = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        CompletableFuture.runAsync(() -> {
            while (!device.isClosed()) {
                try {
                    Socket socket = device.accept();
                    CompletableFuture.runAsync(() -> serve(socket));
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    @AfterAll
    static void close() throws Exception {
        device.close();
        System.setProperty("user.dir", userDir);
    }

    @Test
    void reachableDeviceComesOnlineWithItsModelAndPluginAndAClosedPortOffline() throws Exception {
        writePlugin(new File(InspectPathUtilsExt.getInspectPluginDir(), "prirarix_S_v1.plug"));
        IEclipseContext context = TestDb.context(dir);
        TestDb.login(context, "x1001", UserType.PARTENR);
        DeviceService deviceService = ContextInjectionFactory.make(DeviceService.class, context);
        CustomerService customerService = ContextInjectionFactory.make(CustomerService.class, context);
        Customer customer = new Customer();
        customer.setName("客户甲");
        customerService.saveOrUpdate(customer);
        Device online = device(deviceService, customer, device.getLocalPort());
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        Device offline = device(deviceService, customer, closed.getLocalPort());

        CompletableFuture<AllTestsFinishedEvent> finished = new CompletableFuture<>();
        Object listener = new Object() {
            @Subscribe
            public void allFinished(AllTestsFinishedEvent event) {
                finished.complete(event);
            }
        };
        EventBusUtils.register("test", listener);
        ConnectTestManager manager = new ConnectTestManager();
        try {
            manager.addConnectionTest(new ConnectTestTask(deviceService, online));
            manager.addConnectionTest(new ConnectTestTask(deviceService, offline));
            manager.start();
            AllTestsFinishedEvent event = finished.get(60, TimeUnit.SECONDS);

            assertEquals(2, event.getTotal());
            assertEquals(1, event.getOnlineCount());
            assertEquals(1, event.getOfflineCount());
            assertEquals(1, manager.getSuccess());
        } finally {
            manager.shutdown();
            EventBusUtils.unregister("test", listener);
        }
        Device stored = deviceService.selectByPrimaryKey(online.getId());
        assertEquals(DeviceState.ONLINE, stored.getLastState());
        assertEquals("S5750", stored.getModel());
        assertEquals("G1ABC123", stored.getSerialNumber());
        assertEquals("prirarix_S", stored.getPluginId());
        assertEquals(DeviceType.SWITCHER, stored.getType());
        assertTrue(deviceService.selectByPrimaryKey(offline.getId()).getStateRemark().startsWith("设备连接失败"));
    }

    @Test
    void echoWindowFollowsTheLoginOutputWithoutHoldingTheUiThread() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test of this run started it
        }
        // the command echo of a manual login (DeviceAddController) with auto scroll ticked
        StringProperty echo = new SimpleStringProperty("");
        CompletableFuture<Stage> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(CommandEchoController.class.getResource("/fxml/command-echo.fxml"));
                Parent root = loader.load();
                loader.<CommandEchoController>getController().bindEcho(echo);
                Stage stage = new Stage();
                stage.setScene(new Scene(root, 300, 200));
                stage.show();
                ((JFXCheckBox) root.lookup("#autoScrollCheckBox")).setSelected(true);
                shown.complete(stage);
            } catch (Exception e) {
                shown.completeExceptionally(e);
            }
        });
        Stage stage = shown.get(10, TimeUnit.SECONDS);
        ScrollPane scrollPane = (ScrollPane) stage.getScene().lookup("#srollPane");

        long start = System.nanoTime();
        for (int i = 0; i < 10; i++) {
            String line = "SW#show version " + i + "\r\nmodel: S5750\r\n";
            Platform.runLater(() -> echo.set(echo.get() + line));
        }
        CompletableFuture<Void> handled = new CompletableFuture<>();
        Platform.runLater(() -> handled.complete(null));
        handled.get(30, TimeUnit.SECONDS);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1), "ten output changes held the UI thread");

        Thread.sleep(300);
        CompletableFuture<Double> hiddenBelow = new CompletableFuture<>();
        Platform.runLater(() -> {
            hiddenBelow.complete(scrollPane.getContent().getLayoutBounds().getHeight()
                    + scrollPane.getViewportBounds().getMinY() - scrollPane.getViewportBounds().getHeight());
            stage.hide();
        });
        assertEquals(0.0, hiddenBelow.get(10, TimeUnit.SECONDS), 1.0);
    }

    private static Device device(DeviceService deviceService, Customer customer, int port) throws Exception {
        Device device = new Device();
        device.setCustomerId(customer.getId());
        device.setGroupId("");
        device.setIp("127.0.0.1");
        device.setPort(port);
        device.setUsername("admin");
        device.setPassword("secret");
        device.setEncoding("utf-8");
        deviceService.saveOrUpdate(device);
        return device;
    }

    private static void writePlugin(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            entry(zip, "plugin-info.xml", "<plugin><id>prirarix_S</id><name>switch</name><version>1</version>"
                    + "<supportedDeviceType>SWITCHER</supportedDeviceType><supportedVendor>prirarix</supportedVendor>"
                    + "<supportedDevices><supportedDevice><model>S5750</model><hardware>ALL</hardware>"
                    + "<software>ALL</software></supportedDevice></supportedDevices></plugin>");
            entry(zip, "driver.xml", "<driver><id>cli</id><name>CLI</name><supportedVendor>prirarix</supportedVendor>"
                    + "<script><![CDATA[" + DRIVER_SCRIPT + "]]></script></driver>");
            entry(zip, "headers/collect-header.js", "var header = 1;");
            entry(zip, "headers/rule-header.js", "var header = 1;");
            entry(zip, "collect-template.xml", "<collectTemplate><collectItems/></collectTemplate>");
            entry(zip, "rule-template.xml", "<ruleTemplate><rules/></ruleTemplate>");
            entry(zip, "collect.js", "// collect");
        }
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Asks for admin/secret, then answers "show version" at the prompt "SW#".
     */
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

    /**
     * A line ends at CR or LF; telnet option negotiation (IAC, verb, option) is skipped.
     */
    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == 255) {
                if (in.read() >= 251) {
                    in.read();
                }
            } else if (c == '\r' || c == '\n' || c == 0) {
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
