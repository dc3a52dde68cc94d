package com.prirarix.pctool.plugins.inspect;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.datasource.beetl.config.BeetlSQLConfig;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.plugins.activator.DeviceActivator;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.sql.Connection;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import javax.crypto.Cipher;
import org.apache.commons.io.*;
import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.contexts.*;
import org.h2.tools.RunScript;

/**
 * One program environment per test JVM: working folder target/test-work, 010's schema in a fresh H2, an engineer
 * signed in, an e4 context with the SQLManager. "pctool.base-url" is a local HTTP stand-in keeping every request
 * in {@link #CLOUD}; its heartbeat answers 404 unless {@link #ONLINE} (offline: no Windows "upload?" dialog).
 */
final class InspectTestEnv {

    private static IEclipseContext context;

    /** Requests the cloud stand-in received: "path body". */
    static final List<String> CLOUD = new CopyOnWriteArrayList<>();
    static final AtomicBoolean ONLINE = new AtomicBoolean();

    static synchronized IEclipseContext context() throws Exception {
        if (context == null) {
            FileUtils.deleteDirectory(new File("workspace"));
            System.setProperty("language", "zh");
            HttpServer cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            cloud.createContext("/", exchange -> {
                CLOUD.add(exchange.getRequestURI().getPath() + " "
                        + new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
                byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(!ONLINE.get() && exchange.getRequestURI().getPath().contains("heartbeat") ? 404 : 200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            cloud.start();
            System.setProperty("pctool.base-url", "http://127.0.0.1:" + cloud.getAddress().getPort());
            KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
            Path config = Files.createTempFile("pctool", ".properties");
            Files.writeString(config, ("pctool-cloud.appid=pctool-test\npctool-cloud.appkeycipher=" + Base64.getEncoder()
                    .encodeToString(cipher.doFinal("key".getBytes(StandardCharsets.UTF_8))) + "\n"));
            System.setProperty("pctool.config", config.toString());
            System.setProperty("pctool-cloud.publickey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
            System.setProperty("statistic.func.enable", "false");
            System.setProperty("statistic.pv.enable", "false");
            // the device bundle's texts, as its activator loads them when the program starts
            new DeviceActivator().start(null);
            SQLManager sqlManager = BeetlSQLConfig.config();
            // made by 010 InitDBService before it runs the scripts
            sqlManager.executeUpdate("create table if not exists db_version (module_id varchar(50) not null primary key,"
                    + " version_id varchar(50), is_visible boolean default true, feature_id varchar(100), modified_date datetime)", null);
            try (Connection connection = sqlManager.getDs().getMaster();
                 Reader script = new InputStreamReader(
                         InspectTestEnv.class.getClassLoader().getResourceAsStream("sql/do/1.0.0.sql"), StandardCharsets.UTF_8)) {
                RunScript.execute(connection, script);
            }
            UserDto user = new UserDto();
            user.setId("1");
            user.setUserId("engineer-1");
            user.setUserName("engineer");
            user.setAccount("engineer");
            user.setUserType(UserType.ORIGINAL_ENGINEER);
            UserUtils.setUser(user);
            context = EclipseContextFactory.create();
            context.set(SQLManager.class, sqlManager);
            DIUtils.setContext(context);
        }
        return context;
    }

    static <T> T make(Class<T> clazz) throws Exception {
        return ContextInjectionFactory.make(clazz, context());
    }

    /** Waits up to the given seconds for the condition. */
    static boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }
}
