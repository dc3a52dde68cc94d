/*
 * Tracks at most one open dialog. Setting a new one asks the previous one to close, and getDialog
 * falls back to the main window while none is set.
 */
package com.prirarix.pctool.plugins.device.misc;

import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;

/**
 * 对话框管理器
 */
public class DialogManager {
    private DialogManager() {
    }

    private static CefDialog dialog = null;

    public static CefWindow getDialog() {
        return dialog == null ? JfxCefUtils.getMainWindow() : dialog;
    }

    public static void setDialog(CefDialog dialog) {
        if (DialogManager.dialog != null) {
            DialogManager.dialog.requestClose();
        }
        DialogManager.dialog = dialog;
    }
}
