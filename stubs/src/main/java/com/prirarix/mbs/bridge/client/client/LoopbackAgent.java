// Stand-in for the maker's remote-access library (mbs): the agent side of the stand-in relay, on this
// machine: its monitor service answers the controller's calls and takes the session log.
package com.prirarix.mbs.bridge.client.client;

import com.prirarix.mbs.monitor.core.misc.RpcChannel;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoopbackAgent implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoopbackAgent.class);

    private final ServerSocket server;

    private final Set<RpcChannel> channels = ConcurrentHashMap.newKeySet();

    /** Listens on the suggested loopback port, or on a free one if that is taken. */
    LoopbackAgent(int suggestedPort) throws IOException {
        ServerSocket socket;
        try {
            socket = new ServerSocket(suggestedPort, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        server = socket;
        Thread acceptor = new Thread(this::acceptLoop, "loopback-agent-monitor-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    String getHost() {
        return server.getInetAddress().getHostAddress();
    }

    int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                RpcChannel channel = new RpcChannel(socket);
                if (!channel.acceptHello()) {
                    channel.close();
                    continue;
                }
                channel.setCallHandler(this::handleCall);
                channels.add(channel);
                channel.start("loopback-agent-" + socket.getPort());
            } catch (IOException e) {
                if (!server.isClosed()) {
                    LOGGER.warn("loopback agent accept", e);
                }
            }
        }
    }

    /** The agent's monitor methods. */
    private String handleCall(String method, String params) {
        switch (method) {
            case "pingTest":
                return params;
            case "cliUpload":
                LOGGER.info("session log from controller: {}", params);
                return "";
            case "activeCommPortList":
                // this agent has no serial ports to offer
                return "[]";
            default:
                // e.g. requestDeviceForm: accepted, nobody sits at this agent to answer
                return "";
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        channels.forEach(RpcChannel::close);
        channels.clear();
    }
}
