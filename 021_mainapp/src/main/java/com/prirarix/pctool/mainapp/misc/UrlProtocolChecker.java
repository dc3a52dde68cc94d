/*
 * Once the main window's page has first finished loading, makes sure the custom URL protocol named
 * by pctool.url-protocol.id is registered. It then runs the first command-line argument that
 * matches the protocol as a JfxCefUtils query. Registration uses the window handle and the
 * executable path, and is skipped when the process is java.exe. The listener removes itself after
 * the first SUCCEEDED state and does the work through ThreadUtils.run; the static method can also
 * be called directly.
 */
package com.prirarix.pctool.mainapp.misc;

import cn.hutool.core.net.url.UrlQuery;
import cn.hutool.core.util.StrUtil;

import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.jna.Kernel32Ex;
import com.prirarix.pctool.framework.jna.User32Ex;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.URLProtocolUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * url协议使用检查
 */
public class UrlProtocolChecker implements ChangeListener<Worker.State> {
    private static final Logger LOGGER = LoggerFactory.getLogger(UrlProtocolChecker.class);

    private final CefWindow window;
    private final ReadOnlyObjectProperty<Worker.State> property;

    public UrlProtocolChecker(CefWindow window) {
        this.window = window;
        this.property = window.getEngine().getLoadWorker().stateProperty();
        this.property.addListener(this);
    }

    @Override
    public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
        if (Worker.State.SUCCEEDED.equals(newState)) {
            this.property.removeListener(this);
            // changed discards the returned UrlQuery.
            ThreadUtils.run(() -> checkAndInvokeProtocol(window));
        }
    }

    /**
     * 注册url协议
     * <p>
     * 如果已经注册过( ${pctool.url-protocol.id} )则直接返回协议query( url中的参数 )
     *
     * @param window window
     * @return UrlQuery
     */
    public static UrlQuery checkAndInvokeProtocol(CefWindow window) {
        try {
            String protocol = System.getProperty("pctool.url-protocol.id");
            // An invalid or unset protocol id turns off both registration and argument handling.
            if (!URLProtocolUtils.isValidProtocol(protocol)) {
                return null;
            }

            File startupPath = URLProtocolUtils.getStartupExe();
            // Registration runs when the startup executable is missing or the protocol is not yet
            // registered; the description defaults to an empty string.
            if (!startupPath.exists() || !URLProtocolUtils.existsProtocol(protocol)) {
                String description = System.getProperty("pctool.url-protocol.description", StrUtil.EMPTY);
                String filePath = User32Ex.getWindowFilePath(window.getWindowHandle());
                String appPath = Kernel32Ex.getModuleFileName(null);
                // A null module path, or one ending in java.exe, makes the method return null
                // without registering or handling any argument.
                if (appPath == null || appPath.endsWith("java.exe")) {
                    return null;
                }
                // The startup executable is installed before register so that the path passed to
                // it exists.
                URLProtocolUtils.installStartupExe();
                URLProtocolUtils.register(protocol, description, startupPath.toString(), filePath, E4Application.LP_CLASS_NAME, SoftwareContext.APPLICATION_NAME);
                LOGGER.info("Successfully registered the custom protocol");
            }

            Pattern regex = Pattern.compile("^" + protocol + "://([^/]+)/([^?]+)(\\?\\S*)?");
            String[] commandArgs = Kernel32Ex.getCommandArgs();
            // Only the first matching argument is run, and its UrlQuery is returned at once.
            for (String commandArg : commandArgs) {
                Matcher matcher = regex.matcher(commandArg);
                if (matcher.find()) {
                    UrlQuery urlQuery = UrlQuery.of(matcher.group(), StandardCharsets.UTF_8);
                    String method = matcher.group(1) + "#" + matcher.group(2);
                    Map<CharSequence, CharSequence> queryMap = urlQuery.getQueryMap();
                    if (queryMap.isEmpty()) {
                        JfxCefUtils.invokeQuery(method, null);
                    } else {
                        JfxCefUtils.invokeQuery(method, JsonUtils.toJson(queryMap));
                    }
                    LOGGER.info("URI that executes custom protocol. uri:{}", matcher.group());
                    return urlQuery;
                }
            }
            LOGGER.info("Execute custom protocol end");

        } catch (Exception e) {
            // Any failure, registration included, is logged and ends with null.
            LOGGER.error("Failed to start the protocol function", e);
        }
        return null;
    }

    public static void check(CefWindow cefWindow) {
        new UrlProtocolChecker(cefWindow);
    }
}
