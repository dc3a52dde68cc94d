package com.prirarix.pctool.crt.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionFactoryTest {

    @TempDir
    Path tmp;

    @Test
    void telnetSessionLogsInAndRunsADeviceScript() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread device = new Thread(() -> {
                try (Socket s = server.accept()) {
                    StandInDevice.serve(s.getInputStream(), s.getOutputStream(), true);
                } catch (IOException ignored) {
                }
            });
            device.start();
            URI uri = new URIUtil.Builder("telnet", "127.0.0.1", server.getLocalPort())
                    .setUsername("admin").setPassword("secret").build();
            Path log = tmp.resolve("logs/session.log");
            Connection connection = ConnectionFactory.create(uri, log, null);
            CRT crt = new CRT(connection);
            connection.open();
            try {
                connection.resumeLogWriting();
                assertEquals(1, crt.screen.waitForStrings("Username:", 5));
                crt.screen.send(URIUtil.getUsername(uri) + "\r\n");
                assertEquals(1, crt.screen.waitForStrings("Password:", 5));
                crt.screen.send(URIUtil.getPassword(uri) + "\r\n");
                assertEquals(1, crt.screen.waitForStrings(StandInDevice.PROMPT, 5));

                // a device script drives the session through the SecureCRT-style objects
                ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
                engine.put("crt", crt);
                Object out = engine.eval("crt.Screen.Synchronous = true;\n"
                        + "crt.Screen.Send('show version\\r\\n');\n"
                        + "crt.Screen.ReadString('" + StandInDevice.PROMPT + "', 5);");
                assertTrue(String.valueOf(out).contains("RGOS 11.4(1)B12"), String.valueOf(out));
            } finally {
                connection.close();
            }
            // the session is also written to the log file
            assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("System serial number"));
        }
    }

    @Test
    void sshSessionSendsCommandAndReadsToThePromptAndRefusesAWrongPassword() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey.ser")));
        sshd.setPasswordAuthenticator((user, password, session) -> "admin".equals(user) && "secret".equals(password));
        sshd.setShellFactory(channel -> new DeviceShell());
        sshd.start();
        try {
            URI uri = new URIUtil.Builder("ssh", "127.0.0.1", sshd.getPort())
                    .setUsername("admin").setPassword("secret").build();
            Connection connection = ConnectionFactory.create(uri, (Path) null, null);
            CRT crt = new CRT(connection);
            connection.open();
            try {
                assertEquals(1, crt.screen.waitForStrings(StandInDevice.PROMPT, 5));
                crt.screen.send("show version\r");
                String out = crt.screen.readString(StandInDevice.PROMPT, 5);
                assertTrue(out.contains("G1ABC123"), out);
            } finally {
                connection.close();
            }

            URI wrong = new URIUtil.Builder("ssh", "127.0.0.1", sshd.getPort())
                    .setUsername("admin").setPassword("nope").build();
            Connection refused = ConnectionFactory.create(wrong, (Path) null, null);
            new CRT(refused);
            assertThrows(RiipLoginException.class, refused::open);
        } finally {
            sshd.stop(true);
        }
    }

    /** The stand-in device behind an SSH shell channel (the SSH login already checked the user). */
    private static class DeviceShell implements Command {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;
        private final AtomicBoolean started = new AtomicBoolean();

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
            if (started.compareAndSet(false, true)) {
                Thread t = new Thread(() -> {
                    try {
                        StandInDevice.serve(in, out, false);
                    } catch (IOException ignored) {
                    } finally {
                        exit.onExit(0);
                    }
                });
                t.setDaemon(true);
                t.start();
            }
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }
}
