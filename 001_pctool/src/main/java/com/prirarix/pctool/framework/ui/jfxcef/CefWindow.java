/*
 * Hosts a Chromium browser inside a native Win32 window created through LibWindow and CefLib. When
 * bound with defaultWindowProc(), the window's messages come back to the owning Java object. build
 * creates and centres the window, scales it for DPI and starts the child browser inset by
 * BOUNDARY_WIDTH. It then registers the instance in MESSAGE_MAP, BROWSER_MAP and MANAGED_BROWSERS
 * so it can be found by window handle or browser id. Input forwarded from the browser's widget
 * window drives caption dragging, double-click maximize and dev-mode keys, while size, DPI,
 * device, tray and close messages update the size fields and fan out to listener lists. The window
 * procedure, resizable flag and tray icon must be set before build to take effect, and close tears
 * everything down in a fixed order under the instance lock.
 */
package com.prirarix.pctool.framework.ui.jfxcef;

import cn.hutool.core.util.ClassUtil;

import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.jfxcef.web.interfaces.IChromeWebView;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.exception.UiLoadingException;
import com.prirarix.pctool.framework.handle.CaptionHitTest;
import com.prirarix.pctool.framework.handle.CefJavaMethod;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.handle.WindowMessageHandler;
import com.prirarix.pctool.framework.handle.WindowNotificationRegister;
import com.prirarix.pctool.framework.handle.impl.MonitorDeviceNotificationRegister;
import com.prirarix.pctool.framework.handle.impl.MonitorStatusNotificationRegister;
import com.prirarix.pctool.framework.handle.impl.WindowSessionNotificationRegister;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.jna.Kernel32Ex;
import com.prirarix.pctool.framework.jna.LibWindow;
import com.prirarix.pctool.framework.jna.User32Ex;
import com.prirarix.pctool.framework.jna.WinDefEx;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.ui.JfxUtils;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.DBT;
import com.sun.jna.platform.win32.DBT.DEV_BROADCAST_DEVICEINTERFACE;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.BOOL;
import com.sun.jna.platform.win32.WinDef.HMENU;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.POINT;
import com.sun.jna.platform.win32.WinDef.RECT;
import com.sun.jna.platform.win32.WinDef.UINT;
import com.sun.jna.platform.win32.WinDef.UINT_PTR;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.WinUser.WINDOWPLACEMENT;
import com.sun.jna.platform.win32.WinUser.WindowProc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.stage.WindowEvent;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * width, height, minWidth and minHeight are DPI-scaled pixels, while realWidth/realHeight hold the
 * last unscaled size given to adjustSizeForDpi, so onDisplayChange can rescale from it.
 */
public class CefWindow implements IChromeWebView {
    private static final Logger LOGGER = LoggerFactory.getLogger(CefWindow.class);

    /**
     * 管理的浏览器
     *
     * @see CefWindow#BROWSER_MAP
     * @see CefWindow#MESSAGE_MAP
     */
    static final Set<Long> MANAGED_BROWSERS = Collections.synchronizedSet(new HashSet<>());

    /**
     * Read once when the class loads; the F12 and F5 keys in checkChildWindowMessage work only
     * when the JVM runs with -Ddebug=true, in any letter case.
     */
    private static final boolean IS_DEV_MODE = System.getProperty("debug", "false")
        .equalsIgnoreCase("true");

    /**
     * User32
     */
    protected static final User32 USER32 = User32.INSTANCE;

    /**
     * 自定消息
     */
    private static final int WM_CHILD_START = 0x83E8;

    /**
     * 自定消息
     */
    private static final int WM_NOTIFY_ICON = 0x8001;

    /**
     * 预设的主窗口的名称
     */
    public static final String CEF_MAIN_CLASS_NAME = "CefBrowserWindow";

    /**
     * 预设的CEF窗口的名称
     */
    public static final String CEF_WIDGET_CLASS_NAME = "Chrome_WidgetWin_0";

    /**
     * 窗口边框的宽度
     */
    public static final int BOUNDARY_WIDTH = 1;

    /**
     * Win32窗口句柄与窗口对象的映射
     */
    protected static final Map<HWND, CefWindow> MESSAGE_MAP = new ConcurrentHashMap<>();

    /**
     * 浏览器与窗口对象的映射
     *
     * @see CefWindow#MESSAGE_MAP
     */
    protected static final Map<Long, CefWindow> BROWSER_MAP = new ConcurrentHashMap<>();

    /**
     * 窗口的类名称
     */
    protected String windowClassName;

    /**
     * 窗口的本地对象指针
     */
    private Pointer window;

    /**
     * 窗口对应的CEF浏览器实例ID
     */
    private long browserId;

    /**
     * 窗口的标题
     */
    private String title;

    /**
     * 窗口的消息处理
     */
    private WindowProc windowProc;

    /**
     * 父窗口
     */
    private HWND parentWindowHandle;

    /**
     * 窗口的句柄
     */
    private HWND windowHandle;

    /**
     * CEF网页的句柄
     */
    private HWND webViewHandle;

    /**
     * 窗口的输入句柄
     */
    private HWND webInputHandle;

    /**
     * 通知图标
     */
    private UINT notifyIconId;

    /**
     * 通知的托盘
     */
    private HMENU notifyMenu;

    /**
     * 通知图标提示文字
     */
    private String notifyToolTip;

    /**
     * 窗口状态
     */
    private WindowStatus windowStatus;

    /**
     * 窗口的宽度(未适配DPI)
     */
    private int realWidth = 1280;

    /**
     * 窗口的高度(未适配DPI)
     */
    private int realHeight = 720;

    /**
     * 窗口的宽度
     */
    private int width = 1280;

    /**
     * 窗口的高度
     */
    private int height = 720;

    /**
     * 窗口的最小宽度(DPI)
     */
    private int minWidth = 0;

    /**
     * 窗口的最小高度(DPI)
     */
    private int minHeight = 0;

    /**
     * DPI缩放比例
     * 100% = 96,
     * 125% = 120,
     * 150% = 144,
     * 175% = 168,
     * 200% = 192,
     * 225% = 216,
     * 250% = 240,
     * 300% = 288,
     * 350% = 336,
     */
    private volatile int dpi = WinDefEx.DEFAULT_DPI;

    /**
     * 窗口的X坐标
     */
    private volatile int xWindowPos = 0;

    /**
     * 窗口的Y坐标
     */
    private volatile int yWindowPos = 0;

    /**
     * 鼠标的X坐标
     */
    private volatile int xMousePos = 0;

    /**
     * 鼠标的Y坐标
     */
    private volatile int yMousePos = 0;

    /**
     * 鼠标的X坐标 (上次抬起时)
     */
    private volatile int xMouseUpPos = 0;

    /**
     * 鼠标的Y坐标 (上次抬起时)
     */
    private volatile int yMouseUpPos = 0;

    /**
     * 窗口是否正在移动
     */
    private volatile boolean isOnMoving = false;

    /**
     * 强制关闭窗口
     */
    protected volatile boolean isForceClose = false;

    /**
     * 标题最后点击时间
     */
    private volatile long lastCaptionLBClickTime = System.currentTimeMillis();

    /**
     * 是否收到过子窗口转发的WM_NCACTIVATE消息
     */
    private boolean hasWindowNcActiveBug = false;

    /**
     * 是否支持双击标题栏恢复窗口, 开启后同样也会捕获双击事件
     */
    private boolean isDbClickRestoreWindow = false;

    /**
     * 是否支持调整大小
     */
    private boolean isResizable = true;

    /**
     * 判断是否拖动窗口
     */
    private CaptionHitTest captionHitTest;

    /**
     * 窗口对应的WEB引擎对象
     */
    private CefWinWebEngine webEngine;

    /**
     * 窗口菜单事件的的处理
     */
    private IntConsumer menuEventHandler;

    /**
     * 窗口关闭事件的回调处理
     */
    protected final List<EventHandler<Event>> windowCloseEventHandlers = new CopyOnWriteArrayList<>();

    /**
     * 窗口销毁事件的回调处理
     */
    protected final List<EventHandler<Event>> windowDestroyEventHandlers = new CopyOnWriteArrayList<>();

    /**
     * 窗口尺寸变化事件
     *
     * @see #geometryChanged()
     */
    private final List<Consumer<Rect>> windowSizeChangedEventHandlers = new CopyOnWriteArrayList<>();

    /**
     * 窗口DPI变化事件
     */
    private final List<IntConsumer> windowDpiChangedEventHandlers = new CopyOnWriteArrayList<>();

    /**
     * 窗口状态变化事件
     */
    private final List<Consumer<WindowStatus>> windowStatusChangedEventHandlers = new CopyOnWriteArrayList<>();

    /**
     * 子Web界面
     *
     * @see #createChildWebView(int, int, int, int)
     * @see #closeChildWebView(CefControl)
     * @see CefControl
     */
    private final List<CefControl> childWebViews = new CopyOnWriteArrayList<>();

