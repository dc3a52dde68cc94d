/*
 * Exposes GDI32's GetDIBits, which copies a bitmap's pixels into a Java array laid out by a
 * BITMAPINFO header. It also offers a GetDC helper that routes through User32, since that function
 * is not exported by GDI32.
 */
package com.prirarix.pctool.framework.jna;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The native functions are registered against GDI32, so each declared name must
 * resolve in that library or the call fails at runtime.
 */
public class Gdi32Ex implements StdCallLibrary {
    /**
     * Raster-operation code for a straight source-to-destination copy in blit calls.
     */
    static final int SRCCOPY = 0x00CC0020;

    PointerByReference placeholder = null;

    static {
        Native.register("gdi32");
    }

    public static WinDef.HDC GetDC(WinDef.HWND hWnd) {
        return User32.INSTANCE.GetDC(hWnd);
    }

    /**
     * The overloads differ only in the element type of the pixel buffer, so callers can match the
     * array to the bitmap's bit depth. For a 32-bit 100x50 bitmap, an int[5000] holds one pixel
     * per element.
     */
    public static native boolean GetDIBits(WinDef.HDC hdc, WinDef.HBITMAP hbmp,
                             int uStartScan, int cScanLines,
                             byte[] lpvBits, WinGDI.BITMAPINFO lpbmi,
                             int uUsage);

    public static native boolean GetDIBits(WinDef.HDC hdc, WinDef.HBITMAP hbmp,
                             int uStartScan, int cScanLines,
                             short[] lpvBits, WinGDI.BITMAPINFO lpbmi,
                             int uUsage);

    public static native boolean GetDIBits(WinDef.HDC hdc, WinDef.HBITMAP hbmp,
                             int uStartScan, int cScanLines,
                             int[] lpvBits, WinGDI.BITMAPINFO lpbmi,
                             int uUsage);
}
