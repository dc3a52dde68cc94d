package com.prirarix.pctool.product;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;

/**
 * The start chain as the program runs it: the application extension gives E4Application (with its mainClass), whose
 * start passes the single-instance check (Win32 stand-in) and launches JavafxApplication; its init() and start(stage)
 * make 021's MainApp by e4 DI with everything it injects; its run goes on until the Windows-only CefWindow.
 */
class StartIT {

    static final String FRAMEWORK = "com.prirarix.pctool.framework";

    /**
     * Runs the application extension as Equinox's application launcher does: the registry makes its E4Application,
     * whose start(context) runs JavafxApplication (init(), then start(stage) on the JavaFX thread) and waits for it,
     * so it runs on a thread of its own here. Returns what the program logged until JavafxApplication's start ended.
     */
    static String launch(String id) throws Exception {
        Object registry = EquinoxHost.service("org.eclipse.core.runtime.IExtensionRegistry");
        Object extension = EquinoxHost.call(registry, "getExtension", "org.eclipse.core.runtime.applications", id);
        assertNotNull(extension, "application extension " + id);
        Object[] elements = (Object[]) EquinoxHost.call(extension, "getConfigurationElements");
        Object e4Application = EquinoxHost.call(elements[0], "createExecutableExtension", "run");
        Class<?> contextType = e4Application.getClass().getClassLoader()
                .loadClass("org.eclipse.equinox.app.IApplicationContext");
        Object context = Proxy.newProxyInstance(contextType.getClassLoader(), new Class<?>[] {contextType},
                (proxy, method, args) -> null);
        Path daily = Paths.get("workspace/public/log/daily.txt");
        long before = Files.exists(daily) ? Files.size(daily) : 0;
        Thread application = new Thread(() -> {
            try {
                EquinoxHost.call(e4Application, "start", context);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "application");
        application.setDaemon(true);
        application.start();
        // JavafxApplication's start ends by turning the implicit exit off
        for (int i = 0; i < 1200 && Platform.isImplicitExit() && application.isAlive(); i++) {
            Thread.sleep(100);
        }
        assertTrue(!Platform.isImplicitExit(), "JavafxApplication.start ran");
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
            cefLog = launch("com.prirarix.pctool.mainapp.application");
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