    /**
     * 消息处理
     */
    private final List<WindowMessageHandler> windowMessageHandlers = new CopyOnWriteArrayList<>();

    /**
     * 通知注册器
     */
    private final List<WindowNotificationRegister> windowNotificationRegisters = new CopyOnWriteArrayList<>();

    /**
     * 默认构造函数
     */
    protected CefWindow() {

    }

    /**
     * 默认构造函数
     *
     * @param windowClassName 窗口的类名称
     * @param title           窗口标题
     */
    public CefWindow(String windowClassName, String title) {
        // Both public constructors only record their arguments; no native resource exists until
        // build is called.
        constructor0(null, windowClassName, title);
    }

    /**
     * 默认构造函数
     *
     * @param parent          父句柄
     * @param windowClassName 窗口的类名称
     * @param title           窗口标题
     */
    public CefWindow(HWND parent, String windowClassName, String title) {
        constructor0(parent, windowClassName, title);
    }

    /**
     * 初始化参数
     *
     * @param parent          父句柄
     * @param windowClassName 窗口的类名称
     * @param title           窗口标题
     */
    protected final void constructor0(HWND parent, String windowClassName, String title){
        // Same thread check as build, setWindowProc and setResizable; a subclass using the
        // protected no-arg constructor must call this itself to set parent, class name and title.
        JfxUtils.checkFxUserThread();
        this.parentWindowHandle = parent;
        this.windowClassName = windowClassName;
        this.title = title;
    }

    /**
     * 绑定消息功能处理方法
     *
     * @param windowProc 消息处理
     */
    public void setWindowProc(WindowProc windowProc) {
        JfxUtils.checkFxUserThread();
        // Only one procedure may be bound, whether here or through defaultWindowProc(); a second
        // call throws.
        if (this.windowProc != null) {
            throw new IllegalStateException(FrameworkNLSMessage.framework_error_already_set_msg_handler);
        }
        this.windowProc = windowProc;
    }

    /**
     * 创建窗口并显示
     *
     * @throws UiLoadingException 创建窗口失败
     */
    public void build() {
        JfxUtils.checkFxUserThread();

        // The procedure is passed straight to LibWindow.createWindow, so setWindowProc or
        // defaultWindowProc() must come first.
        if (this.windowProc == null) {
            throw new IllegalStateException(FrameworkNLSMessage.framework_error_no_set_window_handler);
        }

        // window is set by the first build and reset to null only by close, so build runs once per
        // live window.
        if (this.window != null) {
            throw new IllegalStateException(FrameworkNLSMessage.framework_error_do_not_repeat);
        }

        // 创建窗口
        this.window = LibWindow.createWindow(this.parentWindowHandle, new WString(this.windowClassName), new WString(this.title), WinDefEx.TRUE, new BOOL(isResizable), this.windowProc);

        RECT rect = new RECT();
        // Centring uses the parent window's rectangle, or the desktop's when there is no parent.
        HWND parent = this.parentWindowHandle;
        if (parent == null) {
            // 获取桌面的句柄
            parent = USER32.GetDesktopWindow();
        }

        int x, y;
        // If the reference rectangle cannot be read, the handle is created at x Integer.MIN_VALUE,
        // y 0, with no DPI adjustment and no centring.
        if (USER32.GetWindowRect(parent, rect)) {
            // With a parent, DPI comes from the parent before the handle exists, so the handle is
            // created already scaled; adjustWindowForDpi scales the stored size, so it runs
            // exactly once on either path.
            if (this.parentWindowHandle != null) {
                // 优先调整子窗口的大小(如果存在父窗口)
                adjustWindowForDpi(this.parentWindowHandle);
            }

            // Example: a 1920x1080 desktop at the origin and a 1280x720 window give x = (1920 -
            // 1280) / 2 = 320 and y = (1080 - 720) / 2 = 180.
            int pWidth = rect.right - rect.left;
            int pHeight = rect.bottom - rect.top;

            // 居中启动
            x = rect.left + (pWidth - this.width) / 2;
            y = rect.top + (pHeight - this.height) / 2;

            this.windowHandle = LibWindow.createWindowHandle(this.window, x, y, this.width, this.height);

            // Without a parent the DPI can only be read from the new window, so it is created
            // unscaled, then scaled and re-centred; a width grown to 1600 on the same desktop
            // moves x to (1920 - 1600) / 2 = 160.
            if (this.parentWindowHandle == null) {
                // 如果不存在父窗口, 则重新调整窗口的位置信息
                adjustWindowForDpi(this.windowHandle);

                x = rect.left + (pWidth - this.width) / 2;
                y = rect.top + (pHeight - this.height) / 2;

                // 移动坐标
                USER32.MoveWindow(this.windowHandle, x, y, this.width, this.height, true);
            }
        } else {
            x = Integer.MIN_VALUE;
            y = 0;
            this.windowHandle = LibWindow.createWindowHandle(this.window, x, y, this.width, this.height);
        }

        if (this.windowHandle == null) {
            throw new UiLoadingException(FrameworkNLSMessage.framework_error_build_window_failed);
        }

        // Monitor device, monitor status and session notifications are registered on the new
        // handle; close unregisters this same list.
        this.windowNotificationRegisters.addAll(Arrays.asList(
                new MonitorDeviceNotificationRegister(this.windowHandle),
                new MonitorStatusNotificationRegister(this.windowHandle),
                new WindowSessionNotificationRegister(this.windowHandle)
        ));
        this.windowNotificationRegisters.forEach(WindowNotificationRegister::register);

        // The browser is a child of the native handle, inset by BOUNDARY_WIDTH on each side: a
        // 1280x720 window gets a browser at (1,1) sized 1278x718.
        long hWndPtr = Pointer.nativeValue(this.windowHandle.getPointer());
        // 创建webView, 需要预留边框
        long bId = CefLib.createBrowserAsChild(hWndPtr, BOUNDARY_WIDTH, BOUNDARY_WIDTH, this.width - 2 * BOUNDARY_WIDTH, this.height - 2 * BOUNDARY_WIDTH);

        // A browser id of zero or below means the browser was not created.
        if (bId <= 0) {
            throw new UiLoadingException(FrameworkNLSMessage.framework_error_build_web_window_failed);
        }

        // Registration happens before the engine and the handle search, so defaultWindowProc
        // already routes this handle's messages to this instance while the browser children are
        // being found.
        MESSAGE_MAP.put(this.windowHandle, this);
        BROWSER_MAP.put(bId, this);
        MANAGED_BROWSERS.add(bId);

        this.browserId = bId;
        this.webEngine = new CefWinWebEngine(this);
        // Blocks until the browser's child windows are found; geometryChanged and the input hook
        // below both need webViewHandle and webInputHandle set.
        bindWebViewWindowHandle();

        geometryChanged();
        // defaultWindowProc treats any message at or above WM_CHILD_START as input forwarded from
        // the window hooked here, and subtracts WM_CHILD_START to get the original message code.
        LibWindow.hookChildWindowInput(this.windowHandle, this.webInputHandle, WM_CHILD_START);

        // The tray icon is created only when setNotifyIcon ran before build with a non-empty menu
        // list; otherwise notifyMenu stays null and no icon is added.
        if (this.notifyIconId != null && this.notifyMenu != null) {
            // 绑定通知事件
            WString toolTip = null;
            if (this.notifyToolTip != null) {
                toolTip = new WString(this.notifyToolTip);
            }
            LibWindow.createWindowNotify(this.window, new UINT(WM_NOTIFY_ICON), this.notifyIconId, toolTip);
        }
        // 设置当前窗口的缩放比
        CefLib.setZoomLevel(bId, 1.0);
        LOGGER.debug("Current thread: {}, form creation completed. ", Thread.currentThread().getId());
    }

    /**
     * 窗口居中显示
     */
    public void moveCenter() {
        RECT rect = new RECT();
        HWND parent = this.parentWindowHandle;
        if (parent == null) {
            // 获取桌面的句柄
            parent = USER32.GetDesktopWindow();
        }

        // Uses the current DPI-scaled width and height; nothing happens if the reference rectangle
        // cannot be read.
        if (USER32.GetWindowRect(parent, rect)) {
            int pWidth = rect.right - rect.left;
            int pHeight = rect.bottom - rect.top;

            // 居中启动
            int x = rect.left + (pWidth - this.width) / 2;
            int y = rect.top + (pHeight - this.height) / 2;

            // 移动坐标
            USER32.MoveWindow(this.windowHandle, x, y, this.width, this.height, true);
        }
    }

