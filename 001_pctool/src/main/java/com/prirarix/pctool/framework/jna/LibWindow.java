/*
 * Loads the RSSPCefWindow native library and binds its exported window functions. createWindow
 * returns an opaque Pointer that is passed on to createWindowHandle, createWindowNotify,
 * flashWindowNotify and finally destroyWindow. The hook, DPI and clipboard calls take plain window
 * handles instead.
 */
package com.prirarix.pctool.framework.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;

public class LibWindow implements StdCallLibrary {
    static {
        System.loadLibrary("RSSPCefWindow");
        Native.register("RSSPCefWindow");
    }

    public interface WindowSizeChange extends StdCallCallback {
        int callback(final int wParam, final int lParam, final int uMsg, final int hWnd);
    }

    public interface HitTestCaption extends StdCallCallback {
        int callback(final int wParam, final int lParam, final int uMsg, final int hWnd, int xPos, int yPos);
    }

    /**
     * The wndProc callback object has to stay strongly referenced on the Java side for as long as
     * native code may call it. Otherwise garbage collection can leave the native side holding a
     * dangling function pointer.
     */
    public static native Pointer createWindow(final WinDef.HWND hParent, final WString className, final WString windowName, final WinDef.BOOL bChild, final WinDef.BOOL bModel, WinUser.WindowProc wndProc);

    public static native WinDef.HWND createWindowHandle(final Pointer pWindow, final int x, final int y, final int cx, final int cy);

    public static native void createWindowNotify(final Pointer pWindow, final WinDef.UINT uMsg, final WinDef.UINT wParam, final WString windowName);

    public static native void flashWindowNotify(final Pointer pWindow, final WinDef.BOOL bEnable, final int number);

    public static native void destroyWindow(final Pointer pWindow);

    /**
     * Pair each successful hook with unhookChildWindowInput on the same hook window.
     */
    public static native WinDef.BOOL hookChildWindowInput(final WinDef.HWND hHookWnd, final WinDef.HWND hChildWnd, final int initChildHwndThread);

    public static native void unhookChildWindowInput(final WinDef.HWND hHookWnd);

    public static native int getDpiForWindow(final WinDef.HWND hHookWnd);

    public static native boolean copyImageToClipboard(final WString params);
}
