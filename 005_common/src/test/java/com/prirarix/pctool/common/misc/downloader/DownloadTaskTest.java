package com.prirarix.pctool.common.misc.downloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskState;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskType;
import com.prirarix.pctool.common.util.network.DownloadUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Downloads from an HTTP server on this machine.
 */
class DownloadTaskTest {

    private static final byte[] BODY = new byte[200_000];

    private static final CountDownLatch RELEASE_SLOW = new CountDownLatch(1);

    private static HttpServer server;

    private static String base;

    @TempDir
    File dir;

    @BeforeAll
    static void startServer() throws IOException {
        new Random(7).nextBytes(BODY);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tool.zip", exchange -> send(exchange, DigestUtils.md5Hex(BODY)));
        server.createContext("/broken.zip", exchange -> send(exchange, DigestUtils.md5Hex("other")));
        server.createContext("/missing.zip", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", "//cdn.example/tool.zip");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/slow.zip", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 10);
                out.flush();
                RELEASE_SLOW.await(10, TimeUnit.SECONDS);
                out.write(BODY, 10, BODY.length - 10);
            } catch (InterruptedException | IOException e) {
                // the client may have gone
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange exchange, String md5) throws IOException {
        exchange.getResponseHeaders().add("Content-MD5", md5);
        exchange.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(BODY);
        }
    }

    @AfterAll
    static void stopServer() {
        RELEASE_SLOW.countDown();
        server.stop(0);
    }

    @Test
    void downloadReportsProgressThenCheckedFile() throws IOException {
        File file = new File(dir, "tool.zip");
        DownloadTask task = new DownloadTask(base + "/tool.zip", file);
        List<Integer> progress = new ArrayList<>();
        List<Boolean> checked = new ArrayList<>();
        task.addDownloadProgressEventListener(event -> {
            assertEquals("tool.zip", event.getMessage());
            progress.add(event.getProgress());
        });
        task.addDownloadFileCheckedEventListener(event -> checked.add(event.isIntegral()));

        task.run();

        assertEquals(100, progress.get(progress.size() - 1));
        assertTrue(progress.size() > 2);
        assertEquals(List.of(true), checked);
        assertEquals(DownloadTaskState.DOWNLOADED, task.getState());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    void serverMd5IsCheckedUnlessNormalType() {
        DownloadTask checkedTask = new DownloadTask(base + "/broken.zip", new File(dir, "a.zip"));
        List<Boolean> checked = new ArrayList<>();
        checkedTask.addDownloadFileCheckedEventListener(event -> checked.add(event.isIntegral()));
        checkedTask.run();

        DownloadTask normalTask = new DownloadTask(base + "/broken.zip", new File(dir, "b.zip"));
        normalTask.setDownloadTaskType(DownloadTaskType.DOWNLOAD_NORMAL);
        normalTask.addDownloadFileCheckedEventListener(event -> checked.add(event.isIntegral()));
        normalTask.run();

        assertEquals(List.of(false, true), checked);
        assertEquals(DownloadTaskState.ABORTED, checkedTask.getState());
    }

    @Test
    void missingFileEndsInExceptionEvent() {
        DownloadTask task = new DownloadTask(base + "/missing.zip", new File(dir, "missing.zip"));
        List<DownloadTaskState> failures = new ArrayList<>();
        task.addDownloadExceptionEventListener(event -> failures.add(event.getDownloadTask().getState()));
        task.addDownloadFileCheckedEventListener(event -> failures.add(null));
        task.run();
        assertEquals(List.of(DownloadTaskState.FILENOTFOUND), failures);
    }

    @Test
    void managerFindsRunningTaskByFileNameAndCancelsItOnce() throws Exception {
        DownloadTask task = new DownloadTask(base + "/slow.zip", new File(dir, "slow.zip"));
        AtomicInteger cancelled = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        task.addDownloadCancelledEventListener(event -> {
            cancelled.incrementAndGet();
            done.countDown();
        });
        DownloadManager manager = DownloadManager.getInstance();
        manager.addTask(task);
        assertSame(task, manager.getTask("slow.zip"));
        while (task.getState() != DownloadTaskState.DOWNLOADING) {
            Thread.sleep(10);
        }

        manager.removeTask(task);
        RELEASE_SLOW.countDown();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        Thread.sleep(100);
        assertEquals(1, cancelled.get());
        assertEquals(DownloadTaskState.CANCELLED, task.getState());
        assertNull(manager.getTask("slow.zip"));
    }

    @Test
    void redirectUrlIsTheLocationOrTheLinkItself() throws IOException {
        assertEquals("//cdn.example/tool.zip", DownloadUtils.getRedirectUrl(base + "/redirect"));
        assertEquals(base + "/tool.zip", DownloadUtils.getRedirectUrl(base + "/tool.zip"));
    }
}
