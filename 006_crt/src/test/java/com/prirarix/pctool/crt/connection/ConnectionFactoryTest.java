package com.prirarix.pctool.crt.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.DeviceStandIn;

class ConnectionFactoryTest {

    private static final String PROMPT = "R1#";

    @TempDir
    Path tmp;

    @Test
    void telnetSessionLogsInAndRunsADeviceScript() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            URI uri = new URIUtil.Builder("telnet", "127.0.0.1", device.telnetPort())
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
                assertEquals(1, crt.screen.waitForStrings(PROMPT, 5));

                // a device script drives the session through the SecureCRT-style objects
                ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
                engine.put("crt", crt);
                Object out = engine.eval("crt.Screen.Synchronous = true;\n"
                        + "crt.Screen.Send('show version\\r\\n');\n"
                        + "crt.Screen.ReadString('" + PROMPT + "', 5);");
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
        try (DeviceStandIn device = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            URI uri = new URIUtil.Builder("ssh", "127.0.0.1", device.sshPort())
                    .setUsername("admin").setPassword("secret").build();
            Connection connection = ConnectionFactory.create(uri, (Path) null, null);
            CRT crt = new CRT(connection);
            connection.open();
            try {
                assertEquals(1, crt.screen.waitForStrings(PROMPT, 5));
                crt.screen.send("show version\r");
                String out = crt.screen.readString(PROMPT, 5);
                assertTrue(out.contains("G1ABC123"), out);
            } finally {
                connection.close();
            }

            URI wrong = new URIUtil.Builder("ssh", "127.0.0.1", device.sshPort())
                    .setUsername("admin").setPassword("nope").build();
            Connection refused = ConnectionFactory.create(wrong, (Path) null, null);
            new CRT(refused);
            assertThrows(RiipLoginException.class, refused::open);
        }
    }

    @Test
    void aScriptReadsThePromptUpToTheCursorFromTheScreen() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            URI uri = new URIUtil.Builder("ssh", "127.0.0.1", device.sshPort())
                    .setUsername("admin").setPassword("secret").build();
            Connection connection = ConnectionFactory.create(uri, (Path) null, ScreenSimulate.create(80, 24, "VT100"));
            CRT crt = new CRT(connection);
            connection.open();
            try {
                assertEquals(1, crt.screen.waitForStrings(PROMPT, 5));
                ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
                engine.put("crt", crt);
                Object prompt = engine.eval("var s = crt.Screen;\n"
                        + "s.get(s.CurrentRow, 1, s.CurrentRow, s.CurrentColumn);");
                assertEquals(PROMPT, prompt);
            } finally {
                connection.close();
            }
        }
    }

    @Test
    void aSessionLogHeldByAnotherWriterIsRefusedAndKeepsItsContent() throws Exception {
        URI uri = new URIUtil.Builder("telnet", "127.0.0.1", 23)
                .setUsername("admin").setPassword("secret").build();
        Path log = tmp.resolve("session.log");
        Files.write(log, "R1#show version".getBytes(StandardCharsets.UTF_8));
        try (FileChannel other = FileChannel.open(log, StandardOpenOption.WRITE);
                FileLock held = other.lock()) {
            assertThrows(IOException.class, () -> ConnectionFactory.create(uri, log, null));
        }
        assertEquals("R1#show version", new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
    }
}
