/*
 * Script-callable handler that opens child dialogs, closes them by id and opens links in the
 * system browser. Both open methods pick the parent window the same way, the named parent dialog
 * or else the main window, and report the new window's native handle as a decimal string. The
 * iframe variant hands itself to CefDialogUtils.openDialog, while the other builds an empty
 * dialog, binds this handler, loads the page and then posts the handle to that page as an event.
 */
package com.prirarix.pctool.framework.jshandler;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.msic.CefDialogCloseExtParam;
import com.prirarix.pctool.framework.msic.CefDialogIframeParam;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.sun.jna.Pointer;

import java.util.Map;

import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class CefDialogJsHandler extends AbstractBaseCefDialogJsHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CefDialogJsHandler.class);

    /**
     * 打开一个iframe
     *
     * @param param 对话框参数
     * @return 新窗口句柄
     */
    @CefMethod
    public String openIframe(CefDialogIframeParam param) {
        if (param == null || StringUtils.isBlank(param.getUrl())) {
            throw new IllegalArgumentException(FrameworkNLSMessage.framework_error_uri_no_valid);
        }
        CefWindow parentWindow = JfxCefUtils.getMainWindow();
        // A blank parentDialogId, or one that matches no open window, keeps the main window as
        // parent.
        if (StringUtils.isNotBlank(param.getParentDialogId())) {
            CefWindow window = CefWindow.get(param.getParentDialogId());
            if (window != null)
                parentWindow = window;
        }
        CefDialog cefDialog = CefDialogUtils.openDialog(
                parentWindow,
                param.getModal(),
                Rect.of(param.getWidth(), param.getHeight()),
                param.getTitle(),
                param.getUrl(),
                this);
        // Pointer.nativeValue gives the raw handle value; for example a handle at 0x1A2B becomes
        // the string "6699".
        return String.valueOf(Pointer.nativeValue(cefDialog.getWindowHandle().getPointer()));
    }

    /**
     * 打开一个无iframe的窗口
     *
     * @param param 对话框参数
     * @return 新窗口句柄
     */
    @CefMethod
    public String openWithoutIframe(CefDialogIframeParam param) {
        if (param == null || StringUtils.isBlank(param.getUrl())) {
            throw new IllegalArgumentException(FrameworkNLSMessage.framework_error_uri_no_valid);
        }
        CefWindow parentWindow = JfxCefUtils.getMainWindow();
        if (StringUtils.isNotBlank(param.getParentDialogId())) {
            CefWindow window = CefWindow.get(param.getParentDialogId());
            if (window != null)
                parentWindow = window;
        }
        CefDialog cefDialog = CefDialogUtils.openEmptyDialog(
                parentWindow,
                param.getModal(),
                Rect.of(param.getWidth(), param.getHeight()),
                param.getTitle()
        );
        // Methods are bound before loadUrl so they are already attached when the page starts
        // loading.
        cefDialog.bindJavaMethods(this);
        cefDialog.loadUrl(param.getUrl());
        String dialogId = String.valueOf(Pointer.nativeValue(cefDialog.getWindowHandle().getPointer()));
        // The same id string that is returned is also sent to the new dialog as a
        // baseCefDialog/windowHwnd event, so its page learns its own handle.
        JfxCefUtils.dispatchEvent(cefDialog, new CustomEvent()
                .setModule("baseCefDialog")
                .setEvent("windowHwnd")
                .setDetail(dialogId)
        );
        return dialogId;
    }

    /**
     * 根据窗口id关闭窗口，并向其父窗口（无父窗口时为主窗口）派发关闭事件
     *
     * @param param 关闭参数
     * @return 参数中携带的扩展数据
     */
    @Override
    @CefMethod
    public Map<String, Object> requestCloseById(CefDialogCloseExtParam param) {
        // The override only delegates; it exists to carry @CefMethod, which the base method does
        // not have.
        return super.requestCloseById(param);
    }

    /**
     * 使用系统默认浏览器打开链接
     *
     * @param url 链接地址
     */
    @CefMethod
    public void browseUrl(@CefParam("url") String url) {
        DesktopUtils.browse(url);
    }
}
