/*
 * Puts a device log-collection entry on the home screen with a fixed icon path, display name and
 * order 5. validate always returns true, so the entry is always offered. open ignores the
 * container pane and context and hands this entry's own FXMLLoader to
 * LogCollectService.showDialog.
 */
package com.prirarix.pctool.logcollect.extension;

import com.prirarix.pctool.home.extensionpoint.IHomeQuickEntry;
import com.prirarix.pctool.logcollect.service.LogCollectService;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志采集功能入口，在首页加入口
 */
public class LogCollectQuickEntry implements IHomeQuickEntry {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogCollectQuickEntry.class);

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private StackPane contentPane;

    @Inject
    private LogCollectService logCollectService;

    @Override
    public String getIcon() {
        return "platform:/plugin/com.prirarix.pctool.logcollect/image/log_collect_home.png";
    }

    @Override
    public String getName() {
        return "设备日志采集";
    }

    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void open( StackPane containerPane, IEclipseContext context ) {
        // The dialog is built by the service through the passed loader, not placed into
        // containerPane.
        logCollectService.showDialog(loader);
    }
}
