package com.prirarix.pctool.toolkit.ui.page;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.entity.Toolkit;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.ToolkitService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.MaskerPaneExt;
import com.prirarix.pctool.toolkit.extension.ToolkitBottomMenu;
import com.prirarix.pctool.toolkit.ui.controller.AuthToolContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.sql.DataSource;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.beetl.sql.core.ConnectionSourceHelper;
import org.beetl.sql.core.SQLManager;
import org.beetl.sql.core.db.H2Style;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The toolbox page as the bottom menu opens it: the tools of tools.json in their sections, a click on a built-in
 * tool opening that tool's window (the subnet calculator of 040), once however often it is clicked, the download
 * and install of an install package, a search by name, and a guide document whose download breaks off.
 */
class ToolkitMainPageTest {

    @TempDir
    static Path dir;

    private static final byte[] INSTALLER = "MZ tftp server setup".getBytes(StandardCharsets.US_ASCII);

    @Test
    void listsTheToolsAndOpensOneByItsId() throws Exception {
        System.setProperty("user.dir", dir.resolve("w").toString());
        // the toolbox server: it serves the install package of tools.json's tftp_server (statistics get a 404)
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("/download/tftp_server_setup.exe") ? INSTALLER : new byte[0];
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("pctool.base-url", "http://127.0.0.1:" + server.getAddress().getPort());
        // in the program Equinox serves platform:/plugin/<bundle>/<path>; here the bundles' resources on the class path do
        URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String path = url.getPath().substring("/plugin/".length());
                URL resource = ToolkitMainPageTest.class.getResource(path.substring(path.indexOf('/')));
                if (resource == null) {
                    throw new FileNotFoundException(url.toString());
                }
                return resource.openConnection();
            }
        });
        Platform.startup(() -> { });
        IEclipseContext context = context();
        StackPane contentPane = (StackPane) context.get(StackPane.class);
        // the RIIP platform was found and associated before: the page then skips the registry lookup (Windows)
        Toolkit riip = new Toolkit();
        riip.setName("RIIP智能巡检平台");
        riip.setToolId("riip");
        riip.setUrl(dir.resolve("App.exe").toString());
        ContextInjectionFactory.make(ToolkitService.class, context).insertOrUpdate(riip);

        ContextInjectionFactory.make(ToolkitBottomMenu.class, context).open();
        ToolkitMainPage page = until(() -> (ToolkitMainPage) contentPane.getChildren().stream()
                .filter(ToolkitMainPage.class::isInstance).findFirst().orElse(null));
        Node subcalc = until(() -> page.lookup("#toolItem_subcalc"));
        // every tool of tools.json, in its section
        List<String> usual = fx(() -> ids((Pane) page.lookup("#usualtoolPane")));
        assertEquals(List.of("subcalc", "ipv6", "subPower", "poe", "compare_tool", "robot", "tftp_server"), usual);
        assertEquals(List.of("batch_config_tool", "log_collect", "bridge-control"), fx(() -> ids((Pane) page.lookup("#devicetoolPane"))));
        assertEquals(List.of("support_device"), fx(() -> ids((Pane) page.lookup("#inspecttoolPane"))));

        Node icon = subcalc.lookup(".iconLbl");
        until(() -> icon.getOnMouseClicked());
        click(icon);
        Stage tool = until(() -> subnetWindows().stream().findFirst().orElse(null));
        WebView webView = (WebView) fx(() -> tool.getScene().getRoot().lookup(".web-view"));
        assertTrue(fx(() -> webView.getEngine().getLocation()).contains("com.prirarix.pctool.toolkit.subnet"));
        // a second click brings the open window to the front instead of opening another
        click(icon);
        assertEquals(1, fx(() -> subnetWindows().size()));

        // an install package: its tile downloads it from the toolbox server by its name, and the install step
        // records it (running the installer is Windows' and fails here, logged)
        click(until(() -> page.lookup("#toolItem_tftp_server").lookup(".doAction")));
        ToolkitService tools = ContextInjectionFactory.make(ToolkitService.class, context);
        Toolkit tftp = until(() -> tools.selectByToolId("tftp_server"));
        assertArrayEquals(INSTALLER, Files.readAllBytes(Paths.get(tftp.getUrl())));

        // a search by name, ended with enter, leaves only the matching tools shown
        TextField search = fx(() -> page.lookupAll(".text-field").stream().map(TextField.class::cast)
                .filter(field -> "搜索工具名".equals(field.getPromptText())).findFirst().orElse(null));
        fx(() -> {
            search.setText("IPv6");
            search.fireEvent(new ActionEvent());
            return null;
        });
        assertEquals(List.of("toolItem_ipv6"), fx(() -> ((Pane) page.lookup("#usualtoolPane")).getChildren().stream()
                .filter(Node::isVisible).map(Node::getId).collect(Collectors.toList())));

        // a guide document whose transfer breaks off (half the announced length): the loading mask closes and the
        // broken file is not kept to be opened as the document later
        HttpServer docs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        docs.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, INSTALLER.length * 2);
            exchange.getResponseBody().write(INSTALLER);
            exchange.close();
        });
        docs.start();
        // the workbench (003 MainApp) gives the dialogs their owner
        DialogUtils.setParentPane(contentPane);
        AuthToolContext authToolContext = new AuthToolContext();
        authToolContext.setUser(ContextInjectionFactory.make(UserService.class, context).getLoginUserOrDefault());
        StackPane docPane = new StackPane();
        fx(() -> authToolContext.downloadDoc("http://127.0.0.1:" + docs.getAddress().getPort() + "/guide.pdf", "guide.pdf",
                new JFXButton("\uf0ed"), docPane));
        until(() -> docPane.getChildren().stream().anyMatch(MaskerPaneExt.class::isInstance) ? null : true);
        assertEquals("0", authToolContext.checkDocExist("guide.pdf"));
        docs.stop(0);
        server.stop(0);
    }

    private static List<Stage> subnetWindows() {
        return Window.getWindows().stream().filter(w -> w instanceof Stage && "子网掩码计算器".equals(((Stage) w).getTitle()))
                .map(Stage.class::cast).collect(Collectors.toList());
    }

    private static List<String> ids(Pane pane) {
        return pane.getChildren().stream().map(n -> n.getId().substring("toolItem_".length())).collect(Collectors.toList());
    }

    private static void click(Node node) throws Exception {
        fx(() -> {
            Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    private static <T> T fx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /** Asks on the JavaFX thread until the answer is not null (the page fills in from worker threads). */
    private static <T> T until(Callable<T> callable) throws Exception {
        for (int i = 0; i < 300; i++) {
            T value = fx(callable);
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    private static IEclipseContext context() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:" + dir.resolve("pctool") + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        String schema = new String(ToolkitMainPageTest.class.getResourceAsStream("/sql/do/1.0.0.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Connection connection = dataSource.getConnection()) {
            for (String sql : schema.split(";\\s*\\n")) {
                String statement = sql.replaceAll("(?m)^--.*$", "").trim();
                if (!statement.isEmpty() && !statement.contains("db_version")) {
                    connection.createStatement().execute(statement);
                }
            }
        }
        IEclipseContext context = EclipseContextFactory.create();
        context.set(DataSource.class, dataSource);
        // 005 StatFailLogDao (statistics) uses 009's BeetlSQL
        context.set(SQLManager.class, new SQLManager(new H2Style(), ConnectionSourceHelper.getSingle(dataSource)));
        // what 035's ControlAppService takes (the bridge window is not opened here)
        context.set(E4Application.class, null);
        context.set(IProvisioningAgent.class, null);
        // what the workbench (003 MainApp) and e4 put in the context; outside Equinox @LocalInstance has no supplier
        StackPane contentPane = new StackPane();
        context.set(Stage.class, fx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(contentPane, 1366, 733));
            stage.show();
            return stage;
        }));
        context.set(StackPane.class, contentPane);
        context.set(FXMLLoader.class, new FXMLLoader());
        context.set(IEventBroker.class, (IEventBroker) Proxy.newProxyInstance(ToolkitMainPageTest.class.getClassLoader(),
                new Class<?>[] {IEventBroker.class}, (proxy, method, args) -> true));
        User user = new User();
        user.setUserId("x1001");
        user.setUserName("engineer");
        user.setUserType(UserType.PARTENR);
        user.setLogin(true);
        ContextInjectionFactory.make(UserService.class, context).saveOrUpdateUser(user);
        ContextInjectionFactory.make(UserService.class, context).refreshUserValue();
        return context;
    }
}
