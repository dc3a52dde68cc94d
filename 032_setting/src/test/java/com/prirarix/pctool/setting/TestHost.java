package com.prirarix.pctool.setting;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.datasource.beetl.config.BeetlSQLConfig;
import com.prirarix.pctool.dbsqls.service.InitDBService;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.home.i18n.HomeNLSMessage;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.service.UserService;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.h2.tools.RunScript;

/**
 * Made once per test JVM as the program makes it: a cloud stand-in that pctool.base-url points at, the H2 file with
 * 010's schema, an e4 context with its SQLManager, and a field finder making the handlers by e4 DI (one instance
 * each) as 021 MainApp does. No main window: CefWindow is Win32. {@link #page} is a page's call "FQCN#method"
 * through 001's bridge.
 */
public final class TestHost {

    /** request path -> body answered */
    public static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();

    /** request path -> query of the last request to it */
    public static final Map<String, String> QUERIES = new ConcurrentHashMap<>();

    private static IEclipseContext context;

    private TestHost() {
    }

    public static synchronized IEclipseContext context() throws Exception {
        if (context == null) {
            // the working folder is target/test-run (pom): a fresh database and preferences each run
            FileUtils.deleteDirectory(new File("workspace"));
            FileUtils.deleteDirectory(new File(System.getProperty("java.util.prefs.userRoot")));
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                QUERIES.put(exchange.getRequestURI().getPath(), String.valueOf(exchange.getRequestURI().getQuery()));
                byte[] body = ANSWERS.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
                // 200 to anything else, as to 001's heartbeat before each request
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            System.setProperty("pctool.base-url", "http://127.0.0.1:" + server.getAddress().getPort());
            // the bundles' activators do this at start
            messages(SettingNLSMessage.class);
            messages(HomeNLSMessage.class);

            SQLManager sqlManager = BeetlSQLConfig.config();
            sqlManager.executeUpdate("create table if not exists db_version (module_id varchar(50) not null primary key,"
                    + " version_id varchar(50) default '', is_visible boolean default true, feature_id varchar(100) default '')", null);
            try (Connection connection = sqlManager.getDs().getMaster();
                    Reader script = new InputStreamReader(InitDBService.class.getResourceAsStream("/sql/do/1.0.0.sql"),
                            StandardCharsets.UTF_8)) {
                RunScript.execute(connection, script);
            }
            IEclipseContext ctx = EclipseContextFactory.create();
            ctx.set(SQLManager.class, sqlManager);
            // no OSGi event admin here: the login service's broker stays empty
            ctx.set(IEventBroker.class, null);

            Map<String, Object> handlers = new ConcurrentHashMap<>();
            JfxCefUtils.initialize(null, name -> handlers.computeIfAbsent(name, n -> {
                try {
                    return ContextInjectionFactory.make(Class.forName(n), ctx);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
            }));
            context = ctx;
        }
        return context;
    }

    /** an online user signed in, as 020's login leaves the user_info table */
    public static User loginUser() throws Exception {
        User user = new User();
        user.setUserId("u-1");
        user.setUserName("Li Lei");
        user.setToken("t-1");
        user.setUserType(UserType.PARTENR);
        user.setIsLogin("1");
        return ContextInjectionFactory.make(UserService.class, context()).saveOrUpdateUser(user);
    }

    /** NLS would read the first bundle's i18n/messages on this flat class path: fill from the class's own jar */
    public static void messages(Class<?> nls) throws Exception {
        try (URLClassLoader own = new URLClassLoader(new URL[] {nls.getProtectionDomain().getCodeSource().getLocation()}, null);
                InputStream in = own.getResourceAsStream("i18n/messages.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            for (String key : properties.stringPropertyNames()) {
                nls.getField(key).set(null, properties.getProperty(key));
            }
        }
    }

    /** a page's call through the bridge; the answer as the page gets it (JSON) */
    public static Object page(String method, String params) throws Exception {
        context();
        return JfxCefUtils.invokeQuery(method, params);
    }
}
