/*
 * Subscribes the window to Windows Terminal Services session-change notices, such as lock and
 * unlock, limited by NOTIFY_FOR_THIS_SESSION to the current session. It keeps no handle, since WTS
 * unregistration takes the window itself.
 */
package com.prirarix.pctool.framework.handle.impl;

import com.prirarix.pctool.framework.handle.WindowNotificationRegister;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.Wtsapi32;

import java.util.Objects;

/**
 * @description: 注册窗口事件句柄
 */
public class WindowSessionNotificationRegister implements WindowNotificationRegister {

    private final WinDef.HWND hWnd;

    public WindowSessionNotificationRegister(WinDef.HWND hWnd) {
        Objects.requireNonNull(hWnd);
        this.hWnd = hWnd;
    }

    @Override
    public void register() {
        Wtsapi32.INSTANCE.WTSRegisterSessionNotification(hWnd, Wtsapi32.NOTIFY_FOR_THIS_SESSION);
    }

    @Override
    public void unregister() {
        Wtsapi32.INSTANCE.WTSUnRegisterSessionNotification(hWnd);
    }
}
