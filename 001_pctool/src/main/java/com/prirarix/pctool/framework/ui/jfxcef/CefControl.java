/*
 * Embeds a native Chromium browser as a child window of a CefWindow and controls it through Win32
 * calls. The constructor snapshots the parent's existing child windows and creates the browser. It
 * then takes as this control's handle the first new CefBrowserWindow-class child not owned by
 * another control. The browser id is registered in CefWindow.MANAGED_BROWSERS, and a
 * CefWinWebEngine wraps the control. close reparents the browser window to a placeholder, disposes
 * the engine, closes the browser and unregisters its id.
 */
package com.prirarix.pctool.framework.ui.jfxcef;

import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.jfxcef.web.interfaces.IChromeWebView;
import com.prirarix.pctool.framework.exception.UiLoadingException;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.jna.WinDefEx;
import com.prirarix.pctool.framework.util.ui.JfxUtils;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Cursor;

public class CefControl implements IChromeWebView {

    protected static final User32 USER32 = User32.INSTANCE;

    private final CefWindow parent;

    private WinDef.HWND window;

    private final long browserId;

    private CefWinWebEngine webEngine;

    CefControl(CefWindow window, int x, int y, int width, int height) {
        JfxUtils.checkFxUserThread();
        this.parent = window;
        long hWndPtr = Pointer.nativeValue(window.getWindowHandle().getPointer());
        long bId;
        // Locking on the class keeps the snapshot, creation and handle lookup together across
        // controls, so two browsers created at once cannot claim each other's window.
        synchronized (CefControl.class) {
            Set<WinDef.HWND> children = this.listAllChildWindows();

            bId = CefLib.createBrowserAsChild(hWndPtr, x, y, width, height);
            // A non-positive id means creation failed; nothing is registered in that case.
            if (bId <= 0) {
                throw new UiLoadingException(FrameworkNLSMessage.framework_error_build_web_window_failed);
            }

            this.bindWebViewWindowHandle(children);
        }

        CefWindow.MANAGED_BROWSERS.add(bId);
        this.browserId = bId;

        this.webEngine = new CefWinWebEngine(this);
        this.bringToTop();
        CefLib.setZoomLevel(bId, 1.0D);
    }

    public void bringToTop() {
        // 3 = SWP_NOSIZE | SWP_NOMOVE
        USER32.SetWindowPos(this.window, WinDefEx.HWND_TOP, 0, 0, 0, 0, WinUser.SWP_NOSIZE | WinUser.SWP_NOMOVE);
    }

    public void move(int x, int y, int width, int height) {
        USER32.MoveWindow(this.window, x, y, width, height, true);
    }

    private Set<WinDef.HWND> listAllChildWindows() {
        Set<WinDef.HWND> handles = new HashSet<>();
        USER32.EnumChildWindows(this.parent.getWindowHandle(), (wnd, data) -> {
            handles.add(wnd);
            return true;
        }, null);
        return handles;
    }

    private void bindWebViewWindowHandle(Set<WinDef.HWND> children) {
        // Every child web view of the parent must be a CefControl, or this cast fails.
        Set<WinDef.HWND> hWndSet = parent.getChildWebViews().stream().map(it -> ((CefControl) it).window).collect(Collectors.toSet());
        // Reused by each callback; Native.toString reads up to the first NUL that GetClassName
        // writes.
        char[] name = new char[1024];
        USER32.EnumChildWindows(this.parent.getWindowHandle(), (wnd, data) -> {
            // 如果存在，则不用重新获取
            if (children.contains(wnd)) {
                return true;
            }
            USER32.GetClassName(wnd, name, name.length);
            String string = Native.toString(name);
            if (Objects.equals("CefBrowserWindow", string)) {
                // 排除父容器
                if (Objects.equals(this.parent.getWindowHandle(), wnd)) {
                    return true;
                }
                // 排除其他子容器
                if (hWndSet.contains(wnd)) {
                    return true;
                }
                // If no window matches, window stays null: show, hide and move then pass a null
                // handle, and close returns at once.
                this.window = wnd;
                // 停止查找
                return false;
            }
            return true;
        }, null);
    }

    public void hide() {
        USER32.ShowWindow(this.window, User32.SW_HIDE);
    }

    public void show() {
        USER32.ShowWindow(this.window, User32.SW_SHOW);
    }

    public boolean isVisible() {
        return USER32.IsWindowVisible(this.window);
    }

    @Override
    public long getBrowserId() {
        return this.browserId;
    }

    public double getZoom() {
        // Fixed at 1.0, matching the zoom level set in the constructor.
        return 1.0D;
    }

    public void setCursor(Cursor cursor) {

    }

    WinDef.HWND getWindow() {
        return window;
    }

    public ChromeWebEngine getEngine() {
        return webEngine;
    }

    synchronized void close() {
        WinDef.HWND win = window;
        // A null window means close already ran or no handle was found, so repeated calls do
        // nothing.
        if (win == null) {
            return;
        }
        User32 user32 = User32.INSTANCE;
        // Style 0 lacks WS_VISIBLE, so the placeholder is created hidden; it uses the parent's
        // registered window class.
        WinDef.HWND newWindow = user32.CreateWindowEx(
                0,
                this.parent.windowClassName,
                "",
                0, //$NON-NLS-1$
                0,
                1,
                1,
                0,
                null,
                null,
                Kernel32.INSTANCE.GetModuleHandle(null),
                null);
        // Move the browser window under a placeholder window before closing the browser.
        user32.SetParent(window, newWindow);

        // The engine is disposed and the fields cleared before the native browser closes, so the
        // early-return check above sees this control as closed.
        webEngine.dispose();
        webEngine = null;
        window = null;

        CefLib.closeBrowser(this.browserId, true);
        CefWindow.MANAGED_BROWSERS.remove(browserId);
    }
}
