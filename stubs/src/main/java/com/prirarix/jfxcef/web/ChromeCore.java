// Stand-in for the maker's Chromium wrapper (jfxcef): start and end of the Chromium core. Here it
// records the settings it was started with; no Chromium process exists to start.
package com.prirarix.jfxcef.web;

import com.prirarix.jfxcef.jni.CefSetting;
import com.prirarix.jfxcef.web.event.downlaad.ChromeDownloadHandler;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChromeCore {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChromeCore.class);

    private static final ChromeDownloadHandler DOWNLOAD_HANDLER = new ChromeDownloadHandler();

    private static volatile File binDir;

    private static volatile CefSetting setting;

    private static volatile boolean initialized;

    private ChromeCore() {
    }

    /** Starts the core from the binaries in binDir with the given settings. */
    public static synchronized void init(File binDir, CefSetting setting) {
        ChromeCore.binDir = binDir;
        ChromeCore.setting = setting;
        ChromeCore.initialized = true;
        LOGGER.info("ChromeCore.init binDir={} {}", binDir, setting);
    }

    /** Ends the core; a later init may start it again. */
    public static synchronized void dispose() {
        initialized = false;
        LOGGER.info("ChromeCore.dispose");
    }

    public static ChromeDownloadHandler getDownloadHandler() {
        return DOWNLOAD_HANDLER;
    }

    public static File getBinDir() {
        return binDir;
    }

    public static CefSetting getSetting() {
        return setting;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
