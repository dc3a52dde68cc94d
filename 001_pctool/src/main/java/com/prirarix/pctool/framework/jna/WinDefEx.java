package com.prirarix.pctool.framework.jna;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * 扩展类
 *
 * @see com.sun.jna.platform.win32.WinDef
 */
public class WinDefEx {
    /**
     * Holds constants only and is never instantiated.
     */
    private WinDefEx() {
    }

    public final static int WM_APP = 0x8000;

    public final static int WM_SIZING = 0x0214;

    public final static int WM_MOUSEMOVE = 0x0200;

    public final static int WM_LBUTTONUP = 0x0202;

    public final static int WM_LBUTTONDOWN = 0x0201;

    public final static int WM_LBUTTONDBLCLK = 0x0203;

    public final static int WM_RBUTTONDOWN = 0x0204;

    public final static int WM_PARENTNOTIFY = 0x0210;

    public final static int MK_LBUTTON = 0x0001;

    /**
     * MK_LBUTTON wrapped as a WPARAM so it can be passed straight to message calls that take one.
     */
    public final static WinDef.WPARAM WP_MK_LBUTTON = new WinDef.WPARAM(MK_LBUTTON);
    /**
     * The WM_ACTIVATE message is sent when a window is activated or deactivated.
     */
    public static final int WM_ACTIVATE = 0x0006;

    /**
     * The WM_NCACTIVATE message is sent to a window when its non-client area needs to be changed to indicate an active or inactive state.
     */
    public static final int WM_NCACTIVATE = 0x0086;

    /**
     * Sent when the effective dots per inch of a window changes.
     */
    public static final int WM_DPICHANGED = 0x02E0;

    public static final int WM_COMMAND = 0x0111;
    public static final int WM_SYSCOMMAND = 0x0112;
    public final static int WM_ACTIVATEAPP = 0x001C;

    public final static int WM_POWERBROADCAST = 0x0218;

    /**
     * Some other window has been maximized.
     */
    public static final int SIZE_MAXHIDE = 0x0004;
    /**
     * Some other window has been restored to its former size.
     */
    public static final int SIZE_MAXSHOW = 0x0003;
    /**
     * Maximized
     */
    public static final int SIZE_MAXIMIZED = 0x0002;
    /**
     * Minimized
     */
    public static final int SIZE_MINIMIZED = 0x0001;
    /**
     * The window has been resized, but neither the SIZE_MINIMIZED nor SIZE_MAXIMIZED value applies.
     */
    public static final int SIZE_RESTORED = 0x0000;

    public static final int WS_EX_APPWINDOW = 0x00040000;
    /**
     * As a Java int literal this is Integer.MIN_VALUE, a negative number; only its bit pattern
     * matters to the native side.
     */
    public static final int CW_USEDEFAULT = 0x80000000;

    public static final int TPM_LEFTALIGN = 0x0000;
    /**
     * TPM_LEFTALIGN and TPM_TOPALIGN are both zero, so OR-ing them into the flags changes nothing
     * and just names the default.
     */
    public static final int TPM_TOPALIGN = 0x0000;
    public static final int TPM_RIGHTBUTTON = 0x0002;

    /**
     * 96 is the 100% scale baseline; a LOGPIXELSX reading of 144 gives a factor of 144 / 96 = 1.5.
     */
    public static final int DEFAULT_DPI = 96;
    public static final int LOGPIXELSX = 88;

    public static final int VK_F5 = 0x74;
    public static final int VK_F12 = 0x7b;

    public static final int SWP_NO_MOVE = 0x0002;

    /**
     * Pseudo-handles 0, -1 and -2 used as the insert-after argument of SetWindowPos, not real
     * windows.
     */
    public static final WinDef.HWND HWND_TOP = new WinDef.HWND(new Pointer(0));
    public static final WinDef.HWND HWND_TOPMOST = new WinDef.HWND(new Pointer(-1));
    public static final WinDef.HWND HWND_NOTOPMOST = new WinDef.HWND(new Pointer(-2));

    /**
     * Edge codes 1 to 8 carried in wParam of WM_SIZING; they are declared out of numeric order.
     */
    public static final int WMSZ_BOTTOM = 6;
    public static final int WMSZ_BOTTOMLEFT = 7;
    public static final int WMSZ_BOTTOMRIGHT = 8;
    public static final int WMSZ_LEFT = 1;
    public static final int WMSZ_RIGHT = 2;
    public static final int WMSZ_TOP = 3;
    public static final int WMSZ_TOPLEFT = 4;
    public static final int WMSZ_TOPRIGHT = 5;

    public static final int SC_MONITORPOWER = 0xF170;
    /**
     * lParam values for SC_MONITORPOWER: -1 on, 1 standby, 2 off.
     */
    public static final int MONITOR_ON = -1;
    public static final int MONITOR_OFF = 2;
    public static final int MONITOR_STANDBY = 1;

    /**
     * Power setting change event has been received.
     */
    public final static int PBT_POWERSETTINGCHANGE = 0x8013;


    /**
     * Shared return values for window procedures and native calls, 1 for true and 0 for false.
     */
    public static final WinDef.LRESULT LRESULT_TRUE = new WinDef.LRESULT(1L);
    public static final WinDef.LRESULT LRESULT_FALSE = new WinDef.LRESULT(0L);
    public static final WinDef.BOOL TRUE = new WinDef.BOOL(1L);
    public static final WinDef.BOOL FALSE = new WinDef.BOOL(0L);


    /**
     * Both types have Event.ANY as their supertype, so handlers registered for Event.ANY also
     * receive them. JavaFX rejects a second type with the same name under the same supertype.
     */
    public static final EventType<Event> DESTROY_EVENT = new EventType<>(Event.ANY, "DESTROY_WINDOW_EVENT");
    public static final EventType<Event> MENU_EVENT = new EventType<>(Event.ANY, "WINDOW_MENU_EVENT");

    /**
     * MF_STRING is zero, so a popup entry's flags equal MF_POPUP alone.
     */
    public static final WinDef.UINT MF_STRING = new WinDef.UINT(0x00000000);
    public static final WinDef.UINT MF_POPUP = new WinDef.UINT(0x00000010);
}
