package com.prirarix.pctool.elearning.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.basic.dao.UserDao;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.elearning.dto.ElearingCourseDto;
import com.prirarix.pctool.elearning.dto.ElearingRequestVo;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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
 * The e-learning tab's course list, asked of a stand-in platform (the base-url setting points at it) as the
 * logged-in user, with the page's filters.
 */
class ElearingServiceTest {

    static HttpServer server;
    static volatile String reply;
    static volatile String requested;
    static volatile String token;
    static volatile String form;

    @TempDir
    static Path dir;

    static ElearingService service;

    @BeforeAll
    static void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath();
            token = exchange.getRequestHeaders().getFirst("token");
            form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    StandardCharsets.UTF_8);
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
        String schema = new String(ElearingServiceTest.class.getResourceAsStream("/sql/do/1.0.0.sql").readAllBytes(),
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
        user.setToken("t-100");
        user.setLogin(true);
        ContextInjectionFactory.make(UserDao.class, context).insert(user);
        service = ContextInjectionFactory.make(ElearingService.class, context);
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void pageOfCoursesWithTheFiltersAndTheTotal() {
        reply = "{\"code\":\"ok\",\"data\":{\"total\":45,\"list\":[{\"CourseID\":\"c7\",\"CourseName\":\"交换机基础\","
                + "\"CoursePhoto\":\"http://x/c7.png\",\"CourseTime\":600,\"Progress\":\"50\",\"LearningCount\":\"12\"}]}}";
        ElearingRequestVo request = new ElearingRequestVo();
        request.setPageIndex(2);
        request.setCourseName("");
        request.setCatalogId("4576");
        request.setStatus("1");

        List<ElearingCourseDto> courses = service.getCourseList(request);

        assertEquals(1, courses.size());
        assertEquals("c7", courses.get(0).getCourseID());
        assertEquals("交换机基础", courses.get(0).getCourseName());
        assertEquals(600, courses.get(0).getCourseTime());
        assertEquals(45, service.getCourseListTotal());
        assertEquals("/app/elearning/getCourseList", requested);
        assertEquals("t-100", token);
        for (String field : new String[] {"pageIndex=2", "pageSize=20", "catalogId=4576", "status=1"}) {
            assertTrue(("&" + form + "&").contains("&" + field + "&"), form);
        }
        // conditions the page has not set are not sent
        assertFalse(form.contains("orderBy"), form);
    }

    @Test
    void aRefusalIsAnError() {
        reply = "{\"code\":\"error\",\"data\":\"token expired\"}";

        assertThrows(PctoolException.class, () -> service.getMapStepList("m1"));
    }
}
