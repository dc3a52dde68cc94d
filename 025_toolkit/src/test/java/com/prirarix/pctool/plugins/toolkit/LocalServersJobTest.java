package com.prirarix.pctool.plugins.toolkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.prirarix.pctool.plugins.toolkit.handle.FtpClientHandle;
import com.prirarix.pctool.plugins.toolkit.handle.FtpServerToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.SyslogServiceToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitService;
import com.prirarix.pctool.plugins.toolkit.util.TFTPServerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Toolbox's local servers and the TFTP server of the patch upgrade: servers the tools start on this machine, reached from
 * loopback. FTP server and FTP client are both the Toolbox's own tools; syslog (UDP 514) and TFTP (UDP 69)
 * listen on the fixed ports the code names.
 */
class LocalServersJobTest {

    private static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        ToolkitTestEnv.toolkitService();
        FileUtils.deleteDirectory(new File("servers"));
        dir = Files.createDirectories(Path.of("servers"));
    }

    private static <T> T handle(Class<T> type) {
        return type.cast(ToolkitService.HANDLES.stream().filter(type::isInstance).findFirst().orElseThrow());
    }

    @Test
    void ftpServerToolServesTheFtpClientTool() throws Exception {
        Path home = Files.createDirectories(dir.resolve("ftp-home"));
        Path local = Files.createDirectories(dir.resolve("ftp-local"));
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        FtpServerToolkitHandle server = handle(FtpServerToolkitHandle.class);
        assertTrue(server.start(port, 60, "admin", "secret", home.toString()));
        try {
            FtpClientHandle client = handle(FtpClientHandle.class);
            assertEquals("success", client.connect("127.0.0.1", port, "admin", "secret").get("data"));
            File config = Files.writeString(local.resolve("config.txt"), "hostname SW1\n").toFile();
            assertEquals("success", client.uploadFileToFtp("/", config.getPath()).get("success"), "upload");
            assertEquals("hostname SW1\n", Files.readString(home.resolve("config.txt")));

            Path back = Files.createDirectories(local.resolve("back"));
            assertEquals("success", client.downloadFileFromFtp("/", "config.txt", back.toString()).get("success"), "download");
            assertEquals("hostname SW1\n", Files.readString(back.resolve("config.txt")));
            assertTrue(server.log().contains("ftpServer启动成功"));
        } finally {
            server.stop();
        }
    }

    @Test
    void ftpClientToolDownloadsBinaryFilesIntactAndReportsAMissingOne() throws Exception {
        Path home = Files.createDirectories(dir.resolve("ftp-home-2"));
        Path local = Files.createDirectories(dir.resolve("ftp-local-2"));
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        FtpServerToolkitHandle server = handle(FtpServerToolkitHandle.class);
        assertTrue(server.start(port, 60, "admin", "secret", home.toString()));
        try {
            FtpClientHandle client = handle(FtpClientHandle.class);
            assertEquals("success", client.connect("127.0.0.1", port, "admin", "secret").get("data"));
            byte[] image = {'P', 'K', 0, 13, 10, 13, 10, (byte) 0xff, 10, 0};
            File patch = Files.write(local.resolve("patch.bin"), image).toFile();
            assertEquals("success", client.uploadFileToFtp("/", patch.getPath()).get("success"), "upload");

            Path back = Files.createDirectories(local.resolve("back"));
            assertEquals("success", client.downloadFileFromFtp("/", "patch.bin", back.toString()).get("success"), "download");
            assertArrayEquals(image, Files.readAllBytes(back.resolve("patch.bin")));
            assertTrue(client.downloadFileFromFtp("/", "missing.bin", back.toString()).containsKey("error"));
        } finally {
            server.stop();
        }
    }

    /** The tools serve on the ports written in the code (69, 514): only where this user may open them. */
    static boolean mayBind(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void tftpServerTakesAndGivesFiles() throws Exception {
        assumeTrue(mayBind(69));
        Path root = Files.createDirectories(dir.resolve("tftp"));
        byte[] patch = new byte[1500];
        new Random(7).nextBytes(patch);
        TFTPServerUtils.startTftpServer(root.toString());
        TFTPClient client = new TFTPClient();
        try {
            client.open();
            client.setDefaultTimeout(java.time.Duration.ofSeconds(3));
            client.sendFile("patch.bin", TFTP.BINARY_MODE, new ByteArrayInputStream(patch), InetAddress.getLoopbackAddress(), 69);
            assertArrayEquals(patch, Files.readAllBytes(root.resolve("patch.bin")));
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            client.receiveFile("patch.bin", TFTP.BINARY_MODE, got, InetAddress.getLoopbackAddress(), 69);
            assertArrayEquals(patch, got.toByteArray());
        } finally {
            client.close();
            TFTPServerUtils.stopTftpServer();
        }
    }

    @Test
    void tftpServerTakesAFileAgainAfterAnAbortedUpload() throws Exception {
        assumeTrue(mayBind(69));
        Path root = Files.createDirectories(dir.resolve("tftp-aborted"));
        byte[] patch = new byte[700];
        new Random(9).nextBytes(patch);
        TFTPServerUtils.startTftpServer(root.toString());
        TFTP device = new TFTP();
        TFTPClient client = new TFTPClient();
        try {
            // the device sends the first block, then gives up with an error packet
            device.open();
            device.setDefaultTimeout(java.time.Duration.ofSeconds(3));
            device.send(new TFTPWriteRequestPacket(InetAddress.getLoopbackAddress(), 69, "patch.bin", TFTP.BINARY_MODE));
            TFTPPacket ack = device.receive();
            device.send(new TFTPDataPacket(ack.getAddress(), ack.getPort(), 1, patch, 0, TFTPDataPacket.MAX_DATA_LENGTH));
            device.receive();
            device.send(new TFTPErrorPacket(ack.getAddress(), ack.getPort(), TFTPErrorPacket.UNDEFINED, "aborted"));
            for (int i = 0; i < 30 && Files.exists(root.resolve("patch.bin")); i++) {
                Thread.sleep(100);
            }

            client.open();
            client.setDefaultTimeout(java.time.Duration.ofSeconds(3));
            client.sendFile("patch.bin", TFTP.BINARY_MODE, new ByteArrayInputStream(patch), InetAddress.getLoopbackAddress(), 69);
            assertArrayEquals(patch, Files.readAllBytes(root.resolve("patch.bin")));
        } finally {
            device.close();
            client.close();
            TFTPServerUtils.stopTftpServer();
        }
    }

    @Test
    void syslogServerShowsAndSavesAReceivedMessage() throws Exception {
        assumeTrue(mayBind(514));
        SyslogServiceToolkitHandle syslog = handle(SyslogServiceToolkitHandle.class);
        Path saveDir = Files.createDirectories(dir.resolve("syslog")).toAbsolutePath();
        Thread server = new Thread(() -> syslog.start("2", saveDir.toString()));
        server.start();
        try (DatagramSocket device = new DatagramSocket()) {
            byte[] message = "<189>%LINK-3-UPDOWN: Interface GigabitEthernet 0/1, changed state to down".getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < 50 && !syslog.log().contains("LINK-3-UPDOWN"); i++) {
                device.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), 514));
                Thread.sleep(100);
            }
        } finally {
            syslog.stop();
            server.join(5000);
        }
        // the live view is HTML (the text is escaped, Chinese as character references); the saved log is plain
        assertTrue(syslog.log().contains("127.0.0.1   &#26085;&#24535;ID&#65306;%LINK-3-UPDOWN"), syslog.log());
        File[] saved = saveDir.toFile().listFiles();
        assertTrue(saved != null && saved.length == 1);
        assertTrue(Files.readString(saved[0].toPath()).startsWith("日志来源IP：127.0.0.1   日志ID：%LINK-3-UPDOWN"));
    }
}
