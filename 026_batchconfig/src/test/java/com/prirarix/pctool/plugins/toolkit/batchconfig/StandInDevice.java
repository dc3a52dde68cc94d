package com.prirarix.pctool.plugins.toolkit.batchconfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A switch "R1": over telnet it asks Username:/Password: (admin/secret); on its console it starts at "R1>" and
 * has a password set on the first "enable". Configuration lines join its running configuration; it knows a few
 * show commands and write; anything else is "% Unknown command.".
 */
final class StandInDevice implements AutoCloseable {
    private final String serialNumber;
    final List<String> config = Collections.synchronizedList(new ArrayList<>(Arrays.asList(
            "hostname R1", "interface GigabitEthernet 0/1", " description old")));
    private ServerSocket server;
    String consolePassword;

    StandInDevice(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    StandInDevice listen() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket session = s) {
                            serve(session.getInputStream(), session.getOutputStream(), false);
                        } catch (IOException ignored) {
                            // gone
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    int port() {
        return server.getLocalPort();
    }

    void serve(InputStream in, OutputStream out, boolean console) throws IOException {
        LineReader reader = new LineReader(in);
        if (!console && (!"admin".equals(reader.ask(out, "\r\nUsername:")) || !"secret".equals(reader.ask(out, "\r\nPassword:")))) {
            return;
        }
        boolean enabled = !console;
        String mode = "";
        // the console is silent until the first line comes
        String line = console ? reader.line() : "";
        while (line != null) {
            String output = "";
            if (line.isEmpty()) {
                output = "";
            } else if (!enabled && (line.equals("en") || line.equals("enable"))) {
                if (consolePassword == null) {
                    write(out, line + "\r\nPlease set the password:");
                    reader.line();
                    write(out, "\r\nPlease check the password:");
                    consolePassword = reader.line();
                    line = "";
                }
                enabled = true;
            } else if (!enabled) {
                output = "% Unknown command.\r\n";
            } else if (line.equals("end") || line.equals("exit") && mode.equals("(config)")) {
                mode = "";
            } else if (line.equals("exit")) {
                mode = mode.isEmpty() ? null : "(config)";
            } else if (!mode.isEmpty()) {
                config.add(line.startsWith("interface") || mode.equals("(config)") ? line : " " + line);
                mode = line.startsWith("interface") ? "(config-if)" : mode;
            } else if (line.equals("configure terminal")) {
                mode = "(config)";
            } else if (line.equals("show version")) {
                output = "System description      : Prirarix Switch(S5750) By Prirarix Networks\r\n"
                        + "System software version : RGOS 11.4(1)B12\r\nSystem serial number    : " + serialNumber + "\r\n";
            } else if (line.equals("show run")) {
                output = "Building configuration...\r\n" + String.join("\r\n", config) + "\r\nend\r\n";
            } else if (line.equals("show ip int b")) {
                output = "Interface        IP-Address(Pri)   Status\r\nVLAN 1           192.168.1.1/24    up\r\n";
            } else if (line.equals("write")) {
                output = "Building configuration...\r\n[OK]\r\n";
            } else if (!line.startsWith("terminal ")) {
                output = "% Unknown command.\r\n";
            }
            if (mode == null) {
                return;
            }
            write(out, line + "\r\n" + output + "R1" + mode + (enabled ? "#" : ">"));
            line = reader.line();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Lines end at CR, LF or CR LF (CR NUL); telnet options (IAC ...) are dropped. */
    private static final class LineReader {
        private final InputStream in;
        private boolean afterCr;

        LineReader(InputStream in) {
            this.in = in;
        }

        String line() throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c == 255) {
                    in.skip(in.read() >= 251 ? 1 : 0);
                    continue;
                }
                boolean skip = afterCr && (c == '\n' || c == 0);
                afterCr = c == '\r';
                if (c == '\r' || c == '\n' && !skip) {
                    return sb.toString().trim();
                } else if (!skip) {
                    sb.append((char) c);
                }
            }
            return null;
        }

        String ask(OutputStream out, String prompt) throws IOException {
            String line;
            do {
                write(out, prompt);
            } while ((line = line()) != null && line.isEmpty());
            return line;
        }
    }
}
