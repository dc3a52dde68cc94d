// Stand-in for the maker's remote-access library (mbs): the controller's client of the relay. This
// stand-in is a loopback relay: the agent is this machine, a tunnel is a loopback port carried to its
// target, and the agent's monitor service runs in process (LoopbackAgent).
package com.prirarix.mbs.bridge.client.client;

import com.prirarix.mbs.bridge.client.event.ControllerListener;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;
import com.prirarix.mbs.bridge.core.exception.ErrorType;
import com.prirarix.mbs.bridge.core.exception.RpcException;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeControllerClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeControllerClient.class);

    private static final int PING_TIMEOUT_MILLIS = 3000;

    private final String host;

    private final int port;

    private final String agentId;

    private final String validateCode;

    private volatile String controllerId;

    private volatile String controllerName;

    private volatile ControllerListener controllerListener;

    private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();

    private final Map<ProtocolEnum, LoopbackAgent> localServers = new ConcurrentHashMap<>();

    public BridgeControllerClient(String host, int port, String agentId, String validateCode) {
        this.host = host;
        this.port = port;
        this.agentId = agentId;
        this.validateCode = validateCode;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    public void setControllerListener(ControllerListener controllerListener) {
        this.controllerListener = controllerListener;
    }

    public void connect() throws IOException {
        LOGGER.info("controller {} ({}) joined agent {} on the loopback relay (configured relay {}:{})", controllerName, controllerId,
                agentId, host, port);
    }

    /** Leaves the agent: closes every tunnel and local server opened through this client. */
    public void disconnect() {
        List<Closeable> open = new ArrayList<>(tunnels.values());
        open.addAll(localServers.values());
        tunnels.clear();
        localServers.clear();
        for (Closeable closeable : open) {
            try {
                closeable.close();
            } catch (IOException e) {
                LOGGER.debug("close", e);
            }
        }
    }

    /** The agent checks that it reaches the host; IOException if not. */
    public void pingTest(String targetHost) throws IOException {
        if (!InetAddress.getByName(targetHost).isReachable(PING_TIMEOUT_MILLIS)) {
            throw new IOException(targetHost + " is not reachable from the agent");
        }
    }

    /** The agent starts a local server; this agent has the monitor service only. */
    public StartLocalServerOutput startLocalServer(StartLocalServerInput input) throws IOException {
        if (input.getProtocol() != ProtocolEnum.MONITOR) {
            throw new RpcException(ErrorType.SERVER_ERROR, "the loopback agent has no " + input.getProtocol() + " server");
        }
        LoopbackAgent agent = new LoopbackAgent(input.getSuggestedPort());
        LoopbackAgent old = localServers.put(input.getProtocol(), agent);
        if (old != null) {
            old.close();
        }
        return new StartLocalServerOutput(agent.getHost(), agent.getPort(), null, null);
    }

    public void stopLocalServer(ProtocolEnum protocol) throws IOException {
        LoopbackAgent agent = localServers.remove(protocol);
        if (agent != null) {
            agent.close();
        }
    }

    /** Opens a tunnel to targetHost:targetPort as the agent reaches it. */
    public ApplyTunnelOutput applyAndOpenTunnel(ProtocolEnum protocol, String targetHost, Number targetPort) throws IOException {
        Tunnel tunnel = new Tunnel(targetHost, targetPort.intValue());
        String tunnelId = UUID.randomUUID().toString();
        tunnels.put(tunnelId, tunnel);
        return new ApplyTunnelOutput(tunnelId, protocol, tunnel.getHost(), tunnel.getPort());
    }

    public void closeTunnel(String tunnelId) throws IOException {
        Tunnel tunnel = tunnels.remove(tunnelId);
        if (tunnel != null) {
            tunnel.close();
        }
    }
}
