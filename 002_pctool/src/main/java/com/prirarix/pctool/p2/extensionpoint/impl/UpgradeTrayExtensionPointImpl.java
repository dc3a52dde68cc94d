/*
 * Adds a tray menu entry for the update assistant: choosing it brings the main browser window to
 * the front and starts a manual update check through the injected P2UpdateService.
 */
package com.prirarix.pctool.p2.extensionpoint.impl;

import com.prirarix.pctool.extensionpoint.definition.items.tray.AbstractSystemTrayExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.TrayExtensionWrapper;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.p2.entity.enums.P2UpdateSourceEnum;
import com.prirarix.pctool.p2.i18n.P2NLSMessage;
import com.prirarix.pctool.p2.service.P2UpdateService;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 升级系统托盘
 */
@Creatable
public class UpgradeTrayExtensionPointImpl extends AbstractSystemTrayExtensionPoint {

    @Inject
    private P2UpdateService p2UpdateService;

    @Override
    public TrayExtensionWrapper createTrayExtension() {
        // Sort order and id are both 10; the label is read from P2NLSMessage when this method
        // runs, so the messages must already be loaded by then.
        return TrayExtensionWrapper.builder()
            .sort(10)
            .id(10)
            .label(P2NLSMessage.p2_extension_label)
            .consumer(s -> {
                // Runs on each tray click; the main window is shown and activated before
                // checkUpdate is called with MANUAL_CHECK as its source.
                CefWindow mainWindow = JfxCefUtils.getMainWindow();
                mainWindow.showWindow();
                mainWindow.activeWindow();
                p2UpdateService.checkUpdate(P2UpdateSourceEnum.MANUAL_CHECK, true);
            })
            .build();
    }

}
