/*
 * Defines the shared contract for log collectors: connect, login, collect and close, plus
 * log-writing and screen-simulation control left to subclasses. It stores the target URI and log
 * path and supplies a console that falls back to a default chosen by a system property. It also
 * provides helpers that turn login failures into RiipLoginException.
 */
package com.prirarix.pctool.crt.extension.inspect.base;

import com.prirarix.pctool.crt.context.NullConsole;
import com.prirarix.pctool.crt.context.SimpleConsole;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CancellationException;

public abstract class BaseLogCollector implements Closeable {
    /**
     * Boolean.getBoolean is true only when the system property riip-crt.log.console-log.enable
     * equals "true", ignoring case; it is read once at class load.
     */
    public static final boolean IS_SHOW_CONSOLE_LOG = Boolean.getBoolean("riip-crt.log.console-log.enable");

    protected URI uri;
    protected File logPath;
    private NullConsole console;

    protected BaseLogCollector() {
    }

    protected BaseLogCollector(URI uri, File logPath) {
        this.uri = uri;
        this.logPath = logPath;
    }

    public abstract void login(String loginCmd) throws IOException;

    /**
     * Cancellation and existing login exceptions are rethrown unchanged so callers can tell them
     * apart; anything else is wrapped with the localized login failure message.
     */
    protected static void throwLoginFailed(Exception cause) throws IOException {
        if (cause instanceof CancellationException) {
            throw (CancellationException) cause;
        }
        if (cause instanceof RiipLoginException) {
            throw (RiipLoginException) cause;
        }
        throw new RiipLoginException(I18nUtils.getMessage("pctool_riip_ext_device_login_failed"), cause);
    }

    protected static void throwLoginFailed() throws IOException {
        throw new RiipLoginException(I18nUtils.getMessage("pctool_riip_ext_device_login_failed"));
    }

    @Override
    public abstract void close();

    /**
     * Without an explicit console, returns the shared SimpleConsole when console logging is
     * enabled and the NullConsole otherwise.
     */
    public NullConsole getConsole() {
        if (console != null) {
            return console;
        }
        return IS_SHOW_CONSOLE_LOG ? SimpleConsole.INSTANCE : NullConsole.INSTANCE;
    }

    public void setConsole(NullConsole console) {
        // Passing null restores the property-based default instead of leaving the field empty.
        if (console == null) {
            this.console = IS_SHOW_CONSOLE_LOG ? SimpleConsole.INSTANCE : NullConsole.INSTANCE;
        } else {
            this.console = console;
        }
    }

    public abstract void connect() throws IOException;

    public abstract void collect(String collectCmd) throws IOException;

    public abstract void stop();

    public abstract void pauseLogWriting();

    public abstract void resumeLogWriting();

    public abstract ScreenSimulate getScreenSimulate();

    public abstract void setScreenSimulate(ScreenSimulate screenSimulate);

    public abstract void writeLog(String log) throws IOException;

    public URI getUri() {
        return uri;
    }

    public File getLogPath() {
        return logPath;
    }
}