    /**
     * 激活窗口（置顶）
     */
    public void activeWindow() {
        // A hidden window is shown and a visible but minimized one is restored to normal; in both
        // cases it is then brought to the foreground and made active.
        if (!USER32.IsWindowVisible(this.windowHandle)) {
            // SW_SHOW
            User32Ex.ShowWindowAsync(this.windowHandle, WinUser.SW_SHOW);

        } else {
            WINDOWPLACEMENT ws = new WINDOWPLACEMENT();
            USER32.GetWindowPlacement(this.windowHandle, ws);
            // SW_SHOWMINIMIZED / SW_MINIMIZE
            if (ws.showCmd == WinUser.SW_SHOWMINIMIZED
                    || ws.showCmd == WinUser.SW_MINIMIZE) {

                // SW_SHOWNORMAL
                User32Ex.ShowWindowAsync(this.windowHandle, WinUser.SW_SHOWNORMAL);
            }
        }
        USER32.SetForegroundWindow(this.windowHandle);
        User32Ex.SetActiveWindow(this.windowHandle);
    }

    /**
     * 隐藏窗体
     */
    public void hideWindow() {
        // SW_HIDE
        USER32.ShowWindow(this.windowHandle, WinUser.SW_HIDE);
    }

    /**
     * 显示窗口
     */
    public void showWindow() {
        // SW_SHOW
        USER32.ShowWindow(this.windowHandle, WinUser.SW_SHOW);
    }

    /**
     * 窗口是否可见
     *
     * @return true 是
     * @see #hideWindow()
     * @see #showWindow()
     */
    public boolean isVisible() {
        return USER32.IsWindowVisible(this.windowHandle);
    }

    /**
     * 窗口是否置顶
     *
     * @param bTopMost 置顶
     * @see WinDefEx#HWND_TOPMOST
     * @see WinDefEx#HWND_NOTOPMOST
     * @see #isVisible
     */
    public void setTopMost(boolean bTopMost) {
        // SWP_NOSIZE and SWP_NOMOVE make the zero position and size arguments ignored, so only the
        // z-order changes.
        HWND pos = bTopMost ? WinDefEx.HWND_TOPMOST : WinDefEx.HWND_NOTOPMOST;
        // SWP_NOSIZE | SWP_NOMOVE
        USER32.SetWindowPos(this.windowHandle, pos, 0, 0, 0, 0, WinUser.SWP_NOSIZE | WinUser.SWP_NOMOVE);
    }

    /**
     * 适配DPI调整窗体的坐标
     *
     * @see #width
     * @see #height
     * @see #dpi
     * @see #minWidth
     * @see #minHeight
     */
    private void adjustWindowForDpi(HWND hWnd) {
        // Rescales the stored width, height and minimum sizes from WinDefEx.DEFAULT_DPI to the
        // window's DPI through Kernel32Ex.toMulDiv and records that DPI; it works on the stored
        // values, so a second call scales them again.
        int iDpi;
        // A null handle falls back to the desktop window's DPI.
        if (hWnd != null) {
            iDpi = User32Ex.GetDpiForWindow(hWnd);
        } else {
            iDpi = User32Ex.GetDpiForWindow(USER32.GetDesktopWindow());
        }
        this.width = Kernel32Ex.toMulDiv(this.width, iDpi, WinDefEx.DEFAULT_DPI);
        this.minWidth = Kernel32Ex.toMulDiv(this.minWidth, iDpi, WinDefEx.DEFAULT_DPI);

        this.height = Kernel32Ex.toMulDiv(this.height, iDpi, WinDefEx.DEFAULT_DPI);
        this.minHeight = Kernel32Ex.toMulDiv(this.minHeight, iDpi, WinDefEx.DEFAULT_DPI);

        this.dpi = iDpi;
    }

    /**
     * 显示窗口
     */
    public void exec() {
        // Only shows the window; it does not wait or run a message loop.
        showWindow();
    }

    /**
     * 绑定通知托盘事件
     *
     * @param iconId 图标id
     */
    public void setNotifyIcon(int iconId, String toolTip, Collection<Menu> menus) {
        // One tray icon per window. The id is stored even with no menus, but build then skips icon
        // creation because notifyMenu stays null.
        if (this.notifyIconId != null) {
            throw new IllegalStateException(FrameworkNLSMessage.framework_error_unsupport_moretime_menu);
        }
        this.notifyToolTip = toolTip;
        this.notifyIconId = new UINT(iconId);

        // Builds a top-level menu holding one popup submenu with a string item per Menu. Each item
        // id comes back as the WM_COMMAND value handed to menuEventHandler, and onNotifyIconClick
        // fetches the popup with GetSubMenu(notifyMenu, 0).
        if (menus != null && !menus.isEmpty()) {
            HMENU hMenu = User32Ex.CreateMenu();
            HMENU hPopMenu = User32Ex.CreateMenu();
            for (Menu menu : menus) {
                User32Ex.AppendMenuW(hPopMenu, WinDefEx.MF_STRING, new UINT_PTR(menu.getId()), new WString(menu.getName()));
            }
            // For an MF_POPUP item the id slot carries the submenu handle, which is why hPopMenu's
            // pointer value is passed as the UINT_PTR.
            User32Ex.AppendMenuW(hMenu, WinDefEx.MF_POPUP, new UINT_PTR(Pointer.nativeValue(hPopMenu.getPointer())), new WString("NOTIFY_ICON_MENU"));

            this.notifyMenu = hMenu;
        }
    }

    /**
     * 刷新通知图标
     *
     * @param start 是否启用
     * @param mills 闪烁频率
     * @see #setNotifyIcon(int, String, Collection)
     * @see #notifyMenu
     */
    public void flushNotifyIcon(boolean start, int mills) {
        // Needs a tray menu, that is, setNotifyIcon with a non-empty menu list; mills goes to
        // LibWindow.flashWindowNotify unchanged.
        if (this.notifyMenu == null) {
            throw new IllegalStateException(FrameworkNLSMessage.framework_error_set_menu_first);
        }
        LibWindow.flashWindowNotify(this.window, new BOOL(start), mills);
    }

    /**
     * 关闭窗口,释放资源
     */
    protected synchronized void close() {

        // window is copied and then nulled inside the synchronized method, so repeated close calls
        // skip the teardown; only the tray menu check below runs each time.
        Pointer win = this.window;
        if (win != null) {
            // Browser lookups are removed first, so isManaged(long) and getByBrowserId stop
            // returning this window before its resources are released.
            MANAGED_BROWSERS.remove(this.browserId);
            BROWSER_MAP.remove(this.browserId);
            this.window = null;

            // SW_HIDE
            USER32.ShowWindow(this.windowHandle, WinUser.SW_HIDE);

            LibWindow.unhookChildWindowInput(this.webInputHandle);

            // 注销通知
            this.windowNotificationRegisters.forEach(WindowNotificationRegister::unregister);

            // Size and status listeners are cleared before the browser goes away; DPI listeners
            // and message handlers are kept.
            this.windowSizeChangedEventHandlers.clear();

            this.windowStatusChangedEventHandlers.clear();

            // Child views are closed before the engine and browser are disposed.
            for (CefControl webView : this.childWebViews) {
                webView.close();
            }

            this.childWebViews.clear();

            // 引擎释放资源
            this.webEngine.dispose();
            this.webEngine = null;

            // The flash is stopped through the saved pointer because the window field is already
            // null.
            CefLib.closeBrowser(this.browserId, true);
            LibWindow.flashWindowNotify(win, new BOOL(false), 0);
            LibWindow.destroyWindow(win);

            this.menuEventHandler = null;
            // MESSAGE_MAP is cleared only after destroyWindow, so messages the window gets while
            // being destroyed still reach this instance through defaultWindowProc and can fire the
            // destroy handlers.
            MESSAGE_MAP.remove(this.windowHandle);
            LOGGER.info("The form has been destroyed: {}", this.title);
        }

        // The tray menu is destroyed outside the guard, so it is released even when no native
        // window was built.
        HMENU menu = this.notifyMenu;
        if (menu != null) {
            User32Ex.DestroyMenu(menu);
            this.notifyMenu = null;
        }
    }

    /**
     * 窗口是否已经关闭
     *
     * @return true 已经关闭
     */
    public synchronized boolean isClosed() {
        return !MESSAGE_MAP.containsKey(this.windowHandle) || !USER32.IsWindow(this.windowHandle);
    }

    /**
     * 发送关闭消息（WM_CLOSE）
     */
    public void requestClose() {
        // Posts message 16 asynchronously; the close then runs through onCloseWindow, where close
        // handlers may veto it.
        USER32.PostMessage(this.windowHandle, 16, null, null);
    }

    /**
     * 发送关闭消息（WM_CLOSE）
     *
     * @param force 强制关闭（不受事件拦截器的限制）
     * @see #isForceClose
     * @see #close()
     */
    public void close(boolean force) {
        // Setting isForceClose makes onCloseWindow skip every close handler; nothing resets the
        // flag.
        if (force) {
            this.isForceClose = true;
        }
        USER32.PostMessage(this.windowHandle, 16, null, null);
    }

    /**
     * 默认的消息处理程序
     *
     * @see #build()
     */
    public void defaultWindowProc() {
        JfxUtils.checkFxUserThread();
        // Binds the static defaultWindowProc, which finds this instance through MESSAGE_MAP once
        // build has registered it, so one procedure serves every window.
        if (this.windowProc != null) {
            throw new IllegalStateException(FrameworkNLSMessage.framework_error_bind_window_handler_failed);
        }
        this.windowProc = CefWindow::defaultWindowProc;
    }

