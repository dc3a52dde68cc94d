// Stand-in for a network device (a Prirarix switch or wireless controller), which cannot be had here: a CLI on
// loopback ports, over telnet (it asks user name and password) and SSH (the SSH login checks them), and on a console
// line given as two streams. The program's device jobs (login, connection test, collection, inspection, config
// backup, batch configuration) drive it as they drive a device.
package standin.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * A device with a host name (its prompt), a "show version" of its own (description with the model in parentheses,
 * software version, serial number), a running configuration that configuration lines join, and, for a wireless
 * controller, its access points.
 * <ul>
 * <li>telnet: "User Access Verification", Username:/Password: (wrong: "% Login invalid" and the session ends), then
 * the privileged prompt {@code <hostname>#};</li>
 * <li>SSH: the SSH login checks user and password, then the privileged prompt;</li>
 * <li>console: silent until the first line, user mode {@code <hostname>>}; the first "enable" sets its password.</li>
 * </ul>
 * It knows show version, show running-config, show clock, show ip interface brief, show ap-config summary,
 * configure terminal (then interface, end, exit), write, terminal settings and "!" comments; words may be cut short
 * ("show run", "conf t"). Anything else is "% Unknown command.". Run:
 * {@code java -cp <lib>/* standin.device.DeviceStandIn <telnet port> <ssh port> [user password [controller model]]};
 * with a controller model it is the wireless controller AC1 of that model with three access points.
 */
public class DeviceStandIn implements AutoCloseable {

    private enum Line { TELNET, SSH, CONSOLE }

    public final String hostname;
    public String description = "Prirarix Switch(S5750)";
    public String softwareVersion = "RGOS 11.4(1)B12";
    public final String serialNumber;
    public String user = "admin";
    public String password = "secret";
    public final List<String> config;
    /** Access points (name, IP, MAC, state, software version) of a wireless controller. */
    public final List<String[]> aps = Collections.synchronizedList(new ArrayList<>());
    /** The password the first "enable" on the console set. */
    public volatile String consolePassword;

    private final StringBuffer received = new StringBuffer();
    private final AtomicInteger sessions = new AtomicInteger();
    private ServerSocket telnet;
    private SshServer ssh;

    public DeviceStandIn(String hostname, String serialNumber) {
        this.hostname = hostname;
        this.serialNumber = serialNumber;
        this.config = Collections.synchronizedList(new ArrayList<>(Arrays.asList("hostname " + hostname,
                "interface GigabitEthernet 0/1", " description old", " ip address 192.168.1.1 255.255.255.0")));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        boolean controller = args.length > 4;
        DeviceStandIn device = new DeviceStandIn(controller ? "AC1" : "R1", controller ? "G1AC0001" : "G1ABC123");
        if (args.length > 3) {
            device.user = args[2];
            device.password = args[3];
        }
        if (controller) {
            device.controller(args[4]).aps.addAll(Arrays.asList(
                    new String[] {"ward-3F-01", "10.1.3.1", "0001.0001.0001", "Run", "AP_RGOS 11.9(6)W3B1"},
                    new String[] {"ward-3F-02", "10.1.3.2", "0001.0001.0002", "Run", "AP_RGOS 11.9(6)W3B1"},
                    new String[] {"ward-3F-03", "10.1.3.3", "0001.0001.0003", "Quit", "AP_RGOS 11.1(5)B8"}));
        }
        device.listen(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("device stand-in " + device.hostname + " (" + device.description + ", " + device.softwareVersion
                + ") on telnet 127.0.0.1:" + device.telnetPort() + " and ssh 127.0.0.1:" + device.sshPort() + ", user "
                + device.user + "/" + device.password);
        // its threads are daemons: serve until the process is ended
        Thread.currentThread().join();
    }

    /** Plays a wireless controller of the given model: its show version names it and an AC software version. */
    public DeviceStandIn controller(String model) {
        description = "Prirarix Wireless Controller(" + model + ")";
        softwareVersion = "AC_RGOS 11.9(6)W3B1";
        return this;
    }

    /** Opens its telnet and SSH ports on the loopback address (0: a free port). */
    public DeviceStandIn listen(int telnetPort, int sshPort) throws IOException {
        telnet = new ServerSocket(telnetPort, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!telnet.isClosed()) {
                try {
                    Socket socket = telnet.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            session(s.getInputStream(), s.getOutputStream(), Line.TELNET);
                        } catch (IOException gone) {
                            // the client went away
                        }
                    }, "device-telnet").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "device-telnet-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        ssh = SshServer.setUpDefaultServer();
        ssh.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        ssh.setPort(sshPort);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password.equals(p));
        ssh.setShellFactory(channel -> new Shell());
        ssh.start();
        return this;
    }

    public int telnetPort() {
        return telnet.getLocalPort();
    }

    public int sshPort() {
        return ssh.getPort();
    }

    /** Serves its console line. */
    public void console(InputStream in, OutputStream out) throws IOException {
        session(in, out, Line.CONSOLE);
    }

    /** Everything its sessions received, as typed. */
    public String received() {
        return received.toString();
    }

    /** Sessions open now. */
    public int sessions() {
        return sessions.get();
    }

    @Override
    public void close() throws IOException {
        if (telnet != null) {
            telnet.close();
            ssh.stop(true);
        }
    }

    private void session(InputStream in, OutputStream out, Line line) throws IOException {
        sessions.incrementAndGet();
        try {
            LineReader reader = new LineReader(in);
            if (line == Line.TELNET) {
                String u = reader.ask(out, "\r\nUser Access Verification\r\n\r\nUsername:");
                String p = u == null ? null : reader.ask(out, "\r\nPassword:");
                if (!user.equals(u) || !password.equals(p)) {
                    write(out, "\r\n% Login invalid\r\n");
                    return;
                }
            }
            cli(reader, out, line == Line.CONSOLE);
        } finally {
            sessions.decrementAndGet();
        }
    }

    private void cli(LineReader reader, OutputStream out, boolean console) throws IOException {
        boolean enabled = !console;
        String mode = "";
        // the console is silent until the first line comes
        String line = console ? reader.line() : "";
        while (line != null) {
            String output = "";
            if (line.isEmpty() || line.startsWith("!")) {
                output = "";
            } else if (!enabled && is(line, "enable")) {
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
            } else if (is(line, "end") || is(line, "exit") && mode.equals("(config)")) {
                mode = "";
            } else if (is(line, "exit")) {
                if (mode.isEmpty()) {
                    write(out, line + "\r\n");
                    return;
                }
                mode = "(config)";
            } else if (!mode.isEmpty()) {
                boolean section = line.startsWith("interface");
                config.add(section || mode.equals("(config)") ? line : " " + line);
                mode = section ? "(config-if)" : mode;
            } else if (is(line, "configure terminal")) {
                mode = "(config)";
            } else if (is(line.split("\\s+")[0], "show")) {
                output = show(line);
            } else if (is(line, "write")) {
                output = "Building configuration...\r\n[OK]\r\n";
            } else if (!line.startsWith("terminal ")) {
                output = "% Unknown command.\r\n";
            }
            write(out, line + "\r\n" + output + hostname + mode + (enabled ? "#" : ">"));
            line = reader.line();
        }
    }

    private String show(String line) {
        StringBuilder sb = new StringBuilder();
        if (is(line, "show version")) {
            sb.append("System description      : ").append(description).append(" By Prirarix Networks\r\n")
                    .append("System hardware version : 1.00\r\n")
                    .append("System software version : ").append(softwareVersion).append("\r\n")
                    .append("System serial number    : ").append(serialNumber).append("\r\n");
        } else if (is(line, "show running-config")) {
            sb.append("Building configuration...\r\n");
            synchronized (config) {
                config.forEach(l -> sb.append(l).append("\r\n"));
            }
            sb.append("end\r\n");
        } else if (is(line, "show clock")) {
            sb.append(DateTimeFormatter.ofPattern("HH:mm:ss 'UTC' EEE, MMM d yyyy", Locale.ENGLISH)
                    .format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        } else if (is(line, "show ip interface brief")) {
            sb.append("Interface                  IP-Address(Pri)      Status\r\n");
            String name = null;
            synchronized (config) {
                for (String l : config) {
                    if (l.startsWith("interface ")) {
                        name = l.substring(10);
                    } else if (name != null && l.startsWith(" ip address ")) {
                        String[] a = l.trim().split("\\s+");
                        int bits = Arrays.stream(a[3].split("\\.")).mapToInt(o -> Integer.bitCount(Integer.parseInt(o))).sum();
                        sb.append(String.format("%-27s%-21s%s\r\n", name, a[2] + "/" + bits, "up"));
                    }
                }
            }
        } else if (is(line, "show ap-config summary")) {
            sb.append(String.format("%-17s%-16s%-16s%-7s%s\r\n", "AP Name", "IP Address", "Mac Address", "State", "Software Version"));
            synchronized (aps) {
                aps.forEach(ap -> sb.append(String.format("%-17s%-16s%-16s%-7s%s\r\n", (Object[]) ap)));
            }
        } else {
            sb.append("% Unknown command.\r\n");
        }
        return sb.toString();
    }

    /** The line is the command, each word possibly cut short. */
    private static boolean is(String line, String command) {
        String[] typed = line.trim().toLowerCase(Locale.ROOT).split("\\s+");
        String[] words = command.split(" ");
        if (typed.length != words.length) {
            return false;
        }
        for (int i = 0; i < words.length; i++) {
            if (!words[i].startsWith(typed[i])) {
                return false;
            }
        }
        return true;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The SSH shell channel: the CLI, the user already checked by the SSH login. */
    private final class Shell implements Command {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            this.exit = callback;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            Thread thread = new Thread(() -> {
                try {
                    session(in, out, Line.SSH);
                } catch (IOException gone) {
                    // the client went away
                } finally {
                    exit.onExit(0);
                }
            }, "device-ssh");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }

    /** Lines end at CR, LF or CR LF (CR NUL); telnet options (IAC ...) are dropped; what comes is kept. */
    private final class LineReader {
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
                received.append((char) c);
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
