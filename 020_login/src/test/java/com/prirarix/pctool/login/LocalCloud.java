package com.prirarix.pctool.login;

import com.prirarix.pctool.datasource.beetl.config.SQLManagerServiceFactory;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.login.activator.LoginActivator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.beetl.sql.core.DefaultConnectionSource;
import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.h2.tools.RunScript;

/**
 * Test setup shared by the login tests (one JVM): a local stand-in of the product cloud that the
 * settings point at, the program's H2 database under a temp user.dir with the application schema
 * (010's script), the login messages, and an Eclipse context holding the SQLManager.
 */
public final class LocalCloud {

    public static String base;
    public static IEclipseContext context;
    /** form fields of the last overseas login request */
    public static final Map<String, String> lastForm = new HashMap<>();

    private LocalCloud() {
    }

    public static synchronized void start() throws Exception {
        if (context != null) {
            return;
        }
        Path schema = Path.of("../010_service/src/main/resources/sql/do/1.0.0.sql").toAbsolutePath();
        Path dir = Files.createTempDirectory("login-test");
        System.setProperty("user.dir", dir.toString());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the program's network probe (NetUtils): online while this answers
        server.createContext("/anno/heartbeat/test", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        // second check of the sign-in callback
        server.createContext("/anno/api/pctool/uso/auth",
                ex -> answer(ex, ex.getRequestURI().getQuery().contains("fail=1") ? "登陆失败" : "ok"));
        server.createContext("/anno/api/pctool/oversea/login", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastForm.clear();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                lastForm.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            answer(ex, "secret".equals(lastForm.get("password"))
                    ? "{\"code\":200,\"desc\":\"ok\",\"data\":{\"username\":\"jdoe\",\"realName\":\"John Doe\","
                            + "\"email\":\"jdoe@example.com\",\"phone\":\"555\",\"avatar\":\"a.png\""
                            // a partner's account comes back without a user category
                            + (lastForm.get("account").startsWith("partner") ? "" : ",\"userCategory\":2") + "}}"
                    : "{\"code\":401,\"desc\":\"Account or password error\"}");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // cloud request signature: the client decrypts its app key with the configured public key;
        // a throwaway pair made here serves this stand-in (it checks no signature)
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        String appKeyCipher = Base64.getEncoder().encodeToString(cipher.doFinal("test-app-key".getBytes(StandardCharsets.UTF_8)));
        Path config = dir.resolve("pctool.properties");
        Files.writeString(config, "pctool-cloud.appid=pctool-test\npctool-cloud.appkeycipher=" + appKeyCipher + "\n");
        System.setProperty("pctool.config", config.toString());
        System.setProperty("pctool-cloud.publickey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        System.setProperty("pctool.base-url", base);
        System.setProperty("uso.oath.url", base + "/anno/api/pctool/uso/auth");
        System.setProperty("statistic.func.enable", "false");
        System.setProperty("statistic.pv.enable", "false");

        new LoginActivator().start(null);

        SQLManager sqlManager = SQLManagerServiceFactory.getDataSource();
        try (Connection conn = ((DefaultConnectionSource) sqlManager.getDs()).getMasterSource().getConnection()) {
            // db_version as InitDBService makes it before it runs the script
            RunScript.execute(conn, new StringReader("create table if not exists db_version(module_id varchar(50) primary key,"
                    + " version_id varchar(50), is_visible boolean, feature_id varchar(100), modified_date datetime);"));
            RunScript.execute(conn, Files.newBufferedReader(schema));
        }
        context = EclipseContextFactory.create();
        context.set(SQLManager.class, sqlManager);
        // online once the program's network probe has reached the stand-in (it probes every 2 s)
        for (int i = 0; i < 100 && !NetUtils.getNetStatus(); i++) {
            Thread.sleep(100);
        }
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