    /**
     * 默认的消息处理程序
     */
    public static LRESULT defaultWindowProc(HWND hWnd, int uMsg, WPARAM wParam, LPARAM lParam) {
        // Null or unregistered handles go straight to DefWindowProc, including messages sent
        // before build puts the handle into MESSAGE_MAP.
        if (hWnd == null) {
            return USER32.DefWindowProc(null, uMsg, wParam, lParam);
        }

        CefWindow cefWindow = MESSAGE_MAP.get(hWnd);
        if (cefWindow == null) {
            return USER32.DefWindowProc(hWnd, uMsg, wParam, lParam);
        }

        // 对于自定义消息的处理
        int cMsg = uMsg - WM_CHILD_START;
        // Anything at or above WM_CHILD_START counts as forwarded child input and is always
        // answered with LRESULT_TRUE, reaching neither the handlers nor DefWindowProc;
        // WM_NOTIFY_ICON (0x8001) is below 0x83E8, so it takes the switch.
        if (cMsg >= 0) {
            cefWindow.checkChildWindowMessage(cMsg, wParam, lParam);

            return WinDefEx.LRESULT_TRUE;
        } else {
            switch (uMsg) {
                // WM_CLOSE returns without DefWindowProc, so the system never destroys the window
                // by itself; onCloseWindow decides and calls close.
                case WinUser.WM_CLOSE:
                    cefWindow.onCloseWindow();
                    return WinDefEx.LRESULT_FALSE;
                // Cases that break still pass the message to the registered handlers and then to
                // DefWindowProc.
                case WinUser.WM_DESTROY:
                    cefWindow.onDestroyWindow();
                    break;
                case WinDefEx.WM_COMMAND:
                    cefWindow.onWindowCommandClick(User32Ex.getLwParam(wParam));
                    break;
                case WinUser.WM_SIZE:
                    cefWindow.onWindowSize(wParam, lParam);
                    break;
                case WinDefEx.WM_SIZING:
                    // WM_SIZING is answered directly after the rectangle is clamped to the minimum
                    // size; message handlers never see it.
                    return cefWindow.onWindowSizing(wParam, lParam);
                case WinDefEx.WM_DPICHANGED:
                    cefWindow.onWindowDpiChanged(wParam, lParam);
                    break;
                case WinUser.WM_DEVICECHANGE:
                    cefWindow.onDisplayChange(wParam, lParam);
                    break;
                case WinDefEx.WM_PARENTNOTIFY:
                    // A left click in a child window is routed like a forwarded WM_LBUTTONDOWN
                    // with WP_MK_LBUTTON, so it can start a caption drag.
                    if (WinDefEx.WM_LBUTTONDOWN == wParam.intValue()) {
                        cefWindow.checkChildWindowMessage(WinDefEx.WM_LBUTTONDOWN, WinDefEx.WP_MK_LBUTTON, lParam);
                        return WinDefEx.LRESULT_FALSE;
                    }
                    break;
                case WM_NOTIFY_ICON:
                    return cefWindow.onNotifyIconClick(uMsg, wParam, lParam);
                // Answered here only after a forwarded WM_NCACTIVATE has set hasWindowNcActiveBug:
                // FALSE for a disabled window, TRUE otherwise. Before that it leaves the switch
                // and goes to the handlers and DefWindowProc.
                case WinDefEx.WM_NCACTIVATE:
                    if (cefWindow.hasWindowNcActiveBug) {
                        // 非激活(禁用)窗口返回FALSE, 否则返回TRUE
                        boolean isEnabled = USER32.IsWindowEnabled(hWnd);
                        if (!isEnabled) {
                            return WinDefEx.LRESULT_FALSE;
                        }
                        return WinDefEx.LRESULT_TRUE;
                    }
            }

            // 发布消息通知
            for (WindowMessageHandler windowMessageHandler : cefWindow.windowMessageHandlers) {
                if (windowMessageHandler.useful(uMsg)) {
                    LRESULT result = windowMessageHandler.handle(hWnd, uMsg, wParam, lParam);
                    if (result != null) {
                        return result;
                    }
                }
            }

            // 否则交由系统自行处理
            return USER32.DefWindowProc(hWnd, uMsg, wParam, lParam);
        }
    }

    /**
     * 显示器更改事件
     *
     * @param wParam 设备事件类型
     * @param lParam 设备广播结构体的指针
     */
    private void onDisplayChange(WPARAM wParam, LPARAM lParam) {
        // Only device arrival and removal are handled; lParam then points to a broadcast structure
        // read as DEV_BROADCAST_DEVICEINTERFACE.
        HWND hWnd = this.windowHandle;
        switch (wParam.intValue()) {
            case DBT.DBT_DEVICEREMOVECOMPLETE:
                break;
            case DBT.DBT_DEVICEARRIVAL:
                break;
            default:
                return;
        }

        DEV_BROADCAST_DEVICEINTERFACE deviceInterface = (DEV_BROADCAST_DEVICEINTERFACE) Structure.newInstance(DEV_BROADCAST_DEVICEINTERFACE.class, new Pointer(lParam.longValue()));
        deviceInterface.setAutoSynch(true);
        deviceInterface.autoRead();

        // Only interface names starting with \\?\DISPLAY count as display changes; blank names are
        // ignored.
        String dbccName = deviceInterface.getDbcc_name();

        // 仅处理显示器的变化事件
        if (StringUtils.isBlank(dbccName) || !dbccName.startsWith("\\\\?\\DISPLAY")) {
            return;
        }

        // The size is rebuilt from realWidth/realHeight, the last unscaled request, at the
        // window's current DPI, so repeated display changes do not compound.
        int pDpi = User32Ex.GetDpiForWindow(hWnd);
        int w = realWidth, h = realHeight;
        Rect rect = Rect.of(w, h);
        rect.adjustWindowForDpi(pDpi);

        // Minimums are divided by the old-to-new ratio: width 1600 becoming 1280 gives scaleX
        // 1.25, so minWidth 1000 becomes ceil(1000 / 1.25) = 800.
        double scaleX = (double) this.width / rect.dpiWidth;
        double scaleY = (double) this.height / rect.dpiHeight;

        this.width = rect.dpiWidth;
        this.height = rect.dpiHeight;
        this.minWidth = (int) Math.ceil(this.minWidth / scaleX);
        this.minHeight = (int) Math.ceil(this.minHeight / scaleY);
        this.dpi = pDpi;

        // Only the outer window is resized here; the browser is refit by geometryChanged when the
        // resulting WM_SIZE reaches onWindowSize.
        doGeometryChanged(this.width, this.height);
    }

    /**
     * 窗口菜单的的命令事件
     *
     * @param cmd 菜单项ID
     * @see #setNotifyIcon(int, String, Collection)
     * @see #onNotifyIconClick(int, WPARAM, LPARAM)
     */
    private void onWindowCommandClick(int cmd) {
        // The local copy keeps the null check and the call on one reference even if
        // setMenuEventHandler or close clears the field meanwhile.
        IntConsumer handler = this.menuEventHandler;
        if (handler != null) {
            handler.accept(cmd);
        }
    }

    /**
     * 通知托盘的点击事件
     *
     * @return 如果返回{@link WinDefEx#LRESULT_TRUE}则不会继续执行
     * @see #setNotifyIcon(int, String, Collection)
     * @see #onWindowCommandClick
     */
    private LRESULT onNotifyIconClick(int uMsg, WPARAM wParam, LPARAM lParam) {
        // The low word of wParam carries the icon id and lParam the mouse message; messages for
        // another icon, or when no icon is set, go to DefWindowProc.
        if (this.notifyIconId == null || User32Ex.getLwParam(wParam) != this.notifyIconId.intValue()) {
            return USER32.DefWindowProc(this.windowHandle, uMsg, wParam, lParam);
        }

        int lp = lParam.intValue();
        // 显示主窗口 (WM_LBUTTONDOWN)
        if (lp == WinDefEx.WM_LBUTTONDOWN) {
            // 激活当前窗口, 并且设置焦点
            activeWindow();
        } else if (lp == WinDefEx.WM_RBUTTONDOWN) {
            // WM_RBUTTONDOWN
            if (this.notifyMenu != null) {
                // The popup added by setNotifyIcon is submenu 0 of notifyMenu.
                HMENU hPopMenu = User32Ex.GetSubMenu(this.notifyMenu, 0);
                if(hPopMenu != null) {
                    // 右键菜单
                    POINT point = new POINT();
                    if (USER32.GetCursorPos(point)) {
                        point.autoRead();
                        // The window is brought to the foreground before the popup opens; the
                        // chosen item arrives later as WM_COMMAND and goes to
                        // onWindowCommandClick.
                        USER32.SetForegroundWindow(this.windowHandle);
                        // TPM_RIGHTBUTTON
                        User32Ex.TrackPopupMenu(hPopMenu, new UINT(WinDefEx.TPM_RIGHTBUTTON), point.x, point.y, 0, this.windowHandle, null);
                        return WinDefEx.LRESULT_TRUE;
                    }
                }
            }
        }
        // Left clicks and unhandled buttons return LRESULT_FALSE; only a popup that was shown
        // returns LRESULT_TRUE.
        return WinDefEx.LRESULT_FALSE;
    }

