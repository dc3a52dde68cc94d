package com.prirarix.pctool.product;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * The start chain as the program runs it: the application extension gives E4Application (with its mainClass),
 * JavafxApplication.init() and start(stage) make 021's MainApp by e4 DI with everything it injects; its run goes
 * on until the Windows-only CefWindow.
 */
class StartIT {

    static final String FRAMEWORK = "com.prirarix.pctool.framework";

    /** The application extension's E4Application, made by the registry as Equinox's application launcher does. */
    static Object application(String id) throws Exception {
        Object registry = EquinoxHost.service("org.eclipse.core.runtime.IExtensionRegistry");
        Object extension = EquinoxHost.call(registry, "getExtension", "org.eclipse.core.runtime.applications", id);
        assertNotNull(extension, "application extension " + id);
        Object[] elements = (Object[]) EquinoxHost.call(extension, "getConfigurationElements");
        Object e4Application = EquinoxHost.call(elements[0], "createExecutableExtension", "run");
        // E4Application.start(context) would take the Windows single-instance mutex first; its context is set here
        Class<?> contextType = e4Application.getClass().getClassLoader()
                .loadClass("org.eclipse.equinox.app.IApplicationContext");
        Object context = Proxy.newProxyInstance(contextType.getClassLoader(), new Class<?>[] {contextType},
                (proxy, method, args) -> null);
        Field field = e4Application.getClass().getDeclaredField("applicationContext");
        field.setAccessible(true);
        field.set(e4Application, context);
        return e4Application;
    }

    /** Runs JavafxApplication init() and start(stage) as Application.launch does; returns what the program logged. */
    static String launch(Object e4Application) throws Exception {
        Class<?> type = EquinoxHost.type(FRAMEWORK, "com.prirarix.pctool.common.misc.JavafxApplication");
        Object fxApplication = type.getConstructor(e4Application.getClass()).newInstance(e4Application);
        Path daily = Paths.get("workspace/public/log/daily.txt");
        long before = Files.exists(daily) ? Files.size(daily) : 0;
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        EquinoxHost.call(fxApplication, "init");
        CompletableFuture<Object> started = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                EquinoxHost.call(fxApplication, "start", new Stage());
                started.complete(null);
            } catch (Throwable e) {
                started.completeExceptionally(e);
            }
        });
        started.get(120, TimeUnit.SECONDS);
        byte[] log = Files.readAllBytes(daily);
        return new String(log, (int) before, log.length - (int) before, StandardCharsets.UTF_8);
    }

    private static String cefLog;

    /** The page bridge over MainApp, with the handlers registered as MainApp.run registers them. */
    static Object bridge;

    /**
     * The CEF generation's start, run once for all tests; then MainApp's registration steps that follow the
     * CefWindow in MainApp.run (navigation items, whose home item runs the database scripts, then the page
     * handlers), on the context the start made.
     */
    static synchronized String cefStart() throws Exception {
        if (cefLog == null) {
            cefLog = launch(application("com.prirarix.pctool.mainapp.application"));
            Class<?> mainAppType = EquinoxHost.type("com.prirarix.pctool.mainapp", "com.prirarix.pctool.mainapp.MainApp");
            Object mainApp = mainAppType.getConstructor().newInstance();
            Field e4Context = mainAppType.getDeclaredField("e4Context");
            e4Context.setAccessible(true);
            e4Context.set(mainApp, EquinoxHost.call(
                    EquinoxHost.type(FRAMEWORK, "com.prirarix.pctool.framework.util.lang.DIUtils"), "getE4Context"));
            Object registry = EquinoxHost.service("org.eclipse.core.runtime.IExtensionRegistry");
            for (String step : new String[] {"loadNavigationExtensionPoints", "loadJsHandlerExtensionPoints"}) {
                Method m = mainAppType.getDeclaredMethod(step, registry.getClass().getInterfaces()[0]);
                m.setAccessible(true);
                m.invoke(mainApp, registry);
            }
            bridge = EquinoxHost.call(EquinoxHost.type(FRAMEWORK, "com.prirarix.pctool.framework.handle.CefJavaMethod"),
                    "bindObject", mainApp);
        }
        return cefLog;
    }

    @Test
    void cefStartMakesMainAppAndRunsUntilTheWindowsWindow() throws Exception {
        String log = cefStart();

        // MainApp.run's first step: every injection was satisfied and run began
        Object e4Context = EquinoxHost.call(EquinoxHost.type(FRAMEWORK, "com.prirarix.pctool.framework.util.lang.DIUtils"),
                "getE4Context");
        assertNotNull(e4Context);
        // the main window is a native Win32/CEF window: here the run stops there and the program logs it (its log file)
        assertTrue(log.contains("at com.prirarix.pctool.framework.ui.jfxcef.CefWindow.<clinit>")
                && log.contains("at com.prirarix.pctool.mainapp.MainApp.run"), log);
    }
}
