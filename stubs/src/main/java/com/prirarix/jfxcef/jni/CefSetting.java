// Stand-in for the maker's Chromium wrapper (jfxcef): the settings handed to ChromeCore.init.
package com.prirarix.jfxcef.jni;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Chromium start settings. Command line switches map a switch name to its value (null: a switch
 * without value).
 */
public class CefSetting {

    private String browserSubProcessPath;

    private int logSeverity;

    private String logFilePath;

    private String cachePath;

    private final Map<String, String> commandLines = new LinkedHashMap<>();

    public String getBrowserSubProcessPath() {
        return browserSubProcessPath;
    }

    public void setBrowserSubProcessPath(String browserSubProcessPath) {
        this.browserSubProcessPath = browserSubProcessPath;
    }

    public int getLogSeverity() {
        return logSeverity;
    }

    public void setLogSeverity(int logSeverity) {
        this.logSeverity = logSeverity;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public Map<String, String> getCommandLines() {
        return commandLines;
    }

    @Override
    public String toString() {
        return "CefSetting[subProcess=" + browserSubProcessPath + ", logSeverity=" + logSeverity + ", logFile="
                + logFilePath + ", cache=" + cachePath + ", commandLines=" + commandLines + "]";
    }
}
