/*
 * JavaFX application that prepares the embedded Chromium core, then hands startup to the
 * contributor bundle's main class through e4 dependency injection. init sets up the binaries,
 * cache, log and command-line switches, then calls ChromeCore.init. start registers the BeetlSQL
 * SQLManager service, sorts the bundles and creates the main class inside the matching bundle.
 * stop closes the browser windows and backs up the database. The class relies on E4Application
 * having stored itself in its static reference before JavaFX launched, since the bundle name, main
 * class and application context all come from it.
 */
package com.prirarix.pctool.common.misc;

import com.prirarix.jfxcef.jni.CefSetting;
import com.prirarix.jfxcef.util.BinaryFileUtils;
import com.prirarix.jfxcef.web.ChromeCore;
import com.prirarix.pctool.datasource.beetl.config.BeetlSQLConfig;
import com.prirarix.pctool.datasource.beetl.config.SQLManagerServiceFactory;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.setup.CefUpdateUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX 启动，初始化Chrome内核
 * <p>
 * </p>
 * <br>
 */
@SuppressWarnings("restriction")
public class JavafxApplication extends Application {

    private static final Logger LOGGER = LoggerFactory.getLogger(JavafxApplication.class);

    protected final E4Application e4Application;

    public JavafxApplication() {
        // Application.launch uses this constructor, so the instance comes from
        // E4Application.getE4Application() and is null if E4Application.start has not set it.
        this(E4Application.getE4Application());
    }

    public JavafxApplication(final E4Application e4Application) {
        this.e4Application = e4Application;
    }

    @Override
    public void init() throws Exception {
        LOGGER.info("JavafxApplication.init()");
        // Any exception in this block is only logged, so start still runs even if the Chrome core
        // failed to initialize.
        try {
            long beginTime = System.currentTimeMillis();

            // 检查chrome core的版本一致性，不正确进行覆盖
            BinaryFileUtils.unZip("76.0.5");
            // 检查chrome core的版本一致性，不正确进行更新
            CefUpdateUtils.update();

            File binDir = CefUpdateUtils.getBinDir();
            CefSetting setting = new CefSetting();

            String subProcessPath = binDir.getAbsolutePath() + "\\jfxcef-sub.exe";
            setting.setBrowserSubProcessPath(subProcessPath);

            setting.setLogSeverity(4);
            // Relative paths become absolute against the process working directory.
            File logFile = new File("workspace\\jfxcef\\cef.log");
            setting.setLogFilePath(logFile.getAbsolutePath());
            File cachePathDir = new File("workspace\\jfxcef\\cache");
            setting.setCachePath(cachePathDir.getAbsolutePath());

            Map<String, String> commandLines = setting.getCommandLines();
            // 解决Ajax跨域问题
            commandLines.put("disable-web-security", null);
            commandLines.put("allow-file-access-from-files", null);
            // 屏蔽https部分
            commandLines.put("allow-running-insecure-content", null);
            commandLines.put("enable-media-stream", null);
            commandLines.put("use-fake-ui-for-media-stream", null);
            commandLines.put("unsafely-treat-insecure-origin-as-secure", "http://platform");
            commandLines.put("lang", "zh-CN");

            /**
             * 关闭硬件渲染
             */
            boolean gpuDisable = Boolean.getBoolean("gpu.disable");
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case, so an absent property leaves the switch out; the same holds for
            // gpu.compositing.disable below.
            if(gpuDisable){
                commandLines.put("disable-gpu", null);
            }
            /**
             * 关闭GPU合成，页面改用软件渲染
             */
            boolean gpuCompositingDisable = Boolean.getBoolean("gpu.compositing.disable");
            if (gpuCompositingDisable){
                commandLines.put("disable-gpu-compositing", null);
            }

            String strPort = System.getProperty("jfxcef.debug.port");
            // The debug port is passed on as given, without parsing.
            if(strPort != null){
                commandLines.put("remote-debugging-port", strPort);
            }

            ChromeCore.init(binDir, setting);
            LOGGER.info("time consuming (ms) = {}", (System.currentTimeMillis() - beginTime));
        } catch (Exception e) {
            LOGGER.error("ChromeCore.init", e);
        }
    }

    @Override
    public void start(final Stage primaryStage) throws Exception {
        doStart(this.e4Application.getApplicationContext(), this, primaryStage);
    }

