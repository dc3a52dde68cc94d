package com.prirarix.pctool.plugins.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A tiny telnet-ish network device on a free local port: asks "Username:" and "Password:" (admin/secret),
 * then shows the prompt "R1#" and answers "show version"; any other line is echoed.
 */
public final class StandInDevice implements AutoCloseable {
    public static final String PROMPT = "R1#";
    public static final String VERSION = "System description      : Prirarix Switch(S5750) By Prirarix Networks\r\n"
            + "System software version : RGOS 11.4(1)B12\r\n"
            + "System serial number    : G1ABC123\r\n";

    private final ServerSocket server;

    public StandInDevice() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "stand-in-device-session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in-device");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            write(out, "\r\nUsername:");
            String user = readLine(in);
            write(out, "\r\nPassword:");
            String password = readLine(in);
            if (!"admin".equals(user) || !"secret".equals(password)) {
                write(out, "\r\n% Login invalid\r\n");
                return;
            }
            write(out, "\r\n" + PROMPT);
            String line;
            while ((line = readLine(in)) != null) {
                if ("show version".equals(line)) {
                    write(out, line + "\r\n" + VERSION + PROMPT);
                } else if ("exit".equals(line)) {
                    return;
                } else {
                    write(out, line + "\r\n" + PROMPT);
                }
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** A line ends at CR or LF; empty lines are skipped; telnet option bytes (IAC ...) are dropped. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == 255) {
                int cmd = in.read();
                if (cmd >= 251 && cmd <= 254) {
                    in.read();
                }
                continue;
            }
            if (c == '\r' || c == '\n' || c == 0) {
                if (sb.length() == 0) {
                    continue;
                }
                return sb.toString().trim();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString().trim();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
