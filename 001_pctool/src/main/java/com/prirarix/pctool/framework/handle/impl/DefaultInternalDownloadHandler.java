package com.prirarix.pctool.framework.handle.impl;

import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.jni.DownloadItem;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEvent;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEventListener;
import com.prirarix.jfxcef.web.event.downlaad.InternalDownloadHandler;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.ui.jfxcef.CefConfirmationDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DefaultInternalDownloadHandler extends InternalDownloadHandler implements DownloadEventListener {


    /**
     * 已取消的下载ID
     */
    private final Set<Long> canceledDownloadIdSet = Collections.synchronizedSet(new HashSet<>());

    @Override
    public boolean onDownloadUpdated(DownloadItem item) {
        // 跳过已取消的下载
        long itemId = item.getId();
        // remove() tests and clears the mark in one step, so only the first update after handle()
        // canceled an id returns false, and the id leaves the set.
        if (canceledDownloadIdSet.remove(itemId)) {
            return false;
        }
        long hwnd = item.getBrowserId();
        hideIfPopupDownloadWindow(hwnd);

        // State 0 is left alone; any other state closes a browser and may show a dialog. For
        // example, state -1 closes the browser but shows nothing, because openIfFinishDownload
        // only reacts to 1 or to values below -1.
        if (item.getState() != 0) {
            long openerHandle = CefLib.getOpenerWindowHandle(hwnd);
            // A zero opener handle means the download's own browser is closed; otherwise its
            // opener is. Either one is closed only when CefWindow does not manage it, so windows
            // the framework tracks stay open.
            if (openerHandle == 0L) {
                if (!CefWindow.isManaged(hwnd)) {
                    if (item.getState() != 0) {
                        CefLib.closeBrowser(hwnd, true);
                    }
                }
            } else {
                if (!CefWindow.isManaged(openerHandle)) {
                    if (item.getState() != 0) {
                        CefLib.closeBrowser(openerHandle, true);
                    }
                }
            }
            openIfFinishDownload(item, openerHandle);
        }
        return true;
    }

    /**
     * State 1 gives a success dialog and states below -1 a failure dialog. The OK handler reads
     * the state again at click time, and for 1 with a non-blank save path it opens the folder with
     * the file selected before closing the dialog.
     */
    private static void openIfFinishDownload(DownloadItem item, long openerHandle) {
        CefConfirmationDialog dialog = null;
        if (item.getState() == 1) {
            dialog = openSuccessDialog(item, openerHandle);
        } else if (item.getState() < -1) {
            dialog = openFailDialog(item, openerHandle);
        }
        if (dialog != null) {
            dialog.setOnOkClicked((obj) -> {
                if (item.getState() == 1) {
                    if (StringUtils.isNotBlank(item.getSavePath())) {
                        RuntimeUtils.openDirAndSelect(new File(item.getSavePath()));
                    }
                }
                obj.requestClose();
            });
        }
    }

    /**
     * Uses the save path's file name when there is one: a path ending in report.pdf formats the
     * var template with "report.pdf", and without a path the plain success text is used. With an
     * opener it passes the opener's HWND and true; otherwise it passes the download browser's
     * CefWindow, or the main window, and false.
     */
    private static CefConfirmationDialog openSuccessDialog(DownloadItem item, long openerHandle) {
        CefConfirmationDialog dialog;
        String msg = FrameworkNLSMessage.framework_error_file_download_success;
        if (StringUtils.isNotBlank(item.getSavePath())) {
            File file = new File(item.getSavePath());
            msg = String.format(FrameworkNLSMessage.framework_error_file_var_download_success, file.getName());
        }
        if (openerHandle != 0L) {
            dialog = CefConfirmationDialog.of(new WinDef.HWND(new Pointer(openerHandle)), true,
                    FrameworkNLSMessage.framework_tips, msg, CefConfirmationDialog.TipType.SUCCESS);
        } else {
            long hwnd = item.getBrowserId();
            CefWindow window = CefWindow.getByBrowserId(hwnd);
            dialog = CefConfirmationDialog.of(window != null ? window : JfxCefUtils.getMainWindow(), false,
                    FrameworkNLSMessage.framework_tips, msg, CefConfirmationDialog.TipType.SUCCESS);
        }
        return dialog;
    }

    /**
     * Mirrors openSuccessDialog, with the error title, the failure texts and the ERROR tip type.
     */
    private static CefConfirmationDialog openFailDialog(DownloadItem item, long openerHandle) {
        String msg = FrameworkNLSMessage.framework_error_file_download_fail;
        CefConfirmationDialog dialog;
        if (StringUtils.isNotBlank(item.getSavePath())) {
            File file = new File(item.getSavePath());
            msg = String.format(FrameworkNLSMessage.framework_error_file_var_download_fail, file.getName());
        }
        if (openerHandle != 0L) {
            dialog = CefConfirmationDialog.of(new WinDef.HWND(new Pointer(openerHandle)), true,
                    FrameworkNLSMessage.framework_error, msg, CefConfirmationDialog.TipType.ERROR);
        } else {
            long hwnd = item.getBrowserId();
            CefWindow window = CefWindow.getByBrowserId(hwnd);
            dialog = CefConfirmationDialog.of(window != null ? window : JfxCefUtils.getMainWindow(), false,
                    FrameworkNLSMessage.framework_error, msg, CefConfirmationDialog.TipType.ERROR);
        }
        return dialog;
    }

    @Override
    public void onInternalDownload(long browserId, long downloadId, String filePath) {
        hideIfPopupDownloadWindow(browserId);
    }

    /**
     * 如果弹出的浏览器窗口，是用来下载的，则自动隐藏
     *
     * @param hwnd 浏览器ID
     */
    private void hideIfPopupDownloadWindow(long hwnd) {
        // 是否为弹出的浏览器，且不是用来展示页面的，则是下载的时候新开的
        if (CefLib.isPopup(hwnd) && !CefLib.hasDocument(hwnd)) {
            // 判断是否为记录显示过的，如果是代表是人工显示、用来展示弹出页面的，则不隐藏
            if (!CefWindow.isManaged(hwnd)) {
                // Such popups are hidden, not closed. The browser id is turned into its native
                // window handle so that User32 ShowWindow with SW_HIDE can act on it.
                long handle = CefLib.getWindowHandle(hwnd);
                WinDef.HWND wnd = new WinDef.HWND(new Pointer(handle));
                User32.INSTANCE.ShowWindow(wnd, WinUser.SW_HIDE);
            }
        }
    }

    @Override
    public boolean handle(DownloadEvent downloadEvent) {
        // The prefix test is exact and case-sensitive. Both branches consume the event and differ
        // only in the cancel mark and the false return.
        if (downloadEvent.getUrl().startsWith("file:///")) {
            // 不允许下载 file类型的文件
            canceledDownloadIdSet.add(downloadEvent.getDownloadId());
            downloadEvent.consume();
            return false;
        }
        downloadEvent.consume();
        return true;
    }
}
