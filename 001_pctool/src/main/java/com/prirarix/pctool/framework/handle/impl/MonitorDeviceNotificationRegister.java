/*
 * Asks Windows to send this window device-interface arrival and removal notices for the single
 * interface class given by GUID, and lets that registration be renewed or dropped. register()
 * releases the handle from an earlier call before registering again, and unregister() releases the
 * handle it holds, if any.
 */
package com.prirarix.pctool.framework.handle.impl;

import com.prirarix.pctool.framework.handle.WindowNotificationRegister;
import com.sun.jna.platform.win32.DBT;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.Objects;

/**
 * @description: 插拔设备的事件句柄
 */
public class MonitorDeviceNotificationRegister implements WindowNotificationRegister {

    /**
     * 全局唯一的 type
     */
    public static final Guid.GUID GUID = new Guid.GUID("{E6F07B5F-EE97-4a90-B076-33F57BF4EAA7}");
    private final WinDef.HWND hWnd;

    private WinUser.HDEVNOTIFY hDevNotify;

    public MonitorDeviceNotificationRegister(WinDef.HWND hWnd) {
        Objects.requireNonNull(hWnd);
        this.hWnd = hWnd;
    }

    @Override
    public void register() {
        if (null != this.hDevNotify){
            User32.INSTANCE.UnregisterDeviceNotification(hDevNotify);
        }
        DBT.DEV_BROADCAST_DEVICEINTERFACE notificationFilter = new DBT.DEV_BROADCAST_DEVICEINTERFACE();
        // RegisterDeviceNotification reads the filter only when dbcc_size holds the struct size
        // and dbcc_devicetype selects device-interface filtering by class GUID.
        notificationFilter.dbcc_size = notificationFilter.size();
        notificationFilter.dbcc_devicetype = DBT.DBT_DEVTYP_DEVICEINTERFACE;
        notificationFilter.dbcc_classguid = GUID;
        this.hDevNotify = User32.INSTANCE.RegisterDeviceNotification(hWnd, notificationFilter,
                User32.DEVICE_NOTIFY_WINDOW_HANDLE);
    }

    @Override
    public void unregister() {
        if (null != this.hDevNotify){
            User32.INSTANCE.UnregisterDeviceNotification(hDevNotify);
        }
    }
}
