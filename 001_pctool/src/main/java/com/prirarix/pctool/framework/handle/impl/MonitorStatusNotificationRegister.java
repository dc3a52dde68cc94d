/*
 * Subscribes this window, through User32Ex, to power-setting change notices for the setting
 * identified by GUID. It follows the same renew-or-drop pattern as the device register: register()
 * releases any earlier handle first, and unregister() releases the current one.
 */
package com.prirarix.pctool.framework.handle.impl;

import com.prirarix.pctool.framework.handle.WindowNotificationRegister;
import com.prirarix.pctool.framework.jna.User32Ex;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.util.Objects;

/**
 * @description: 开关屏的事件句柄
 */
public class MonitorStatusNotificationRegister implements WindowNotificationRegister {

    /**
     * 全局唯一的 type
     */
    public static final Guid.GUID GUID = new Guid.GUID("{6FE69556-704A-47A0-8F24-C28D936FDA47}");
    private final WinDef.HWND hWnd;

    private WinNT.HANDLE hPowerNotify;

    public MonitorStatusNotificationRegister(WinDef.HWND hWnd) {
        Objects.requireNonNull(hWnd);
        this.hWnd = hWnd;
    }

    @Override
    public void register() {
        if (null != this.hPowerNotify){
            User32Ex.UnregisterPowerSettingNotification(hPowerNotify);
        }
        // The returned handle is kept in hPowerNotify so that unregister() and a later register()
        // can pass it back.
        this.hPowerNotify = User32Ex.RegisterPowerSettingNotification(hWnd, GUID, 0);
    }

    @Override
    public void unregister() {
        if (null != this.hPowerNotify){
            User32Ex.UnregisterPowerSettingNotification(hPowerNotify);
        }
    }
}