    @Override
    public void stop() throws Exception {
        LOGGER.info("JavafxApplication.stop()");
        // This runs off the calling thread: it waits up to 5 seconds for CefWindow.forceCloseAll,
        // then passes ChromeCore.dispose to JfxUtils.runLater. The database backup below does not
        // wait for it.
        ThreadUtils.run(() -> {
            LOGGER.debug("CefWindow.forceCloseAll = {}", CefWindow.forceCloseAll(5, TimeUnit.SECONDS));
            JfxUtils.runLater(ChromeCore::dispose);
        });
        BeetlSQLConfig.backupDatabase();
    }

    /**
     * 执行Javafx启动过程
     * 
     * @param applicationContext E4上下文
     * @param jfxApplication Javafx类
     * @param primaryStage 主窗口
     */
    private void doStart(final IApplicationContext applicationContext, final Application jfxApplication, final Stage primaryStage) {
        String bundleName = this.e4Application.getContributorBundleName();
        String mainClass = this.e4Application.getContributorMainClass();

        // Both values come from the extension data read in E4Application.setInitializationData; a
        // missing one aborts start with IllegalStateException.
        if ((bundleName == null) || bundleName.isEmpty()) {
            throw new IllegalStateException("The bundle '" + bundleName + "' to load from is not known");
        }

        if ((mainClass == null) || mainClass.isEmpty()) {
            throw new IllegalStateException("The application class '" + mainClass + "' to load from is not known");
        }

        BundleContext context = FrameworkUtil.getBundle(E4Application.class).getBundleContext();

        /*
         * 首先注册beetlsql的服务提供器（见SQLManagerServiceFactory）
         */
        SQLManagerServiceFactory factory = new SQLManagerServiceFactory();
        // Registered before any bundle is started below, so the service is already in the registry
        // when the main class is injected.
        context.registerService(SQLManager.class.getName(), factory, null);

        List<Bundle> sorted = new ArrayList<>(Arrays.asList(context.getBundles()));
        // Sorts by descending version, so with versions 2.1.0 and 2.0.0 of one symbolic name,
        // 2.1.0 is handled first. Every bundle is passed on, and initBundle ignores names that
        // don't match.
        sorted.sort((Bundle b1, Bundle b2) -> b2.getVersion().compareTo(b1.getVersion()));
        for (Bundle b : sorted) {
            initBundle(applicationContext, jfxApplication, primaryStage, bundleName, mainClass, context, b);
        }

        // With implicit exit off, the JavaFX runtime keeps running after the last window closes,
        // until Platform.exit is called.
        Platform.setImplicitExit(false);
    }

    private void initBundle(IApplicationContext applicationContext, Application jfxApplication, Stage primaryStage,
            String bundleName, String mainClass, BundleContext context, Bundle b) {
        if (bundleName.equals(b.getSymbolicName())) {
            // Proceeds only when the INSTALLED bit is clear; a start failure is logged and class
            // loading is still tried.
            if ((b.getState() & Bundle.INSTALLED) == 0) {
                if ((b.getState() & Bundle.ACTIVE) == 0) {
                    try {
                        b.start();
                    } catch (BundleException e) {
                        LOGGER.error("bundle init failed", e);
                    } 
                }

                Class<?> clazz;
                try {
                    // Loaded through the bundle's own class loader.
                    clazz = b.loadClass(mainClass);

                    /*
                     * 使用org.eclipse.e4的依赖注入框架
                     */
                    IEclipseContext eContext = EclipseContextFactory.getServiceContext(context);
                    // The bundle's service context becomes the default injection context and
                    // receives the application context, JavaFX application, primary stage and
                    // E4Application, so the main class built by make can have them injected.
                    ContextInjectionFactory.setDefault(eContext);
                    eContext.set(IApplicationContext.class, applicationContext);
                    eContext.set(Application.class, jfxApplication);
                    eContext.set(Stage.class, primaryStage);
                    eContext.set(E4Application.class, e4Application);

                    ContextInjectionFactory.make(clazz, eContext);

                } catch (Throwable e) {
                    // Any Throwable from loading or construction is logged and swallowed, so
                    // startup continues.
                    LOGGER.error("Unabled to create instance of '" + mainClass + "'", e);
                }

            } else {
                // Reached when the matching bundle has its INSTALLED bit set.
                LOGGER.error("Unable to locate bundle: {}", bundleName);
            }
        }
    }

}
