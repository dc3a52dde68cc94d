package com.prirarix.pctool.framework.handle;

import com.sun.jna.platform.win32.WinDef;

/**
 * Only messages for which useful returns true reach handle.
 */
public interface WindowMessageHandler {

    /**
     * 是否有用，如果返回false不会执行handle方法
     *
     * @param uMsg 消息类型
     * @return true|false
     */
    boolean useful(int uMsg);

    /**
     * 窗口消息处理，返回null时，将由系统默认的处理方法处理。
     *
     * @param hWnd   窗口句柄
     * @param uMsg   消息类型
     * @param wParam w
     * @param lParam l
     */
    WinDef.LRESULT handle(WinDef.HWND hWnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);
}