    /**
     * 窗口DPI变化事件
     *
     * @see #windowHandle
     */
    private void onWindowDpiChanged(WPARAM wParam, LPARAM lParam) {
        // lParam points to the suggested window rectangle for the new DPI, and the low word of
        // wParam is the new DPI.
        RECT rect = (RECT) Structure.newInstance(RECT.class, new Pointer(lParam.longValue()));
        rect.setAutoSynch(true);
        rect.autoRead();

        // 新DPI
        int lwParam = User32Ex.getLwParam(wParam);
        int w = rect.right - rect.left;
        int h = rect.bottom - rect.top;

        // Minimums follow the size change: width 1280 suggested as 1600 gives scaleX 0.8, so
        // minWidth 800 becomes ceil(800 / 0.8) = 1000.
        double scaleX = (double) this.width / w;
        double scaleY = (double) this.height/ h;

        this.width = w;
        this.height = h;
        this.minWidth = (int) Math.ceil(this.minWidth / scaleX);
        this.minHeight = (int) Math.ceil(this.minHeight / scaleY);
        this.dpi = lwParam;

        USER32.MoveWindow(this.windowHandle, rect.left, rect.top, this.width, this.height, true);

        // Skipped during a caption drag. For a normal or maximized window the two toggles end in
        // the starting state, while a minimized one ends maximized.
        if (!this.isOnMoving) {
            // 当窗口可见的时候才去刷新窗口
            if (USER32.IsWindowVisible(this.windowHandle)) {
                restoreWindow0();
                restoreWindow0();
            }
        }

        // Each DPI listener is wrapped in try/catch, so one failing listener does not stop the
        // rest.
        for (IntConsumer eventHandler : this.windowDpiChangedEventHandlers) {
            try {
                eventHandler.accept(lwParam);
            } catch (Exception e) {
                LOGGER.error("Exception when handling DPI events", e);
            }
        }
    }

    /**
     * 子窗口消息判断
     *
     * @see #WM_CHILD_START
     */
    private void checkChildWindowMessage(int uMsg, WPARAM wParam, LPARAM lParam) {
        // uMsg is the original code of a forwarded message, or WM_LBUTTONDOWN passed on from
        // WM_PARENTNOTIFY.
        if (WinDefEx.WM_LBUTTONDOWN == uMsg) {
            onWindowMove(lParam);
        } else if (WinDefEx.WM_LBUTTONUP == uMsg) {
            onLButtonUp(lParam);

        } else if (WinDefEx.WM_MOUSEMOVE == uMsg) {
            if (this.isOnMoving) {
                POINT point = new POINT();
                USER32.GetCursorPos(point);
                // The drag moves the window by the cursor delta since the press, keeping its size:
                // window left 100, press at 150 and cursor now at 180 give a new left of 100 - 150
                // + 180 = 130.
                USER32.MoveWindow(this.windowHandle, this.xWindowPos - this.xMousePos + point.x, this.yWindowPos - this.yMousePos + point.y, this.width, this.height, true);
            }
        } else if (WinUser.WM_KEYDOWN == uMsg) {
            // F12开发者模式, F5刷新
            if (!IS_DEV_MODE) {
                return;
            }
            // F12 opens dev tools and F5 reloads without cache, but only when IS_DEV_MODE is set.
            switch (wParam.intValue()) {
                case WinDefEx.VK_F12:
                    CefLib.showDevTools(this.browserId);
                    break;
                case WinDefEx.VK_F5:
                    CefLib.reloadIgnoreCache(this.browserId);
                    break;
                default:
                    break;
            }
        } else if (WinDefEx.WM_NCACTIVATE == uMsg) {
            // WM_NCACTIVATE
            this.hasWindowNcActiveBug = true;
        }
    }

    /**
     * 判断双击事件和标题的拖动
     */
    private void onLButtonUp(LPARAM lParam) {

        // 重设鼠标即将抬起的状态
        this.isOnMoving = false;

        // A double click means two button-ups at identical coordinates within the system
        // double-click time, on the caption according to captionHitTest, with
        // isDbClickRestoreWindow on; it toggles maximize through restoreWindow.
        long last = this.lastCaptionLBClickTime;
        long now = System.currentTimeMillis();

        int x = User32Ex.getXlParam(lParam);
        int y = User32Ex.getYlParam(lParam);

        // 双击标题栏时切换窗口大小
        if ((now - last) < User32Ex.GetDoubleClickTime()) {

            CaptionHitTest test = this.captionHitTest;
            if (this.isDbClickRestoreWindow && test != null && test.call(lParam)) {
                if (x == this.xMouseUpPos && y == this.yMouseUpPos) {
                    restoreWindow();
                }
            }
        }
        // Position and time are recorded on every button-up, so the next one is compared with this
        // one whether or not it was on the caption.
        this.xMouseUpPos = x;
        this.yMouseUpPos = y;
        this.lastCaptionLBClickTime = now;
    }

    /**
     * 关闭窗口
     */
    protected void onCloseWindow() {

        // A forced close skips the handlers entirely.
        if (this.isForceClose) {
            // 强制关闭
            close();
            return;
        }

        // The event's source is this CefWindow and its type is WINDOW_CLOSE_REQUEST; a handler
        // vetoes the close by consuming it.
        Event windowEvent = new Event(this, null, WindowEvent.WINDOW_CLOSE_REQUEST);

        if (this.windowCloseEventHandlers.isEmpty()) {
            close();
            return;
        }

        boolean isConsumed = false;
        // The first handler that consumes the event stops the loop and keeps the window open; a
        // handler that throws is logged and counts as not consuming.
        for (EventHandler<Event> eventHandler : this.windowCloseEventHandlers) {
            try {
                eventHandler.handle(windowEvent);
                if (windowEvent.isConsumed()) {
                    isConsumed = true;
                    break;
                }
            } catch (Exception e) {
                LOGGER.error("Exception when processing form close event", e);
            }
        }

        if (!isConsumed) {
            // Once a close goes ahead the handlers are dropped, so they cannot veto again.
            this.windowCloseEventHandlers.clear();
            close();
        }
    }

    /**
     * 窗口销毁
     */
    protected void onDestroyWindow() {

        // Each destroy handler runs once with event type WinDefEx.DESTROY_EVENT, and failures are
        // logged; the list is then cleared. forceCloseAll counts its latch down here.
        Event windowEvent = new Event(this, null, WinDefEx.DESTROY_EVENT);

        for (EventHandler<Event> eventHandler : this.windowDestroyEventHandlers) {
            try {
                eventHandler.handle(windowEvent);
            } catch (Exception e) {
                LOGGER.error("Exception when processing form destroy event", e);
            }
        }
        this.windowDestroyEventHandlers.clear();
    }



    /**
     * 判断是否是窗口移动消息
     */
    private void onWindowMove(LPARAM lParam) {

        // A press starts a drag only when captionHitTest exists and accepts the point; otherwise
        // any drag in progress ends.
        CaptionHitTest caption = this.captionHitTest;
        if (caption != null && caption.call(lParam)) {
            // A maximized window is never dragged.
            WINDOWPLACEMENT ws = new WINDOWPLACEMENT();
            USER32.GetWindowPlacement(this.windowHandle, ws);
            // 最大化时不移动 (SW_MAXIMIZE)
            if (ws.showCmd == WinUser.SW_MAXIMIZE) {
                this.isOnMoving = false;
                return;
            }
            // The cursor and window origin at press time are stored for the delta worked out on
            // each WM_MOUSEMOVE.
            POINT point = new POINT();
            USER32.GetCursorPos(point);
            this.xMousePos = point.x;
            this.yMousePos = point.y;

            RECT rect = new RECT();
            USER32.GetWindowRect(this.windowHandle, rect);
            this.xWindowPos = rect.left;
            this.yWindowPos = rect.top;
            this.isOnMoving = true;
        } else {
            this.isOnMoving = false;
        }
    }

    /**
     * 窗口宽度变更事件
     */
    private void onWindowSize(WPARAM wParam, LPARAM lParam) {
        // The low and high words of lParam give the new width and height; geometryChanged then
        // resizes the browser and notifies size listeners.
        this.width = User32Ex.getXlParam(lParam);
        this.height = User32Ex.getYlParam(lParam);
        geometryChanged();

        // wParam is parsed into WindowStatus on every WM_SIZE, and status listeners run in order
        // with no try/catch around them.
        this.windowStatus = WindowStatus.parse(wParam.intValue());
        for (Consumer<WindowStatus> handler : this.windowStatusChangedEventHandlers) {
            handler.accept(this.windowStatus);
        }
    }

