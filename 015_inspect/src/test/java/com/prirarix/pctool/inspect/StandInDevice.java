package com.prirarix.pctool.inspect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A telnet-ish device on a free local port: logs in admin/secret, shows its prompt, answers known commands, echoes the rest. */
public final class StandInDevice implements AutoCloseable {
    static final String VERSION = "System description      : Prirarix Switch(S5750) By Prirarix Networks\r\n"
            + "System software version : RGOS 11.4(1)B12\r\nSystem serial number    : G1ABC123\r\n";

    private final ServerSocket server;

    public StandInDevice(String prompt, Map<String, String> answers) throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, prompt, answers)).start();
                }
            } catch (IOException closed) {
                // close()
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private static void serve(Socket socket, String prompt, Map<String, String> answers) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            write(out, "\r\nUsername:");
            String user = readLine(in);
            write(out, "\r\nPassword:");
            if (!"admin".equals(user) || !"secret".equals(readLine(in))) {
                write(out, "\r\n% Login invalid\r\n");
                return;
            }
            write(out, "\r\n" + prompt);
            for (String line; (line = readLine(in)) != null; ) {
                write(out, line + "\r\n" + answers.getOrDefault(line, "") + prompt);
            }
        } catch (IOException gone) {
            // the client went away
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** A line ends at CR, LF or NUL; empty lines are skipped; telnet option bytes (IAC ...) are dropped. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c == 255) {
                if (in.read() >= 251) {
                    in.read();
                }
            } else if (c != '\r' && c != '\n' && c != 0) {
                sb.append((char) c);
            } else if (sb.length() > 0) {
                return sb.toString().trim();
            }
        }
        return sb.length() == 0 ? null : sb.toString().trim();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
