package com.prirarix.pctool.help.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.basic.dao.UserDao;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.enums.UserType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The feedback form's send: one multipart POST to the platform's feedback/upload with the form as JSON and the
 * chosen images, sent here to a stand-in server that the base-url setting points at.
 */
class FeedbackServiceTest {

    static HttpServer server;
    static volatile String reply;
    static volatile String requested;
    static volatile String received;

    @TempDir
    static Path dir;

    static FeedbackService service;

    @BeforeAll
    static void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath();
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("pctool.base-url", "http://127.0.0.1:" + server.getAddress().getPort());

        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:" + dir.resolve("pctool").toAbsolutePath() + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE");
        String schema = new String(FeedbackServiceTest.class.getResourceAsStream("/sql/do/1.0.0.sql").readAllBytes(),
                StandardCharsets.UTF_8);
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            for (String sql : schema.split(";\\s*\\n")) {
                String text = sql.replaceAll("(?m)^--.*$", "").trim();
                if (!text.isEmpty() && !text.contains("db_version")) {
                    statement.execute(text);
                }
            }
        }
        IEclipseContext context = EclipseContextFactory.create();
        context.set(DataSource.class, dataSource);
        User user = new User();
        user.setUserId("u100");
        user.setUserName("张三");
        user.setUserType(UserType.PARTENR);
        user.setLogin(true);
        ContextInjectionFactory.make(UserDao.class, context).insert(user);
        service = ContextInjectionFactory.make(FeedbackService.class, context);
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void sendsTheFormAndImagesOfTheLoggedInUser() throws Exception {
        reply = "success";
        File image = Files.write(dir.resolve("screen.png"), new byte[] {1, 2, 3}).toFile();

        assertTrue(service.postFeedBackData("13800000000", "按钮无响应", List.of(image)));

        assertEquals("/anno/api/pctool/feedback/upload", requested);
        assertTrue(received.contains("name=\"feedbackData\""), received);
        assertTrue(received.contains("\"contactWay\":\"13800000000\""), received);
        assertTrue(received.contains("\"content\":\"按钮无响应\""), received);
        assertTrue(received.contains("\"userId\":\"u100\""), received);
        assertTrue(received.contains("\"userType\":\"" + UserType.PARTENR.getValue() + "\""), received);
        assertTrue(received.contains("name=\"feedbackFile\"; filename=\"screen.png\""), received);
    }

    @Test
    void anyOtherAnswerIsAFailure() {
        reply = "error: content too long";

        assertFalse(service.postFeedBackData("a@b.c", "x", List.of()));
    }
}
