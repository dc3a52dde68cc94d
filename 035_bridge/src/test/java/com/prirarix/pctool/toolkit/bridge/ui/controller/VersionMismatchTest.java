package com.prirarix.pctool.toolkit.bridge.ui.controller;

import static com.prirarix.pctool.toolkit.bridge.BridgeTestEnv.fx;
import static com.prirarix.pctool.toolkit.bridge.BridgeTestEnv.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.prirarix.mbs.bridge.client.client.BridgeControllerClient;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.toolkit.bridge.BridgeTestEnv;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.util.BridgeProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

/**
 * Connection error path: an agent whose monitor refuses our protocol version is a version mismatch, not a failed
 * connection, and leads to the update check (no p2 update site reachable here).
 */
class VersionMismatchTest {

    @Test
    void agentOfAnotherProtocolVersionLeadsToTheUpdateCheck() throws Exception {
        FXMLLoader loader = BridgeTestEnv.context().get(FXMLLoader.class);
        try (ServerSocket olderAgent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread monitor = new Thread(() -> {
                try (Socket socket = olderAgent.accept()) {
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    socket.getOutputStream().write(("FAIL " + Base64.getEncoder()
                            .encodeToString("协议版本不一致".getBytes(StandardCharsets.UTF_8)) + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // test over
                }
            });
            monitor.setDaemon(true);
            monitor.start();
            ConnectBean partner = new ConnectBean("20249999", "5678");
            partner.setClient(new BridgeControllerClient(BridgeProperties.HOST, BridgeProperties.PORT, partner.getAgentId(),
                    partner.getValidateCode()) {
                @Override
                public ApplyTunnelOutput applyAndOpenTunnel(ProtocolEnum protocol, String targetHost, Number targetPort) {
                    // this partner's agent runs a monitor of another protocol version
                    return new ApplyTunnelOutput("older-agent", protocol, "127.0.0.1", olderAgent.getLocalPort());
                }
            });
            AtomicBoolean joined = new AtomicBoolean();
            fx(() -> {
                StackPane pane = FxmlLoaderUtils.load(loader, "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/console-main.fxml");
                ConsoleMainController console = loader.getController();
                BridgeTestEnv.root().getChildren().setAll(pane);
                console.appendUser(pane, partner, done -> {
                    joined.set(true);
                    return null;
                });
                return null;
            });
            waitFor(() -> BridgeTestEnv.shownTexts().contains("控制端软件更新检测失败"), "the update check's answer");
            assertFalse(fx(BridgeTestEnv::shownTexts).contains("连接到代理端失败"));
            assertFalse(joined.get());
        }
    }
}
