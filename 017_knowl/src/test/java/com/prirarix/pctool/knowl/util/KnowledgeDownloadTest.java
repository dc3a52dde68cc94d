package com.prirarix.pctool.knowl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.downloader.CloudDownloadTask;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.knowl.service.download.DocDownloadManager;
import com.prirarix.pctool.knowl.service.download.event.AllDownloadFinishedEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch download of the documents tab: the list the page hands over (KnowledgeUtils.batchDownloadDoc) becomes
 * download tasks that ask an in-test stand-in of the cloud for each file's address and fetch it into the
 * user's download folder; an entry whose path leaves that folder is dropped.
 */
class KnowledgeDownloadTest {

    @TempDir
    static Path dir;

    @Test
    void theListOfThePageIsDownloadedIntoTheUsersFolder() throws Exception {
        StringBuilder asked = new StringBuilder();
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + cloud.getAddress().getPort();
        cloud.createContext("/", exchange -> {
            byte[] body;
            if (exchange.getRequestURI().getPath().equals("/app/getFileDownloadUrl")) {
                asked.append(exchange.getRequestHeaders().getFirst("token")).append(' ')
                        .append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = ("{\"code\":\"ok\",\"data\":\"" + base + "/files/1001.pdf\"}").getBytes(StandardCharsets.UTF_8);
            } else {
                body = "%PDF-1.4 S5750".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        cloud.start();
        System.setProperty("pctool.base-url", base);
        // the workspace is "<user.dir>\workspace" (005 PathUtils): keep it inside the temp folder
        System.setProperty("user.dir", dir.resolve("run").toString());
        User user = new User();
        user.setUserId("u1001");
        user.setUserName("engineer");
        user.setToken("t-1001");
        user.setUserType(UserType.PARTENR);
        KnowledgeUtils utils = KnowledgeUtils.getInstance();
        utils.setUser(user);

        JsonArray list = JsonParser.parseString("["
                + "{'title':'S5750 安装手册','docType':'pdf','source':'knowledge','fileId':'1001','thirdDimension':'交换机',"
                + "'fourthDimension':'S57','fifthDimension':'S5750','sixthDimension':'手册'},"
                + "{'title':'x','docType':'pdf','source':'knowledge','fileId':'1002','thirdDimension':'..',"
                + "'fourthDimension':'..','fifthDimension':'..','sixthDimension':'..'}]").getAsJsonArray();
        Method parse = KnowledgeUtils.class.getDeclaredMethod("parseArrayToTask", JsonArray.class);
        parse.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<CloudDownloadTask> tasks = (List<CloudDownloadTask>) parse.invoke(utils, list);
        assertEquals(1, tasks.size());

        CompletableFuture<Boolean> finished = new CompletableFuture<>();
        Object listener = new Object() {
            @Subscribe
            public void allDone(AllDownloadFinishedEvent event) {
                finished.complete(true);
            }
        };
        EventBusUtils.getEventBus().register(listener);
        DocDownloadManager manager = new DocDownloadManager();
        tasks.forEach(manager::addTask);
        manager.start();
        finished.get(30, TimeUnit.SECONDS);
        EventBusUtils.getEventBus().unregister(listener);
        cloud.stop(0);

        File file = utils.getDestFile("交换机//S57//S5750//手册//S5750 安装手册.pdf");
        assertEquals("%PDF-1.4 S5750", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("true", utils.checkDocExist("交换机//S57//S5750//手册//S5750 安装手册.pdf"));
        assertTrue(asked.toString().startsWith("t-1001 source=knowledge&fileId=1001"), asked.toString());
        // a search result's download address gives the file name (KnowledgeUtils.downloadSearchDoc)
        assertEquals("安装手册.pdf", utils.getFileNameByUrl(base + "/doc/%E5%AE%89%E8%A3%85%E6%89%8B%E5%86%8C.pdf?sign=1"));
    }

    @Test
    void theNextBatchOnTheSameManagerEndsToo() throws Exception {
        // KnowledgeUtils keeps one manager and clears it after each batch; here each batch is one file whose
        // address cannot be asked for (a user without an id), so it ends at once as failed
        DocDownloadManager manager = new DocDownloadManager();
        for (String name : new String[] {"first.pdf", "second.pdf"}) {
            CompletableFuture<Boolean> finished = new CompletableFuture<>();
            Object listener = new Object() {
                @Subscribe
                public void allDone(AllDownloadFinishedEvent event) {
                    finished.complete(true);
                }
            };
            EventBusUtils.getEventBus().register(listener);
            manager.addTask(new CloudDownloadTask("knowledge", name, dir.resolve(name).toFile(), new User()));
            manager.start();
            try {
                finished.get(10, TimeUnit.SECONDS);
            } finally {
                EventBusUtils.getEventBus().unregister(listener);
            }
            manager.clearTask();
        }
    }
}
