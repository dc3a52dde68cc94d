package com.prirarix.pctool.framework;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;

import javax.crypto.Cipher;

import org.beetl.sql.core.ConnectionSourceHelper;
import org.beetl.sql.core.Interceptor;
import org.beetl.sql.core.SQLManager;
import org.beetl.sql.core.UnderlinedNameConversion;
import org.beetl.sql.core.ClasspathLoader;
import org.beetl.sql.core.db.H2Style;

/**
 * Local stand-in of the product cloud for the tests, and the configuration that points the framework at it
 * (config/pctool.properties in the test working directory, with a fresh RSA key for the signed headers).
 * The status a request gets comes from {@link #status} (the heartbeat is always answered 200); -1 drops the
 * connection without an answer.
 */
public final class StandIn {

    /** Requests received: "path body". */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    public static volatile ToIntFunction<String> status = request -> 200;

    private static HttpServer server;

    private static SQLManager sqlManager;

    /** The tables the framework's DAOs use (as the product's schema script creates them), in memory. */
    private static final String[] TABLES = {
        "create table stat_local_pv (id varchar(64) primary key, user_id varchar, user_name varchar, user_type varchar,"
            + " group_id varchar, machine_uuid varchar, stat_id varchar, stat_name varchar, app_version varchar,"
            + " app_id varchar, created_date datetime, is_upload int default 0)",
        "create table stat_local_func (id varchar(64) primary key, user_id varchar, user_name varchar, user_type varchar,"
            + " group_id varchar, machine_uuid varchar, stat_id varchar, stat_name varchar, content varchar,"
            + " app_version varchar, app_id varchar, created_date datetime, is_upload int default 0)",
        "create table stat_fail_log (id varchar(64) primary key, url varchar, field_name varchar, field_value varchar,"
            + " error_message varchar, created_date datetime)",
        "create table un_catch_exception_log (id varchar(64) primary key, machine_uuid varchar, os varchar, os_bits varchar,"
            + " current_memory varchar, physical_memory varchar, jvm_max varchar, jvm_total varchar, jvm_free varchar,"
            + " cpu_percent varchar, cpu_type varchar, cpu_core_num int, cpu_frequency varchar, cpu_num varchar,"
            + " create_time datetime, ip varchar, error_id varchar, error_msg varchar, error_log varchar,"
            + " user_name varchar, user_id varchar, version varchar, send varchar)"
    };

    /** Gives the DAO a SQL manager over a fresh in-memory H2 database holding the framework's tables. */
    public static synchronized <T extends BaseDao<?>> T dao(T dao) throws Exception {
        if (sqlManager == null) {
            sqlManager = new SQLManager(new H2Style(), new ClasspathLoader("/sql"),
                ConnectionSourceHelper.getSimple("org.h2.Driver", "jdbc:h2:mem:framework;DB_CLOSE_DELAY=-1", "sa", ""),
                new UnderlinedNameConversion(), new Interceptor[0]);
            sqlManager.addIdAutonGen("SnowflakeIdStr", params -> UUID.randomUUID().toString());
            for (String table : TABLES) {
                sqlManager.executeUpdate(new org.beetl.sql.core.SQLReady(table));
            }
        }
        java.lang.reflect.Field field = BaseDao.class.getDeclaredField("sqlManager");
        field.setAccessible(true);
        field.set(dao, sqlManager);
        return dao;
    }

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        FrameworkNLSMessage.initializeMessages(FrameworkNLSMessage.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String request = exchange.getRequestURI().getPath() + " " + body;
            boolean heartbeat = request.startsWith("/anno/heartbeat");
            if (!heartbeat) {
                REQUESTS.add(request);
            }
            int code = heartbeat ? 200 : status.applyAsInt(request);
            if (code < 0) {
                exchange.close();
                return;
            }
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
                return;
            }
            byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        String appKeyCipher = Base64.getEncoder().encodeToString(cipher.doFinal("test-app-key".getBytes(StandardCharsets.UTF_8)));

        File config = new File("config/pctool.properties");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("pctool.base-url=http://127.0.0.1:" + server.getAddress().getPort() + "\n"
                + "pctool-cloud.appid=pctool\n"
                + "pctool-cloud.appkeycipher=" + appKeyCipher + "\n"
                + "pctool-cloud.publickey=" + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()) + "\n")
                .getBytes(StandardCharsets.ISO_8859_1));
    }

    public static File file(String name, String text) throws IOException {
        File file = new File("workspace/public/log", name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
