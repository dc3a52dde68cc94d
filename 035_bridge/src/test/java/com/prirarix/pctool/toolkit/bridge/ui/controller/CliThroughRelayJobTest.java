package com.prirarix.pctool.toolkit.bridge.ui.controller;

import static com.prirarix.pctool.toolkit.bridge.BridgeTestEnv.fx;
import static com.prirarix.pctool.toolkit.bridge.BridgeTestEnv.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.mbs.bridge.client.client.BridgeControllerClient;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.pctool.basic.dto.CustomerVo;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.common.ui.component.console.ConsoleTextArea;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.toolkit.bridge.BridgeTestEnv;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectState;
import com.prirarix.pctool.toolkit.bridge.dao.RemoteHistoryDao;
import com.prirarix.pctool.toolkit.bridge.entity.RemoteHistory;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.CliTab;
import com.prirarix.pctool.toolkit.bridge.util.BridgePathUtils;
import com.prirarix.pctool.toolkit.bridge.util.BridgeProperties;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

import standin.device.DeviceStandIn;

/**
 * Join a partner's agent (ID, code) through the relay, type a device's address on the console tab, open a
 * Telnet CLI: the session runs through a relay tunnel, is recorded in the history and logged to its file.
 */
class CliThroughRelayJobTest {

    private static final String FXML = "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/";

    @Test
    void telnetSessionToDeviceBehindAgentRunsThroughTheRelay() throws Exception {
        IEclipseContext context = BridgeTestEnv.context();
        try (DeviceStandIn device = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            // as RoleChooseController.connect: a relay client for the partner's ID and code, the console page
            ConnectBean partner = new ConnectBean("20240001", "5678");
            ConsoleMainController console = openCli(device, partner);
            // the agent's monitor service answers through its tunnel
            waitFor(() -> partner.getTtl() >= 0, "round trip time to the agent");
            fx(() -> {
                cliTab(partner).getShellPane().getArea()
                        .fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "?", "", KeyCode.UNDEFINED, false, false, false, false));
                return null;
            });
            waitFor(() -> device.received().contains("?"), "the typed key at the device");

            RemoteHistory history = ContextInjectionFactory.make(RemoteHistoryDao.class, context)
                    .selectAllWithUserId(BridgeTestEnv.user().getId()).stream()
                    .filter(h -> partner.getAgentId().equals(h.getRemoteId())).findFirst().orElseThrow();
            assertEquals("telnet", history.getProtocol());
            assertEquals("127.0.0.1", history.getIp());

