/*
 * Registers the inspection page as a navigation entry and, on startup, launches background work: a
 * delayed pass that re-uploads rule-tracking BSON files left from earlier runs, a restart of
 * pending SQL audit uploads, and registration of log-viewer file extensions. A static initializer
 * forwards script debug output to the UI as an event when the JVM runs with -Ddebug=true.
 */
package com.prirarix.pctool.plugins.inspect.extensionpoint.impl;

import com.prirarix.pctool.crt.context.NullConsole;
import com.prirarix.pctool.extensionpoint.definition.items.navigation.AbstractNavigationExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.NavigateUrlWrapper;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.inspect.controller.jshandler.InspectLogViewerJsHandler;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.misc.InspectRuleStatistic;
import com.prirarix.pctool.plugins.inspect.misc.InspectSqlAuditUploader;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

/**
 * 巡检管理
 */
public class InspectExtensionPointImpl extends AbstractNavigationExtensionPoint<InspectExtensionPointImpl> {

    static {
        nashornDebugEnable();
    }

    @Override
    public NavigateUrlWrapper createNavigate() {
        // The entry points at the device-inspect Vue component under this plugin's platform
        // prefix; its key is the bundle symbolic name and its sort value is 3.
        final NavigateUrlWrapper inspectNav = new NavigateUrlWrapper(
                InspectNLSMessage.inspect_health_checkup,
                buildPlatformPrefixPlugin(getClass()) + "/web/inspect/component/device-inspect.vue"
        );
        inspectNav.setKey(getBundleSymbolicName(getClass()));
        inspectNav.setSort(3);
        return inspectNav;
    }

    @PostConstruct
    public void checkUploadInsTracking() {
        // Retries uploads for BSON files still in the tracking directory, since uploadInsTracking
        // deletes a file only after a successful post; an IOException while listing or creating
        // the directory is silently dropped.
        ThreadUtils.schedule(() -> {
            try (DirectoryStream<Path> pathDirectoryStream = Files.newDirectoryStream(InspectRuleStatistic.getBsonPath())) {
                for (Path path : pathDirectoryStream) {
                    InspectRuleStatistic.uploadInsTracking(path.toFile());
                }
            } catch (IOException ignore) {
            }
        }, 30L, TimeUnit.SECONDS);

        ThreadUtils.schedule(InspectSqlAuditUploader::restartUploadTasks, 30L, TimeUnit.SECONDS);
    }

    @PostConstruct
    public void registerFileExtension() {
        ThreadUtils.run(InspectLogViewerJsHandler::registerFileExtension);
    }

    @Override
    public Class<?> getBundleSymbolicNameClass() {
        return this.getClass();
    }

    private static void nashornDebugEnable() {
        try {
            // 开启调试，默认值: false
            Consumer<Object[]> consumer = (text) -> JfxCefUtils.dispatchEvent(new CustomEvent("nashorn", "debug", text));
            // Boolean.getBoolean reads the system property named debug, so the consumer is
            // installed only when that property is the string true; otherwise script debug output
            // is not forwarded.
            if (Boolean.getBoolean("debug")) {
                NullConsole.setDebugConsumer(consumer);
            }
        } catch (Exception ignore) {

        }
    }

}
