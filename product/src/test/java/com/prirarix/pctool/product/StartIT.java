package com.prirarix.pctool.product;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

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
        Class<?> type = EquinoxHost.bundle(FRAMEWORK).loadClass("com.prirarix.pctool.common.misc.JavafxApplication");
        Object fxApplication = type.getConstructor(e4Application.getClass()).newInstance(e4Application);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                log.write(b);
                err.write(b);
            }
        }, true));
        try {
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
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    private static String cefLog;

    /** The CEF generation's start, run once for all tests. */
    static synchronized String cefStart() throws Exception {
        if (cefLog == null) {
            cefLog = launch(application("com.prirarix.pctool.mainapp.application"));
        }
        return cefLog;
    }

    @Test
    void cefStartMakesMainAppAndRunsUntilTheWindowsWindow() throws Exception {
        String log = cefStart();

        Bundle framework = EquinoxHost.bundle(FRAMEWORK);
        // MainApp.run's first step: every injection was satisfied and run began
        Object e4Context = EquinoxHost.call(framework.loadClass("com.prirarix.pctool.framework.util.lang.DIUtils"),
                "getE4Context");
        assertNotNull(e4Context);
        // the main window is a native Win32/CEF window: here the run stops there and the program logs it
        assertTrue(log.contains("at com.prirarix.pctool.framework.ui.jfxcef.CefWindow.<clinit>")
                && log.contains("at com.prirarix.pctool.mainapp.MainApp.run"), log);
    }
}
