package com.prirarix.pctool.datasource.jna;

import com.sun.jna.Native;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Methods are bound to User32 by direct mapping through Native.register, which is why MessageBoxW
 * is a static native method rather than an interface method.
 */
public class User32Ex implements StdCallLibrary {
    static {
        Native.register("User32");
    }

    /**
     * Win32 API - MessageBox
     *
     * @param hWnd     HWND
     * @param text     String
     * @param title    String
     * @param uType    MessageBoxOption(UINT)
     * @return MessageBoxResultValue(int)
     */
    public static int MessageBox(WinDef.HWND hWnd, String text, String title, int uType) {
        // Wrapping in WString passes UTF-16 text to the wide-character entry point.
        return MessageBoxW(hWnd, new WString(text), new WString(title), new WinDef.UINT(uType));
    }

    /**
     * Unicode Win32 API - MessageBox
     *
     * @param hWnd     HWND
     * @param text     WString
     * @param title    WString
     * @param uType    MessageBoxOption(UINT)
     * @return MessageBoxResultValue(int)
     */
    public static native int MessageBoxW(WinDef.HWND hWnd, WString text, WString title, WinDef.UINT uType);


}