    /**
     * 窗口大小变化事件, 将窗口限制在最小尺寸以上
     *
     * @return 始终返回 LRESULT_TRUE
     * @see #minWidth
     * @see #minHeight
     */
    private LRESULT onWindowSizing(WPARAM wParam, LPARAM lParam) {
        // lParam points to the drag rectangle, which is edited in place and written back; wParam
        // names the edge being dragged.
        RECT rect = (RECT) Structure.newInstance(RECT.class, new Pointer(lParam.longValue()));
        rect.setAutoSynch(true);
        rect.autoRead();

        int type = wParam.intValue();

        // Example for the top edge with minHeight 400: bottom 800 and top 500 give a height of
        // 300, which is at most 400, so top becomes 400. The dragged edge is pushed back and the
        // opposite edge stays.
        switch (type) {
            case WinDefEx.WMSZ_TOP:
            case WinDefEx.WMSZ_TOPLEFT:
            case WinDefEx.WMSZ_TOPRIGHT: {
                // 高度小于限制则调节Top
                if (rect.bottom - rect.top <= this.minHeight) {
                    rect.top = rect.bottom - this.minHeight;
                }
                break;
            }
            case WinDefEx.WMSZ_BOTTOM:
            case WinDefEx.WMSZ_BOTTOMLEFT:
            case WinDefEx.WMSZ_BOTTOMRIGHT: {
                // 高度小于限制则调节Bottom
                if (rect.bottom - rect.top <= this.minHeight) {
                    rect.bottom = rect.top + this.minHeight;
                }
                break;
            }
        }

        // Width is clamped in a separate switch because the corner edges belong to both switches.
        switch (type) {
            case WinDefEx.WMSZ_LEFT:
            case WinDefEx.WMSZ_TOPLEFT:
            case WinDefEx.WMSZ_BOTTOMLEFT: {
                // 宽度小于限制则调节Left
                if (rect.right - rect.left <= this.minWidth) {
                    rect.left = rect.right - this.minWidth;
                }
                break;
            }
            case WinDefEx.WMSZ_RIGHT:
            case WinDefEx.WMSZ_TOPRIGHT:
            case WinDefEx.WMSZ_BOTTOMRIGHT: {
                // 宽度小于限制则调节Right
                if (rect.right - rect.left <= this.minWidth) {
                    rect.right = rect.left + this.minWidth;
                }
                break;
            }
        }

        // Writes the clamped rectangle back to the native memory so the system uses it.
        rect.autoWrite();
        return WinDefEx.LRESULT_TRUE;
    }

    /**
     * 绑定CEF的窗口和输入句柄
     */
    private void bindWebViewWindowHandle() {

        // Polls the child windows every 50 ms and returns only once one window of class
        // CEF_MAIN_CLASS_NAME and one of class CEF_WIDGET_CLASS_NAME have been found.
        do {
            char[] name = new char[1024];
            // The enumeration stops early once both handles are set; the name buffer is reused for
            // every child.
            User32.INSTANCE.EnumChildWindows(this.windowHandle, (wnd, data) -> {
                USER32.GetClassName(wnd, name, name.length);
                // Native.toString reads the class name up to the first NUL in the buffer.
                String text = Native.toString(name);
                if (CEF_MAIN_CLASS_NAME.equals(text)) {
                    this.webViewHandle = wnd;
                } else if (CEF_WIDGET_CLASS_NAME.equals(text)) {
                    this.webInputHandle = wnd;
                }
                return this.webViewHandle == null || this.webInputHandle == null;
            }, null);
            if (this.webViewHandle == null || this.webInputHandle == null) {
                ThreadUtils.sleep(50);
            }
        } while (this.webViewHandle == null || this.webInputHandle == null);
    }

    /**
     * 窗口大小发生改变
     *
     * @see #webViewHandle
     * @see #windowSizeChangedEventHandlers
     */
    protected void geometryChanged() {
        // Does nothing, size listeners included, until bindWebViewWindowHandle has found the
        // browser. With SWP_NOMOVE the BOUNDARY_WIDTH offsets are ignored, so the browser keeps
        // its position from createBrowserAsChild and only its size becomes width and height minus
        // 2 * BOUNDARY_WIDTH.
        if (this.webViewHandle == null) {
            return;
        }

        // 预留窗口边框 (SWP_NOMOVE | SWP_NOZORDER)
        USER32.SetWindowPos(this.webViewHandle, null, BOUNDARY_WIDTH, BOUNDARY_WIDTH, this.width - 2 * BOUNDARY_WIDTH, this.height - 2 * BOUNDARY_WIDTH, WinUser.SWP_NOMOVE | WinUser.SWP_NOZORDER);

        if (this.windowSizeChangedEventHandlers.isEmpty()) {
            return;
        }

        // Every listener gets the same Rect, built from the DPI-scaled width and height.
        Rect rect = Rect.of(this.width, this.height);
        for (Consumer<Rect> consumer : this.windowSizeChangedEventHandlers) {
            consumer.accept(rect);
        }
    }

    /**
     * 手动设置窗口的大小
     *
     * @param width  窗口宽度
     * @param height 窗口高度
     */
    private boolean doGeometryChanged(int width, int height) {
        // SWP_NOMOVE | SWP_NOZORDER
        return USER32.SetWindowPos(this.windowHandle, null, 0, 0, width, height, WinUser.SWP_NOMOVE | WinUser.SWP_NOZORDER);
    }


    /**
     * 创建子Web界面
     *
     * @param x 窗口X坐标
     * @param y 窗口Y坐标
     * @param width  过程窗口的宽度
     * @param height 过程窗口的高度
     * @see CefControl
     */
    public synchronized CefControl createChildWebView(int x, int y, int width, int height) {
        JfxUtils.checkFxUserThread();
        // The control is tracked so close() can close it along with the window.
        CefControl control = new CefControl(this, x, y, width, height);
        this.childWebViews.add(control);
        return control;
    }

    /**
     * 关闭子Web界面
     *
     * @see CefControl
     */
    public synchronized void closeChildWebView(CefControl control) {
        JfxUtils.checkFxUserThread();

        // Unknown controls are ignored; a known control is removed from the list even if its close
        // throws.
        if (!this.childWebViews.contains(control)) {
            return;
        }

        try {
            control.close();
        } finally {
            this.childWebViews.remove(control);
        }
    }

    @Override
    public long getBrowserId() {
        return this.browserId;
    }

    /**
     * Always reports 1.0, matching the zoom level build sets on the browser.
     */
    public double getZoom() {
        // 固定不缩放
        return 1.0;
    }

    /**
     * Cursor changes are accepted and ignored.
     */
    public void setCursor(Cursor cursor) {
        // 不支持设置鼠标样式
    }

    /**
     * 获取过程窗口的引擎
     *
     * @see #webEngine
     */
    public ChromeWebEngine getEngine() {
        return this.webEngine;
    }

    /**
     * 加载网页
     *
     * @param url 网页地址
     * @see CefLib#loadUrl(long, String)
     */
    public void loadUrl(String url) {
        // Loading is queued through JfxUtils.runLater rather than run inline.
        JfxUtils.runLater(() -> CefLib.loadUrl(this.browserId, url));
    }

    /**
     * 加载网页
     *
     * @param url 网页地址
     * @param def 当URL为空的时候默认使用
     * @see CefLib#loadUrl(long, String)
     */
    public void loadUrl(String url, String def) {
        // A null or blank url falls back to def.
        JfxUtils.runLater(() -> CefLib.loadUrl(this.browserId, StringUtils.isNotBlank(url) ? url : def));
    }

    /**
     * 重新加载界面
     *
     * @see CefLib#reload(long)
     */
    public void reload() {
        JfxUtils.runLater(() -> CefLib.reload(this.browserId));
    }

    /**
     * 重新加载界面（不使用缓存）
     *
     * @see CefLib#reloadIgnoreCache(long)
     */
    public void reloadIgnoreCache() {
        JfxUtils.runLater(() -> CefLib.reloadIgnoreCache(this.browserId));
    }

    /**
     * 绑定Java对象到WEB对象
     *
     * @see JfxCefUtils#bindJavaMethods(ChromeWebEngine, CefJavaMethod)
     */
    public void bindJavaMethods(CefJavaMethod method) {
        // webEngine is read when the queued task runs, not when this method is called.
        JfxUtils.runLater(() -> JfxCefUtils.bindJavaMethods(this.webEngine, method));
    }

