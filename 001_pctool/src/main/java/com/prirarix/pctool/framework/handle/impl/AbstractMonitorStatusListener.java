/*
 * Turns power-broadcast notifications for the monitor power setting identified by
 * MonitorStatusNotificationRegister.GUID into on, off and dimmed callbacks that a subclass
 * implements. Every path returns null, so the message still reaches default handling.
 */
package com.prirarix.pctool.framework.handle.impl;

import com.prirarix.pctool.framework.handle.WindowMessageHandler;
import com.prirarix.pctool.framework.jna.WinDefEx;
import com.prirarix.pctool.framework.jna.struct.POWERBROADCAST_SETTING;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

public abstract class AbstractMonitorStatusListener implements WindowMessageHandler {

    /**
     * These are compared with the first byte of the setting's Data; any other value triggers no
     * callback.
     */
    private static final int POWER_MONITOR_OFF = 0;
    private static final int POWER_MONITOR_ON = 1;
    private static final int POWER_MONITOR_DIM = 2;

    @Override
    public boolean useful(int uMsg) {
        // WM_POWERBROADCAST
        return uMsg == WinDefEx.WM_POWERBROADCAST;
    }

    @Override
    public WinDef.LRESULT handle(WinDef.HWND hWnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        // PBT_POWERSETTINGCHANGE
        if (wParam == null || wParam.intValue() != WinDefEx.PBT_POWERSETTINGCHANGE || lParam == null) {
            return null;
        }
        // lParam carries the address of a POWERBROADCAST_SETTING structure, so the structure is
        // read from that native pointer.
        POWERBROADCAST_SETTING ps = new POWERBROADCAST_SETTING(new Pointer(lParam.longValue()));

        // Other power settings sent to the same window are passed over without a callback.
        if (!MonitorStatusNotificationRegister.GUID.equals(ps.PowerSetting)) {
            return null;
        }

        if (ps.Data[0] == POWER_MONITOR_OFF) {
            onMonitorOff();
        } else if (ps.Data[0] == POWER_MONITOR_ON) {
            onMonitorOn();
        } else if (ps.Data[0] == POWER_MONITOR_DIM) {
            onMonitorStandby();
        }
        return null;
    }

    /**
     * 显示器打开时的回调
     */
    public abstract void onMonitorOn();

    /**
     * 显示器关闭时的回调
     */
    public abstract void onMonitorOff();

    /**
     * 待机状态时的回调
     */
    public abstract void onMonitorStandby();
}
