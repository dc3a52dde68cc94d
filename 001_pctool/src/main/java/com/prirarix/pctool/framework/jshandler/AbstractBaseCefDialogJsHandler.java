/*
 * Closes a CEF dialog by its id on request from script code and tells the owning window about it
 * through a custom event. The dialog's parent handle is resolved to a registered window, falling
 * back to the main window, and that window receives a baseCefDialog/requestCloseById event
 * carrying the caller's extra data, which is also returned.
 */
package com.prirarix.pctool.framework.jshandler;

import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.msic.CefDialogCloseExtParam;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.sun.jna.platform.win32.WinDef;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractBaseCefDialogJsHandler implements CefJavaController {
    /**
     * 根据窗口id关闭窗口，并向其父窗口（无父窗口时为主窗口）派发关闭事件
     *
     * @param param 关闭参数
     * @return 参数中携带的扩展数据
     */
    public Map<String, Object> requestCloseById(CefDialogCloseExtParam param) {
        if (param == null || StringUtils.isBlank(param.getDialogId()))
            throw new IllegalArgumentException(FrameworkNLSMessage.framework_error_window_label_not_found);
        // The parent handle is taken before requestClose is called. With an unknown id nothing is
        // closed, yet the event below still goes to the main window.
        WinDef.HWND parentHwnd = null;
        CefWindow cefDialog = CefWindow.get(param.getDialogId());
        if (cefDialog != null) {
            parentHwnd = cefDialog.getParentWindowHandle();
            cefDialog.requestClose();
        }
        CefWindow parentWindow = JfxCefUtils.getMainWindow();
        // A parent handle that matches no registered window leaves the main window as the target.
        if (parentHwnd != null) {
            CefWindow parentDialog = CefWindow.get(parentHwnd);
            if (parentDialog != null)
                parentWindow = parentDialog;
        }
        JfxCefUtils.dispatchEvent(parentWindow, new  CustomEvent()
                .setModule("baseCefDialog")
                .setEvent("requestCloseById")
                .setDetail(param.getExt()));
        return param.getExt();
    }
    @Override
    public Object getCefJavaField(String filedName) {
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