    /**
     * 绑定Java对象到WEB对象
     *
     * @see JfxCefUtils#bindJavaMethods(ChromeWebEngine, CefJavaMethod)
     */
    public void bindJavaMethods(Object controller) {

        // CefJavaMethod instances are bound directly. A DefaultCefWindowBinder with no window
        // first gets this window through its declared setCurrentWindow(CefWindow) by reflection,
        // and any other object is wrapped with CefJavaMethod.bindObject.
        if (controller instanceof CefJavaMethod) {
            bindJavaMethods((CefJavaMethod) controller);
            return;
        }

        if (controller instanceof DefaultCefWindowBinder) {
            try {
                CefWindow win = ((DefaultCefWindowBinder) controller).getCurrentWindow();
                if (win == null) {
                    Method method = ClassUtil.getDeclaredMethod(controller.getClass(), "setCurrentWindow", CefWindow.class);
                    if (method != null) {
                        method.invoke(controller, this);
                    }
                }
            } catch (Exception e) {
                // Reflection failures are only logged; the controller is still bound below.
                LOGGER.warn("Trying to set dialog to DefaultCefWindowBinder fails", e);
            }
        }
        JfxUtils.runLater(() -> JfxCefUtils.bindJavaMethods(this.webEngine, CefJavaMethod.bindObject(controller)));
    }

    /**
     * 获取窗口的标题
     *
     * @return 窗口的标题
     * @see #title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * 更改窗口的标题
     *
     * @param title 标题
     * @see #title
     */
    public void setTitle(String title) {
        // 修改窗体的标题
        if (User32Ex.SetWindowTextW(this.windowHandle, new WString(title))) {
            // The field changes only if SetWindowTextW succeeds.
            this.title = title;
        }
    }

    /**
     * 调整窗体大小 (适应DPI缩放)
     *
     * @param iWidth  窗体的宽度(自适应DPI缩放)
     * @param iHeight 窗体的高度(自适应DPI缩放)
     * @see #dpi
     * @see #adjustMinSizeForDpi(int, int)
     */
    public void adjustSizeForDpi(int iWidth, int iHeight) {
        // iWidth and iHeight are unscaled. Rect.adjustWindowForDpi converts them to the current
        // dpi, the result is raised to the minimum size, and the fields change only if the resize
        // succeeds.
        if (iWidth <= 0 || iHeight <= 0) {
            throw new IllegalArgumentException("The size cannot be less than or equal to 0");
        }

        Rect forDpi = Rect.of(iWidth, iHeight).adjustWindowForDpi(this.dpi);
        int tpWidth = forDpi.dpiWidth;
        int tpHeight = forDpi.dpiHeight;

        if (tpWidth < this.minWidth) {
            tpWidth = this.minWidth;
        }

        if (tpHeight < this.minHeight) {
            tpHeight = this.minHeight;
        }
        if (doGeometryChanged(tpWidth, tpHeight)) {
            this.width = tpWidth;
            this.height = tpHeight;
            // realWidth/realHeight keep the unscaled request for onDisplayChange.
            this.realWidth = iWidth;
            this.realHeight = iHeight;
        }
    }

    /**
     * 获取窗体的宽度
     *
     * @return 窗体的宽度（自适应DPI缩放)
     * @see #width
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * 获取窗体的高度
     *
     * @return 窗体的高度（自适应DPI缩放)
     * @see #height
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * 窗口的最小宽度
     *
     * @return 窗口的最小宽度
     * @see #minWidth
     */
    public int getMinWidth() {
        return this.minWidth;
    }

    /**
     * 调整最小值的大小
     *
     * @param iMinWidth  窗口最小的宽度(自适应DPI缩放)
     * @param iMinHeight 窗口最小的高度(自适应DPI缩放)
     * @see #adjustSizeForDpi(int, int)
     */
    public void adjustMinSizeForDpi(int iMinWidth, int iMinHeight) {

        if (iMinWidth <= 0 || iMinHeight <= 0) {
            throw new IllegalArgumentException("The minimum size cannot be less than or equal to 0");
        }

        // Minimums are stored in DPI-scaled pixels, the same unit as width and height.
        Rect forDpi = Rect.of(iMinWidth, iMinHeight).adjustWindowForDpi(this.dpi);
        iMinWidth = forDpi.dpiWidth;
        iMinHeight = forDpi.dpiHeight;

        this.minWidth = iMinWidth;
        this.minHeight = iMinHeight;

        // If the current size is now below a minimum, it is converted back from dpi to DEFAULT_DPI
        // units and passed to adjustSizeForDpi, whose clamp raises it to the new minimum.
        if (iMinWidth > this.width || iMinHeight > this.height) {
            adjustSizeForDpi(Kernel32Ex.toMulDiv(this.width, WinDefEx.DEFAULT_DPI, this.dpi), Kernel32Ex.toMulDiv(this.height, WinDefEx.DEFAULT_DPI, this.dpi));
        }

    }

    /**
     * 窗体最小高度
     *
     * @return 窗口的最小高度
     * @see #minHeight
     */
    public int getMinHeight() {
        return this.minHeight;
    }

    /**
     * DPI缩放比例
     *
     * @return 当前DPI缩放比例
     */
    public int getDpi() {
        return this.dpi;
    }

    /**
     * 设置窗口的坐标处理
     *
     * @param captionHitTest null : 不支持窗口移动
     * @see #captionHitTest
     */
    public void setCaptionHitTest(CaptionHitTest captionHitTest) {
        // A null test turns off both dragging and double-click maximize.
        this.captionHitTest = captionHitTest;
    }

    /**
     * 对于窗体关闭的事件拦截处理
     * <p>
     * <b>事件源为当前{@link CefWindow}实例</b>
     *
     * @param windowCloseEventHandler 事件过程
     * @see #isForceClose
     * @see #onCloseWindow()
     */
    public void addWindowCloseEventHandler(EventHandler<Event> windowCloseEventHandler) {
        this.windowCloseEventHandlers.add(windowCloseEventHandler);
    }

    /**
     * 删除窗口关闭的事件拦截
     *
     * @param windowCloseEventHandler 事件过程
     * @see #addWindowCloseEventHandler(EventHandler)
     */
    public boolean removeWindowCloseEventHandler(EventHandler<Event> windowCloseEventHandler) {
        return this.windowCloseEventHandlers.remove(windowCloseEventHandler);
    }

    /**
     * 对于窗体销毁的事件拦截处理
     * <p>
     * <b>事件源为当前{@link CefWindow}实例</b>
     *
     * @param windowDestroyEventHandler 事件过程
     */
    public void addWindowDestroyEventHandler(EventHandler<Event> windowDestroyEventHandler) {
        this.windowDestroyEventHandlers.add(windowDestroyEventHandler);
    }

    /**
     * 删除窗口销毁的事件拦截
     *
     * @param windowDestroyEventHandler 事件过程
     * @see #addWindowDestroyEventHandler(EventHandler)
     */
    public boolean removeWindowDestroyEventHandler(EventHandler<Event> windowDestroyEventHandler) {
        return this.windowDestroyEventHandlers.remove(windowDestroyEventHandler);
    }

    /**
     * 菜单事件的处理
     *
     * @return 菜单事件的处理
     */
    public IntConsumer getMenuEventHandler() {
        return this.menuEventHandler;
    }

    /**
     * 设置菜单事件的处理
     *
     * @param menuEventHandler 菜单事件的处理！null 不处理
     */
    public void setMenuEventHandler(IntConsumer menuEventHandler) {
        // Receives the menu item id of each WM_COMMAND; close sets it back to null.
        this.menuEventHandler = menuEventHandler;
    }

    /**
     * 最小化窗口
     *
     * @see CefMethod
     */
    @CefMethod
    public void minimizedWindow() {
        // SW_MINIMIZE
        USER32.ShowWindow(this.windowHandle, WinUser.SW_MINIMIZE);
    }

    /**
     * 在最大化与正常大小之间切换窗口
     *
     * @see CefMethod
     */
    @CefMethod
    public void restoreWindow() {
        // Normal or restored windows are maximized, and minimized or maximized ones go back to
        // normal; ShowWindowAsync does not wait for the change, and other showCmd values do
        // nothing.
        WINDOWPLACEMENT ws = new WINDOWPLACEMENT();
        USER32.GetWindowPlacement(this.windowHandle, ws);
        switch (ws.showCmd) {
            case WinUser.SW_SHOWNORMAL:
            case WinUser.SW_RESTORE:
                // 异步显示 (SW_MAXIMIZE)
                User32Ex.ShowWindowAsync(this.windowHandle, WinUser.SW_MAXIMIZE);
                break;
            case WinUser.SW_SHOWMINIMIZED:
            case WinUser.SW_MAXIMIZE:
            case WinUser.SW_MINIMIZE:
                // 异步显示 (SW_SHOWNORMAL)
                User32Ex.ShowWindowAsync(this.windowHandle, WinUser.SW_SHOWNORMAL);
                break;
        }
    }

    /**
     * 窗口是否处于最小化
     *
     * @return true 最小化
     * @see User32Ex#IsIconic(HWND)
     * @see CefMethod
     */
    @CefMethod
    public boolean isIconic() {
        return User32Ex.IsIconic(this.windowHandle);
    }

