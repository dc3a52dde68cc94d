package com.prirarix.pctool.toolkit.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A device in the agent's network, on this machine: greets with a prompt and keeps what it receives. */
public class StandInDevice implements AutoCloseable {

    private final ServerSocket server;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private volatile boolean ended;

    public StandInDevice(String greeting) throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream()) {
                out.write(greeting.getBytes(StandardCharsets.UTF_8));
                out.flush();
                int b;
                while ((b = in.read()) != -1) {
                    synchronized (received) {
                        received.write(b);
                    }
                }
            } catch (IOException closed) {
            }
            ended = true;
        }, "stand-in-device");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public String received() {
        synchronized (received) {
            return received.toString(StandardCharsets.UTF_8);
        }
    }

    public boolean ended() {
        return ended;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