            // leaving the partner closes its tabs and tunnels; the log keeps what the device sent
            fx(() -> {
                console.disconnectAll();
                return null;
            });
            waitFor(() -> device.sessions() == 0, "the session's end at the device");
            waitFor(() -> partner.getState() == ConnectState.OFFLINE, "partner offline");
            String log = new String(Files.readAllBytes(new File(BridgePathUtils.getBridgeLogDir(), history.getLogName()).toPath()),
                    StandardCharsets.UTF_8);
            assertTrue(log.contains("User Access Verification\n\nUsername:"), log);
        }
    }

    @Test
    void partnerWhoseMonitorDoesNotAnswerIsLeft() throws Exception {
        FXMLLoader loader = BridgeTestEnv.context().get(FXMLLoader.class);
        AtomicBoolean left = new AtomicBoolean();
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int noMonitor = closed.getLocalPort();
            closed.close();
            ConnectBean partner = new ConnectBean("20240002", "5678");
            partner.setClient(new BridgeControllerClient(BridgeProperties.HOST, BridgeProperties.PORT, partner.getAgentId(),
                    partner.getValidateCode()) {
                @Override
                public ApplyTunnelOutput applyAndOpenTunnel(ProtocolEnum protocol, String targetHost, Number targetPort) {
                    // the partner's agent answers the relay, but its monitor service does not
                    return new ApplyTunnelOutput("no-monitor", protocol, "127.0.0.1", noMonitor);
                }

                @Override
                public void disconnect() {
                    left.set(true);
                    super.disconnect();
                }
            });
            fx(() -> {
                StackPane pane = FxmlLoaderUtils.load(loader, FXML + "console-main.fxml");
                ConsoleMainController console = loader.getController();
                BridgeTestEnv.root().getChildren().setAll(pane);
                console.appendUser(pane, partner, done -> null);
                return null;
            });
            waitFor(() -> BridgeTestEnv.shownTexts().contains("连接到代理端失败"), "the failed join's message");
            assertTrue(left.get(), "the partner's agent is left");
            assertEquals(ConnectState.OFFLINE, partner.getState());
        }
    }

    @Test
    void copyingSelectedTextDoesNotInterruptTheDevice() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            ConnectBean partner = new ConnectBean("20240003", "5678");
            ConsoleMainController console = openCli(device, partner);
            fx(() -> {
                ConsoleTextArea area = cliTab(partner).getShellPane().getArea();
                area.selectRange(0, 10);
                area.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.C, false, true, false, false));
                area.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "?", "", KeyCode.UNDEFINED, false, false, false, false));
                return null;
            });
            waitFor(() -> device.received().contains("?"), "the key typed after the copy at the device");
            assertFalse(device.received().contains("\u0003"), "Ctrl+C on selected text sent an interrupt");
            fx(() -> {
                console.disconnectAll();
                return null;
            });
        }
    }

    @Test
    void ctrlUClearsTheLineAtTheDevice() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            ConnectBean partner = new ConnectBean("20240004", "5678");
            ConsoleMainController console = openCli(device, partner);
            fx(() -> {
                cliTab(partner).getShellPane().getArea()
                        .fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.U, false, true, false, false));
                return null;
            });
            waitFor(() -> device.received().contains("\u0015"), "Ctrl+U at the device");
            fx(() -> {
                console.disconnectAll();
                return null;
            });
        }
    }

    @Test
    void searchTextReplacedByOtherTextSearchesAllDevices() throws Exception {
        IEclipseContext context = BridgeTestEnv.context();
        CustomerVo customer = new CustomerVo();
        customer.setName("客户搜索");
        ContextInjectionFactory.make(CustomerService.class, context).saveOrUpdate(customer);
        String customerId = ContextInjectionFactory.make(CustomerService.class, context).selectByName("客户搜索").getId();
        DeviceService deviceService = ContextInjectionFactory.make(DeviceService.class, context);
        for (String ip : new String[] {"10.0.0.1", "10.0.1.2"}) {
            Device device = new Device();
            device.setCustomerId(customerId);
            device.setGroupId("");
            device.setIp(ip);
            deviceService.saveOrUpdate(device);
        }
        DeviceTableView view = fx(() -> new DeviceTableView("客户搜索", new ConnectBean("20240005", "5678"), context));
        @SuppressWarnings("unchecked")
        TableView<DeviceVo> table = (TableView<DeviceVo>) view.lookup("#deviceTableView");
        TextField search = (TextField) view.lookup("#searchText");
        waitFor(() -> table.getItems().size() == 2, "the customer's devices");
        List<String> shown = fx(() -> {
            search.setText("10.0.0");
            // the user pastes other text of the same length over the search text
            search.setText("10.0.1");
            return table.getItems().stream().map(DeviceVo::getIp).collect(Collectors.toList());
        });
        assertEquals(List.of("10.0.1.2"), shown);
    }

    /** Joins the partner's agent through the relay and opens a Telnet CLI to the device, up to its prompt. */
    private static ConsoleMainController openCli(DeviceStandIn device, ConnectBean partner) throws Exception {
        FXMLLoader loader = BridgeTestEnv.context().get(FXMLLoader.class);
        partner.setClient(new BridgeControllerClient(BridgeProperties.HOST, BridgeProperties.PORT, partner.getAgentId(),
                partner.getValidateCode()));
        CountDownLatch joined = new CountDownLatch(1);
        AtomicReference<ConsoleMainController> console = new AtomicReference<>();
        StackPane page = fx(() -> {
            StackPane pane = FxmlLoaderUtils.load(loader, FXML + "console-main.fxml");
            console.set(loader.getController());
            BridgeTestEnv.root().getChildren().setAll(pane);
            console.get().appendUser(pane, partner, done -> {
                joined.countDown();
                return null;
            });
            return pane;
        });
        assertTrue(joined.await(30, TimeUnit.SECONDS), "joined the partner's agent");
        waitFor(() -> page.lookup("#ipTextField") != null, "console tab");
        fx(() -> {
            ((TextField) page.lookup("#ipTextField")).setText("127.0.0.1");
            ((Button) page.lookup("#cliBtn")).fire();
            return null;
        });
        waitFor(() -> page.lookup("#portTextField") != null, "CLI form");
        fx(() -> {
            ((TextField) page.lookup("#portTextField")).setText(String.valueOf(device.telnetPort()));
            ((Button) page.lookup("#connectBtn")).fire();
            return null;
        });
        waitFor(() -> cliTab(partner) != null && cliTab(partner).getShellPane().getArea().isEditable()
                && cliTab(partner).getShellPane().getArea().getText().contains("Username:"), "the device's prompt in the CLI tab");
        return console.get();
    }

    private static CliTab cliTab(ConnectBean partner) {
        return ConsoleMainController.getUserMap().getOrDefault(partner.getAgentId(), java.util.List.of()).stream()
                .filter(CliTab.class::isInstance).map(CliTab.class::cast).findFirst().orElse(null);
    }
}
