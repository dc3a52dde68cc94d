package com.prirarix.pctool.plugins.toolkit;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.datasource.beetl.config.BeetlSQLConfig;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.plugins.toolkit.activator.ToolkitActivator;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.h2.tools.RunScript;

/**
 * One program environment per test JVM, made as the program makes it: working folder target/test-work
 * (surefire), H2 through 009 with 010's schema script, a signed-in user, the toolkit texts, an e4 context
 * holding the SQLManager, the Toolbox service (which puts the jython site-packages in place), and a
 * stand-in of the product cloud on a loopback port that the settings point at ({@link #catalogue} is what
 * it serves as the tool catalogue; null answers 500; {@link #scriptZip} the tools' script zip).
 */
public final class ToolkitTestEnv {

    public static volatile String catalogue;
    public static volatile byte[] scriptZip;
    private static IEclipseContext context;
    private static ToolkitService toolkitService;

    private ToolkitTestEnv() {
    }

    public static synchronized IEclipseContext context() throws Exception {
        if (context != null) {
            return context;
        }
        FileUtils.deleteDirectory(new File("workspace"));
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the program's network probe (001 NetUtils): online while this answers
        cloud.createContext("/anno/heartbeat/test", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        cloud.createContext("/anno/api/tk/getAllToolkits", ex -> {
            String body = catalogue;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        cloud.createContext("/anno/api/tk/toolkit-icon/", ex -> {
            ex.sendResponseHeaders(200, 3);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[]{'P', 'N', 'G'});
            }
        });
        cloud.createContext("/anno/api/toolkit/common/scriptFile/downloadToolkitScriptZipFile", ex -> {
            ex.sendResponseHeaders(200, scriptZip.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(scriptZip);
            }
        });
        cloud.start();
        // cloud request signature: a throwaway key pair serves the stand-in, which checks no signature
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        Path config = Files.createTempFile("pctool", ".properties");
        Files.writeString(config, "pctool-cloud.appid=pctool-test\npctool-cloud.appkeycipher="
                + Base64.getEncoder().encodeToString(cipher.doFinal("key".getBytes(StandardCharsets.UTF_8))) + "\n");
        System.setProperty("pctool.config", config.toString());
        System.setProperty("pctool-cloud.publickey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        System.setProperty("pctool.base-url", "http://127.0.0.1:" + cloud.getAddress().getPort());
        System.setProperty("statistic.func.enable", "false");
        System.setProperty("statistic.pv.enable", "false");
        System.setProperty("language", "zh");
        new ToolkitActivator().start(null);

        SQLManager sqlManager = BeetlSQLConfig.config();
        try (Connection connection = sqlManager.getDs().getMaster();
             Reader script = Files.newBufferedReader(Path.of("../../../010_service/src/main/resources/sql/do/1.0.0.sql"))) {
            RunScript.execute(connection, new java.io.StringReader("create table if not exists db_version(module_id varchar(50) primary key,"
                    + " version_id varchar(50), is_visible boolean, feature_id varchar(100), modified_date datetime);"));
            RunScript.execute(connection, script);
        }
        UserDto user = new UserDto();
        user.setId("1");
        user.setUserId("engineer-1");
        user.setUserName("engineer");
        user.setUserType(UserType.ORIGINAL_ENGINEER);
        UserUtils.setUser(user);
        FileUtils.deleteDirectory(new File("bin"));

        context = EclipseContextFactory.create();
        context.set(SQLManager.class, sqlManager);
        // the Toolbox singleton as the program makes it: it registers the 27 tool handles and copies the
        // bundle's jython site-packages to bin/jython/Lib/site-packages in the background
        toolkitService = ContextInjectionFactory.make(ToolkitService.class, context);
        for (int i = 0; i < 300 && !(new File("bin/jython/Lib/site-packages/complete").exists() && NetUtils.getNetStatus()); i++) {
            Thread.sleep(100);
        }
        return context;
    }

    public static ToolkitService toolkitService() throws Exception {
        context();
        return toolkitService;
    }

    public static <T> T make(Class<T> clazz) throws Exception {
        return ContextInjectionFactory.make(clazz, context());
    }
}
