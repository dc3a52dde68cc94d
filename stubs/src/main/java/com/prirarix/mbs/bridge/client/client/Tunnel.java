// Stand-in for the maker's remote-access library (mbs): a tunnel of the stand-in relay: a loopback port
// whose connections are carried to the target the agent reaches.
package com.prirarix.mbs.bridge.client.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Tunnel implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Tunnel.class);

    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;

    private final ServerSocket server;

    private final String targetHost;

    private final int targetPort;

    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    Tunnel(String targetHost, int targetPort) throws IOException {
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "tunnel-" + getPort() + "->" + targetHost + ":" + targetPort);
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
                Socket inbound = server.accept();
                Socket outbound = new Socket();
                try {
                    outbound.connect(new InetSocketAddress(targetHost, targetPort), CONNECT_TIMEOUT_MILLIS);
                } catch (IOException e) {
                    LOGGER.warn("tunnel target {}:{} not reachable", targetHost, targetPort, e);
                    inbound.close();
                    outbound.close();
                    continue;
                }
                sockets.add(inbound);
                sockets.add(outbound);
                pump(inbound, outbound);
                pump(outbound, inbound);
            } catch (IOException e) {
                if (!server.isClosed()) {
                    LOGGER.warn("tunnel accept", e);
                }
            }
        }
    }

    /** Copies one direction; at its end both sockets close. */
    private void pump(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                in.transferTo(out);
            } catch (IOException e) {
                LOGGER.debug("tunnel stream ended", e);
            } finally {
                closeQuietly(from);
                closeQuietly(to);
            }
        }, "tunnel-pump-" + from.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private void closeQuietly(Socket socket) {
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException e) {
            LOGGER.debug("close", e);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        sockets.forEach(this::closeQuietly);
    }
}
