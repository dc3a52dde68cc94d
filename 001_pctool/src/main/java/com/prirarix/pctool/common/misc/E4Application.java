/*
 * Equinox application entry point that allows a single running instance, launches JavaFX on a
 * worker thread and waits for it to finish. The extension framework calls setInitializationData
 * first, which records the contributor bundle and main class. start then publishes this instance
 * in SELF, which JavafxApplication reads when JavaFX constructs it. While JavaFX starts, start can
 * pump Windows messages for a splash screen. The exit code is EXIT_OK unless restart() changed
 * returnValue before JavaFX shut down.
 */
package com.prirarix.pctool.common.misc;

import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.jna.User32Ex;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JFX Application 入口
 * <p>
 * 创建 JavafxApplication 实例
 * </p>
 * <br>
 */
@SuppressWarnings("restriction")
public class E4Application implements IExecutableExtension, org.eclipse.equinox.app.IApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(E4Application.class);
    /**
     * Window class name used with FindWindow to detect the main window; it can be overridden
     * through the pctool.lp-class-name system property.
     */
    public static final String LP_CLASS_NAME = System.getProperty("pctool.lp-class-name", "RSSP");
    private static final AtomicReference<E4Application> SELF = new AtomicReference<>();

    private String contributorBundleName;
    private String contributorMainClass;

    private IApplicationContext applicationContext;

    /**
     * Volatile so a value that restart() writes on another thread is seen when start() returns it.
     */
    private volatile Integer returnValue = IApplication.EXIT_OK;

    /**
     * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement,
     *      java.lang.String, java.lang.Object)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void setInitializationData(final IConfigurationElement config, final String propertyName,
                                      final Object data) {
        this.contributorBundleName = config.getContributor().getName();
        // data must be a Map holding mainClass, otherwise the cast throws ClassCastException.
        this.contributorMainClass = (String) ((Map) data).get("mainClass");
    }

    /**
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
     */
    @SuppressWarnings("unused")
    @Override
    public Object start(final IApplicationContext context) throws Exception {
        this.applicationContext = context;
        // This must happen before Application.launch below, because JavaFX builds
        // JavafxApplication through its no-arg constructor, and that constructor reads SELF.
        SELF.set(this);

        // For a second instance, show and raise the existing main window, or show a message box if
        // no window is found, then exit without starting JavaFX.
        if (User32Ex.isAlreadyRunning()) {
            WinDef.HWND window = User32.INSTANCE.FindWindow(LP_CLASS_NAME, SoftwareContext.APPLICATION_NAME);
            if (window != null) {
                User32.INSTANCE.ShowWindow(window, WinUser.SW_SHOW);
                User32Ex.BringWindowToTop(window);
            } else {
                User32Ex.MessageBox(null, FrameworkNLSMessage.framework_program_has_no_exit_message, "", 0);
            }
            LOGGER.info(FrameworkNLSMessage.framework_program_exclusive_message);
            return IApplication.EXIT_OK;
        }

        ThreadPoolExecutor executor = ThreadUtils.createFixedSizeThreadPool(1, "javafx-waiter-");
        // Application.launch blocks until the JavaFX toolkit exits, so it runs on its own single
        // thread and the Future lets this thread wait for it.
        Future<?> javafxThread = executor.submit((Runnable) () -> {
            Application.launch(JavafxApplication.class);
        });

        if (System.getProperty("eclipse.commands", "").contains("-showsplash")) {
            // The loop ends when the main window appears or after 10000 ms; for example, a window
            // found at 3 s ends it there.
            long endTime = System.currentTimeMillis() + 10000L;
            Thread thread = Thread.currentThread();

            WinUser.MSG msg = new WinUser.MSG();
            while (!thread.isInterrupted()) {
                WinDef.HWND window = User32.INSTANCE.FindWindow(LP_CLASS_NAME, SoftwareContext.APPLICATION_NAME);
                if ((window != null) || (endTime < System.currentTimeMillis())) {
                    LOGGER.info("Exit Splash's message loop...");
                    break;
                }

                // Flag 1 is PM_REMOVE, so each message seen is removed and dispatched; when the
                // queue is empty the loop sleeps 10 ms instead of spinning.
                boolean peeked = User32.INSTANCE.PeekMessage(msg, null, 0, 0, 1);
                if (peeked) {
                    User32.INSTANCE.TranslateMessage(msg);
                    User32.INSTANCE.DispatchMessage(msg);
                } else {
                    ThreadUtils.sleep(10L);
                }
            }
        }

        context.applicationRunning();
        // Blocks until launch returns; a failure inside launch surfaces here as
        // ExecutionException.
        javafxThread.get();
        executor.shutdownNow();
        return (this.returnValue == null) ? IApplication.EXIT_OK : this.returnValue;
    }

    /**
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    @Override
    public void stop() {

    }

    /**
     * Restart the application by setting the restart exit code and closing
     * the main window.
     */
    public void restart() {
        // Set before closing so the value is already in place when start() returns after JavaFX
        // ends.
        returnValue = IApplication.EXIT_RESTART;
        CefWindow w = JfxCefUtils.getMainWindow();
        if (w != null) {
            w.close(true);
        }
    }

    /**
     * Gets the e4 application.
     *
     * @return the e4 application
     */
    public static E4Application getE4Application() {
        return SELF.get();
    }

    /**
     * Get the qualified bundle name of the bundle contributing the {@link E4Application}
     * start extension.
     *
     * @return the contributor bundle name
     */
    public String getContributorBundleName() {
        return this.contributorBundleName;
    }

    /**
     * Get the fully-qualified class name of the JavaFX application class
     * to be started.
     *
     * @return the JavaFX application class
     */
    public String getContributorMainClass() {
        return this.contributorMainClass;
    }

    /**
     * Return the application context of the application.
     *
     * @return the application context
     */
    public IApplicationContext getApplicationContext() {
        return this.applicationContext;
    }

}
