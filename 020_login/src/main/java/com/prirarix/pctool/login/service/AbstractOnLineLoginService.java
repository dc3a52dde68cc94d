/*
 * Opens the online login flow as a modal dialog with an embedded web view that loads the login
 * URL, and reports every page navigation to the subclass through success. At most one login or
 * offline-login dialog is tracked at a time in loginDialog. Storing a new dialog closes the
 * previous one, and requestClose clears and closes the current one. Each window's destroy handler
 * clears the reference only if that window is still the stored one. Subclasses provide success,
 * fail and logout.
 */
package com.prirarix.pctool.login.service;

import cn.hutool.core.util.StrUtil;

import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CaptionHitTest;
import com.prirarix.pctool.framework.jna.Kernel32Ex;
import com.prirarix.pctool.framework.jna.WinDefEx;
import com.prirarix.pctool.framework.ui.jfxcef.CefControl;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.ui.JfxUtils;
import com.prirarix.pctool.login.controller.jshandler.binder.OfflineLoginDialogBinder;
import com.prirarix.pctool.login.i18n.LoginNLSMessage;
import com.prirarix.pctool.login.util.LoginConstants;

import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.FrameworkUtil;

/**
 * 登录基础服务 <br>
 * 
 *
 */
public abstract class AbstractOnLineLoginService implements BaseLoginServiceInterface {

    /**
     * Header height at the default DPI, scaled to the window's DPI before use. For example, a
     * window at twice the default DPI gets a web view offset of 112.
     */
    protected static final int HEADER_HEIGHT = 56;
    protected String loginRedirectUrl;

    /**
     * Shared by login, offlineLogin and requestClose. All writes use atomic swaps so that each
     * stored dialog is taken out and closed only once.
     */
    protected final AtomicReference<CefWindow> loginDialog = new AtomicReference<>();

    /**
     * 登录对话框bounds
     */
    protected Rect dialogRect = Rect.of(832, 600);
    protected CaptionHitTest hitTestCaption;

    public String getLoginRedirectUrl() {
        // A null or blank custom URL falls back to the USO login URL, formatted with the app id
        // and the app secret.
        if (StrUtil.isBlankIfStr(loginRedirectUrl)) {
            assert LoginConstants.USO_LOGIN_URL != null;
            return String.format(LoginConstants.USO_LOGIN_URL, LoginConstants.USO_APP_ID,
                    LoginConstants.USO_APP_SECRET);
        } else {
            return loginRedirectUrl;
        }
    }

    @Override
    public synchronized void login() {
        // 先关闭对话框
        requestClose();
        assert LoginConstants.USO_LOGIN_URL != null;
        CefDialog parentWindow = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, getDialogRect(),
                LoginNLSMessage.login_uso_title, "");
        if (null != getHitTestCaption()) {
            // 设置拖拽标题回调函数
            parentWindow.setCaptionHitTest(getHitTestCaption());
        }
        // The web view is created in a later UI task. It is only built if the dialog's handle is
        // still managed by then, so a window closed in the meantime gets no child view.
        JfxUtils.runLater(() -> {
            int y = Kernel32Ex.toMulDiv(HEADER_HEIGHT, parentWindow.getDpi(), WinDefEx.DEFAULT_DPI);
            if (CefWindow.isManaged(parentWindow.getWindowHandle())) {
                // Leaves a 1-pixel border on the left, right and bottom, and places the view below
                // the DPI-scaled header.
                CefControl control = parentWindow.createChildWebView(1, y, parentWindow.getWidth() - 2, parentWindow.getHeight() - 2);
                String loadUrl = this.getLoginRedirectUrl();
                control.getEngine().load(loadUrl);
                // 窗口尺寸变化时调整网页控件位置
                parentWindow.addWindowSizeChangedEventHandler(rect -> {
                    // The offset is recomputed on every resize because the window's DPI may have
                    // changed, for example after moving to another monitor.
                    int resizedY = Kernel32Ex.toMulDiv(HEADER_HEIGHT, parentWindow.getDpi(), WinDefEx.DEFAULT_DPI);
                    control.move(1, resizedY, parentWindow.getWidth() - 2, parentWindow.getHeight() - resizedY - 2);
                });
                addWebViewListener(control.getEngine(), parentWindow);
            }
        });

        // The close button does not close the window directly. It dispatches a login/requestClose
        // event to the front end.
        parentWindow.setOnCloseClicked(e -> JfxCefUtils.dispatchEvent(new CustomEvent().setModule("login").setEvent("requestClose")));
        // compareAndSet keeps a late destroy of an older dialog from clearing a newer dialog that
        // has already replaced it.
        parentWindow.addWindowDestroyEventHandler(e -> loginDialog.compareAndSet(parentWindow, null));
        setLoginDialog(parentWindow);
    }

    @Override
    public void addWebViewListener(ChromeWebEngine engine, CefWindow window) {
        // success is called on every location change, not just the first one, so the
        // implementation must decide which URLs mean a finished login.
        engine.locationProperty().addListener((observable, oldVal, newVal) -> success(engine));
    }

    @Override
    public void offlineLogin() {
        // The bundle's symbolic name forms the platform URL of this bundle's offline-remind page.
        String symbolicName = FrameworkUtil.getBundle(getClass()).getSymbolicName();
        OfflineLoginDialogBinder offlineLoginDialogBinder = new OfflineLoginDialogBinder();
        CefDialog cefDialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(632, 400),
                LoginNLSMessage.login_title,
                "http://platform/plugin/" + symbolicName + "/web/login/component/offline-remind.vue",
                offlineLoginDialogBinder, null);
        setLoginDialog(cefDialog);
        // The binder is given its window only after the dialog has opened, since the dialog is
        // created with the binder.
        offlineLoginDialogBinder.setCurrentWindow(cefDialog);
    }

    protected void setLoginDialog(CefWindow cefDialog) {
        // Swaps the reference atomically and closes the dialog it replaces, if there was one.
        CefWindow dialog = loginDialog.getAndSet(cefDialog);
        if (dialog != null) {
            dialog.close(true);
        }
    }

    public void requestClose() {
        CefWindow dialog = loginDialog.getAndSet(null);
        if (dialog != null) {
            dialog.close(true);
        }
    }

    public void setLoginRedirectUrl(String loginRedirectUrl) {
        this.loginRedirectUrl = loginRedirectUrl;
    }

    public Rect getDialogRect() {
        return dialogRect;
    }

    public void setDialogRect(Rect dialogRect) {
        this.dialogRect = dialogRect;
    }

    public CaptionHitTest getHitTestCaption() {
        return hitTestCaption;
    }

    public void setHitTestCaption(CaptionHitTest hitTestCaption) {
        this.hitTestCaption = hitTestCaption;
    }
}