    /**
     * 内部切换窗体大小（同步显示）
     *
     * @see #restoreWindow()
     * @see #onWindowDpiChanged(WPARAM, LPARAM)
     */
    private void restoreWindow0() {
        // Same toggle as restoreWindow but with synchronous ShowWindow, so a second call reads the
        // updated placement; the double toggle in onWindowDpiChanged relies on that.
        WINDOWPLACEMENT ws = new WINDOWPLACEMENT();
        USER32.GetWindowPlacement(this.windowHandle, ws);
        switch (ws.showCmd) {
            case WinUser.SW_SHOWNORMAL:
            case WinUser.SW_RESTORE:
                // 非异步显示 (SW_MAXIMIZE)
                USER32.ShowWindow(this.windowHandle, WinUser.SW_MAXIMIZE);
                break;
            case WinUser.SW_SHOWMINIMIZED:
            case WinUser.SW_MAXIMIZE:
            case WinUser.SW_MINIMIZE:
                // 非异步显示 (SW_SHOWNORMAL)
                USER32.ShowWindow(this.windowHandle, WinUser.SW_SHOWNORMAL);
                break;
        }
    }

    /**
     * 是否支持双击标题栏恢复窗口, 开启后同样也会捕获双击事件
     *
     * @return 是否支持
     * @see #isDbClickRestoreWindow
     */
    public boolean isDbClickRestoreWindow() {
        return this.isDbClickRestoreWindow;
    }

    /**
     * 是否支持双击标题栏恢复窗口, 开启后同样也会捕获双击事件
     *
     * @param dbClickRestoreWindow 是否支持
     * @see #isDbClickRestoreWindow
     */
    public void setDbClickRestoreWindow(boolean dbClickRestoreWindow) {
        isDbClickRestoreWindow = dbClickRestoreWindow;
    }

    /**
     * 是否调整大小
     *
     * @return 是否调整大小
     * @see #isResizable
     */
    public boolean isResizable() {
        return isResizable;
    }

    /**
     * 是否支持调整大小
     *
     * @param resizable 是否支持调整大小
     * @see #isResizable
     */
    public void setResizable(boolean resizable) {
        JfxUtils.checkFxUserThread();
        // 禁止在窗体绑定之后修改resizable状态
        if (this.window != null) {
            throw new IllegalStateException(FrameworkNLSMessage.framework_error_bind_window_forbid_update);
        }
        this.isResizable = resizable;
    }

    /**
     * DPI发生变化事件
     *
     * @see Consumer
     */
    public void addWindowDpiChangedEventHandler(IntConsumer consumer) {
        this.windowDpiChangedEventHandlers.add(consumer);
    }

    /**
     * 删除DPI发生变化事件
     *
     * @see Consumer
     */
    public boolean removeWindowDpiChangedEventHandler(IntConsumer consumer) {
        return this.windowDpiChangedEventHandlers.remove(consumer);
    }

    /**
     * 大小发生变化事件
     *
     * @see Consumer
     */
    public void addWindowSizeChangedEventHandler(Consumer<Rect> consumer) {
        this.windowSizeChangedEventHandlers.add(consumer);
    }

    /**
     * 删除 大小发生变化事件
     *
     * @see Consumer
     */
    public boolean removeWindowSizeChangedEventHandler(Consumer<Rect> consumer) {
        return this.windowSizeChangedEventHandlers.remove(consumer);
    }

    /**
     * 状态变化事件
     *
     * @see Consumer
     */
    public void addWindowStatusChangedEventHandler(Consumer<WindowStatus> consumer) {
        this.windowStatusChangedEventHandlers.add(consumer);
    }

    /**
     * 删除状态变化事件
     *
     * @see Consumer
     */
    public boolean removeWindowStatusChangedEventHandler(Consumer<WindowStatus> consumer) {
        return this.windowStatusChangedEventHandlers.remove(consumer);
    }

    /**
     * 注册消息处理
     *
     * @see WindowMessageHandler#handle(HWND, int, WPARAM, LPARAM)
     */
    public void addWindowMessageHandler(WindowMessageHandler handler) {
        this.windowMessageHandlers.add(handler);
    }

    /**
     * 移除消息处理
     *
     * @see WindowMessageHandler#handle(HWND, int, WPARAM, LPARAM)
     */
    public boolean removeWindowMessageHandler(WindowMessageHandler handler) {
        return this.windowMessageHandlers.remove(handler);
    }

    /**
     * 获取父窗口
     *
     * @see #CefWindow(HWND, String, String)
     */
    public CefWindow getParentWindow() {
        // GA_PARENT
        HWND hwnd = USER32.GetAncestor(this.windowHandle, WinUser.GA_PARENT);
        // The GA_PARENT ancestor is looked up among managed windows; if it is not one, the main
        // window from JfxCefUtils is returned instead.
        CefWindow cefWindow = MESSAGE_MAP.get(hwnd);
        return cefWindow != null ? cefWindow : JfxCefUtils.getMainWindow();
    }

    /**
     * 获取子WEBVIEW
     *
     * @see CefControl
     * @see #createChildWebView(int, int, int, int)
     * @see #closeChildWebView(CefControl)
     */
    List<CefControl> getChildWebViews() {
        // Returns the live CopyOnWriteArrayList, not a copy, so iterating it never throws
        // ConcurrentModificationException.
        return this.childWebViews;
    }

    /**
     * 根据浏览器ID判断当前浏览器是否是窗口管理相关
     *
     * @return true 页面是窗口管理
     * @see #getByBrowserId(long)
     * @see #MANAGED_BROWSERS
     */
    public static boolean isManaged(long browserId) {
        return MANAGED_BROWSERS.contains(browserId);
    }

    /**
     * 根据窗口句柄来判断窗口是否由CEF窗口来管理
     *
     * @param hWnd 窗口句柄
     * @return true 由CEF管理
     * @see CefWindow#MESSAGE_MAP
     */
    public static boolean isManaged(HWND hWnd) {
        return MESSAGE_MAP.containsKey(hWnd);
    }

    /**
     * 获取指定句柄的窗口对象
     *
     * @param hWnd 窗口句柄
     * @return 窗体
     * @see CefWindow#MESSAGE_MAP
     */
    public static CefWindow get(HWND hWnd) {
        return MESSAGE_MAP.get(hWnd);
    }

    /**
     * 获取指定句柄的窗口对象
     *
     * @param hWnd 窗口句柄
     * @return 窗体
     * @see CefWindow#MESSAGE_MAP
     */
    public static CefWindow get(Long hWnd) {
        if (hWnd == null) {
            return null;
        }
        // Lookup with a fresh HWND works because JNA handle types compare by pointer value; hWnd
        // is the raw handle value as a number.
        return MESSAGE_MAP.get(new HWND(new Pointer(hWnd)));
    }

    /**
     * 获取指定句柄的窗口对象
     *
     * @param hWnd 窗口句柄
     * @return 窗体
     * @see CefWindow#MESSAGE_MAP
     */
    public static CefWindow get(String hWnd) {
        // The string must be a decimal long; blank or unparsable input returns null.
        if(StringUtils.isBlank(hWnd)) {
            return null;
        }
        long pointer;
        try {
            pointer = Long.parseLong(hWnd);
        } catch (NumberFormatException e) {
            return null;
        }
        return MESSAGE_MAP.get(new HWND(new Pointer(pointer)));
    }

    /**
     * 根据浏览器的ID获取窗体
     *
     * @param browserId 浏览器ID
     * @return 窗体
     * @see CefWindow#BROWSER_MAP
     */
    public static CefWindow getByBrowserId(long browserId){
        return BROWSER_MAP.get(browserId);
    }

    /**
     * 强制关闭所有窗口
     *
     * @param timeout 超时时间
     * @param unit    超时时间单位
     * @return true 窗体在时间内全部关闭
     * @see #close(boolean)
     */
    public static boolean forceCloseAll(long timeout, TimeUnit unit) {
        // Takes a snapshot of the windows registered now; windows built afterwards are not closed.
        List<CefWindow> windows = new ArrayList<>(MESSAGE_MAP.values());

        // One count per window, counted down by a destroy handler; with no windows the latch
        // starts at zero and await returns true at once.
        CountDownLatch countDownLatch = new CountDownLatch(windows.size());
        for (CefWindow window : windows) {
            window.addWindowDestroyEventHandler(event -> countDownLatch.countDown());
            // close(true) only posts WM_CLOSE, so the teardown happens later in each window's
            // procedure; this method only waits for it.
            window.close(true);
        }

        try {
            return countDownLatch.await(timeout, unit);
        } catch (InterruptedException e) {
            // Interruption restores the thread's interrupt flag and reports false.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public String getWindowClassName() {
        return windowClassName;
    }

    public HWND getParentWindowHandle() {
        return parentWindowHandle;
    }

    public HWND getWindowHandle() {
        // Null before build.
        return windowHandle;
    }

    public HWND getWebInputHandle() {
        return webInputHandle;
    }

    public WindowStatus getWindowStatus() {
        // Null until the first WM_SIZE has been handled.
        return this.windowStatus;
    }
}
