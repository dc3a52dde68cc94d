/*
 * Carries a logical width and height plus a copy scaled to a window's DPI or a given DPI. Both
 * adjust methods recompute the scaled pair from the logical one and return this, so repeated calls
 * do not compound.
 */
package com.prirarix.pctool.framework.ui.jfxcef;

import com.prirarix.pctool.framework.jna.Kernel32Ex;
import com.prirarix.pctool.framework.jna.User32Ex;
import com.prirarix.pctool.framework.jna.WinDefEx;
import com.sun.jna.platform.win32.WinDef;

public class Rect {

    int width;

    int height;

    /**
     * Equal to width until an adjust method runs.
     */
    int dpiWidth;

    int dpiHeight;

    public Rect(int width, int height) {
        this.width = width;
        this.height = height;
        this.dpiWidth = width;
        this.dpiHeight = height;
    }

    public Rect adjustWindowForDpi(WinDef.HWND hWnd) {
        // A null handle leaves the scaled size as it was.
        if (hWnd != null) {
            int iDpi = User32Ex.GetDpiForWindow(hWnd);
            // 按窗口 DPI 缩放宽高：[(width × dpi/96), (height × dpi/96)]
            dpiWidth = Kernel32Ex.toMulDiv(width, iDpi, WinDefEx.DEFAULT_DPI);
            dpiHeight = Kernel32Ex.toMulDiv(height, iDpi, WinDefEx.DEFAULT_DPI);
        }
        return this;
    }

    public Rect adjustWindowForDpi(int dpi) {
        // Example, with the baseline of 96 noted above: 500 by 230 at 144 DPI gives 750 by 345.
        dpiWidth = Kernel32Ex.toMulDiv(width, dpi, WinDefEx.DEFAULT_DPI);
        dpiHeight = Kernel32Ex.toMulDiv(height, dpi, WinDefEx.DEFAULT_DPI);
        return this;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDpiWidth() {
        return dpiWidth;
    }

    public int getDpiHeight() {
        return dpiHeight;
    }

    public static Rect of(int width, int height) {
        return new Rect(width, height);
    }
}
