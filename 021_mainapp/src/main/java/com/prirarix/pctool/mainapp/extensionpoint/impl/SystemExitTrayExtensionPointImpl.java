/*
 * Adds a system tray entry, labelled from MainappNLSMessages, whose action closes the main window
 * by calling close(true) on it; 999 is used for both sort and id.
 */
package com.prirarix.pctool.mainapp.extensionpoint.impl;

import com.prirarix.pctool.extensionpoint.definition.items.tray.AbstractSystemTrayExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.TrayExtensionWrapper;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.mainapp.i18n.MainappNLSMessages;

/**
 * 退出程序
 */
public class SystemExitTrayExtensionPointImpl extends AbstractSystemTrayExtensionPoint {
    @Override
    public TrayExtensionWrapper createTrayExtension() {
        return TrayExtensionWrapper.builder()
                .sort(999)
                .id(999)
                .label(MainappNLSMessages.mainapp_extension_label)
                .consumer((s) -> {
                    CefWindow window = JfxCefUtils.getMainWindow();
                    // The consumer ignores its argument and does nothing while no main window
                    // exists.
                    if(window!=null){
                        window.close(true);
                    }
                }).build();
    }
}
