package com.prirarix.pctool.toolkit.bridge;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.misc.E4Application;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.sql.DataSource;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.beetl.sql.core.ConnectionSourceHelper;
import org.beetl.sql.core.SQLManager;
import org.beetl.sql.core.db.H2Style;
import org.h2.jdbcx.JdbcDataSource;

/**
 * The test JVM's environment as the program gives it to the bridge: a cloud stand-in the settings point at, H2 with
 * 010's schema, a logged-in user, the main window, and an e4 context whose FXMLLoader makes controllers by e4 DI (as
 * e(fx)clipse's @LocalInstance loader does). The p2 agent has no reachable update site.
 */
public final class BridgeTestEnv {

    public static final Map<String, byte[]> CLOUD_FILES = new ConcurrentHashMap<>();

    private static IEclipseContext context;

    private static User user;

    private static StackPane root;

    private BridgeTestEnv() {
    }

    public static synchronized IEclipseContext context() throws Exception {
        if (context != null) {
            return context;
        }
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", exchange -> {
            byte[] body = CLOUD_FILES.getOrDefault(exchange.getRequestURI().getPath(), new byte[0]);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(head ? new byte[0] : body);
            }
        });
        cloud.start();
        String base = "http://127.0.0.1:" + cloud.getAddress().getPort();
        System.setProperty("pctool.base-url", base);
        System.setProperty("pctool.bridge.agent-update-url", base + "/updater/bridge/fullUpdate.xml?version=0.0.0");

        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:" + Files.createTempDirectory("bridge-test").resolve("pctool").toAbsolutePath()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        String schema = new String(BridgeTestEnv.class.getResourceAsStream("/sql/do/1.0.0.sql").readAllBytes(), UTF_8);
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            for (String sql : schema.split(";\\s*\\n")) {
                String text = sql.replaceAll("(?m)^--.*$", "").trim();
                if (!text.isEmpty() && !text.contains("db_version")) {
                    statement.execute(text);
                }
            }
        }

        Platform.startup(() -> { });
        Stage primaryStage = fx(() -> {
            Stage stage = new Stage();
            root = new StackPane();
            stage.setScene(new Scene(root, 900, 600));
            stage.show();
            return stage;
        });

        IEclipseContext ctx = EclipseContextFactory.create();
        ctx.set(DataSource.class, dataSource);
        // 005 StatFailLogDao (statistics) uses 009's BeetlSQL
        ctx.set(SQLManager.class, new SQLManager(new H2Style(), ConnectionSourceHelper.getSingle(dataSource)));
        ctx.set(Stage.class, primaryStage);
        ctx.set(E4Application.class, null);
        ClassLoader cl = BridgeTestEnv.class.getClassLoader();
        ctx.set(IProvisioningAgent.class, (IProvisioningAgent) Proxy.newProxyInstance(cl, new Class<?>[] {IProvisioningAgent.class},
                (agent, method, args) -> !"getService".equals(method.getName()) ? null
                        : Proxy.newProxyInstance(cl, new Class<?>[] {Class.forName((String) args[0])}, (manager, m, a) -> {
                            if ("loadRepository".equals(m.getName())) {
                                throw new IllegalStateException("update site not reachable");
                            }
                            return null;
                        })));
        // what ControlAppService puts in the context for the bridge window
        ctx.set("bridgeStage", primaryStage);
        ctx.set("bridgeWorkbench", null);
        FXMLLoader loader = new FXMLLoader();
        loader.setControllerFactory(type -> ContextInjectionFactory.make(type, ctx));
        ctx.set(FXMLLoader.class, loader);

        User login = new User();
        login.setUserId("engineer-1");
        login.setUserName("engineer");
        login.setUserType(UserType.ORIGINAL_ENGINEER);
        login.setToken("token");
        login.setLogin(true);
        ContextInjectionFactory.make(UserService.class, ctx).saveOrUpdateUser(login);
        user = ContextInjectionFactory.make(UserService.class, ctx).getLoginUserOrDefault();
        context = ctx;
        return context;
    }

    public static User user() {
        return user;
    }

    public static StackPane root() {
        return root;
    }

    public static <T> T fx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get();
    }

    public static void waitFor(BooleanSupplier condition, String what) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (fx(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not seen within 30 s: " + what);
    }

    /** texts of all open windows (dialogs included), on the FX thread */
    public static String shownTexts() {
        StringBuilder texts = new StringBuilder();
        for (Window window : Window.getWindows()) {
            if (window.getScene() != null) {
                collect(window.getScene().getRoot(), texts);
            }
        }
        return texts.toString();
    }

    private static void collect(Node node, StringBuilder texts) {
        if (node instanceof Text) {
            texts.append(((Text) node).getText()).append('\n');
        }
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> collect(child, texts));
        }
    }
}
