package com.prirarix.pctool.plugins.inspect;

import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

/**
 * A telnet-ish device on a free local port: "Username:"/"Password:" (admin/secret), prompt "R1#", answers
 * "show version" and "show run"/"show running-config", echoes other lines.
 */
final class StandInDevice implements AutoCloseable {
    static final String CONFIG = "hostname R1\r\ninterface GigabitEthernet 0/1\r\n ip address 192.168.1.1 255.255.255.0\r\nend\r\n";

    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    StandInDevice() throws IOException {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Adds the stand-in to the device list with the test template. */
    Device register() throws Exception {
        Device device = new Device();
        device.setName("R1");
        device.setIp("127.0.0.1");
        device.setPort(server.getLocalPort());
        device.setProtocol("telnet");
        device.setEncoding("utf-8");
        device.setUsername("admin");
        device.setPassword("secret");
        device.setModel("S5750");
        device.setType(DeviceType.SWITCHER);
        device.setPluginId(OfflineInspectJobTest.TEMPLATE_ID);
        InspectTestEnv.make(DeviceDao.class).insert(device);
        return device;
    }

    private static void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            write(out, "\r\nUsername:");
            String user = readLine(in);
            write(out, "\r\nPassword:");
            if (!"admin".equals(user) || !"secret".equals(readLine(in))) {
                write(out, "\r\n% Login invalid\r\n");
                return;
            }
            write(out, "\r\nR1#");
            for (String line; (line = readLine(in)) != null && !"exit".equals(line); ) {
                String answer = line.equals("show version") ? OfflineInspectJobTest.VERSION
                        : line.startsWith("show run") ? CONFIG : "";
                write(out, line + "\r\n" + answer + "R1#");
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** A line ends at CR, LF or NUL; empty lines are skipped; telnet options (IAC ...) are dropped. */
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
                break;
            }
        }
        return sb.length() == 0 ? null : sb.toString().trim();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
