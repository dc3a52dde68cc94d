/*
 * Maps session-change window messages to one abstract callback per event, passing lParam as the
 * session id. wParam selects the event: console connect or disconnect, lock, unlock, logon or
 * logoff. Every path returns null, so the message still reaches default handling after the
 * callback runs.
 */
package com.prirarix.pctool.framework.handle.impl;

import com.prirarix.pctool.framework.handle.WindowMessageHandler;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Wtsapi32;

public abstract class AbstractWindowSessionStatusListener implements WindowMessageHandler {

    @Override
    public boolean useful(int uMsg) {
        // WM_WTSSESSION_CHANGE
        return WinUser.WM_SESSION_CHANGE == uMsg;
    }

    @Override
    public WinDef.LRESULT handle(WinDef.HWND hWnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        // Without both parameters there is neither an event code nor a session id to report, so no
        // callback is made.
        if (wParam == null || lParam == null) {
            return null;
        }
        // The event code comes from wParam and the session id from lParam; for example, a
        // WTS_SESSION_LOCK code with lParam 1 calls onMachineLocked(1).
        switch (wParam.intValue()) {

            case Wtsapi32.WTS_CONSOLE_CONNECT:
                onConsoleConnect(lParam.intValue());
                break;
            case Wtsapi32.WTS_CONSOLE_DISCONNECT:
                onConsoleDisconnect(lParam.intValue());
                break;
            case Wtsapi32.WTS_SESSION_LOCK:
                onMachineLocked(lParam.intValue());
                break;
            case Wtsapi32.WTS_SESSION_UNLOCK:
                onMachineUnlocked(lParam.intValue());
                break;
            case Wtsapi32.WTS_SESSION_LOGON:
                onMachineLogon(lParam.intValue());
                break;
            case Wtsapi32.WTS_SESSION_LOGOFF:
                onMachineLogoff(lParam.intValue());
                break;
            // Any other session event code, such as a remote connect or disconnect, is ignored.
            default:
                break;
        }
        return null;
    }

    /**
     * 将连接或重新连接与物理会话关联的会话
     *
     * @param sessionId 终端ID
     */
    protected abstract void onConsoleConnect(int sessionId);

    /**
     * 将会话与物理连接断开的会话。
     *
     * @param sessionId 终端ID
     */
    protected abstract void onConsoleDisconnect(int sessionId);

    /**
     * 在指定会话锁定时的会话
     *
     * @param sessionId 终端ID
     */
    protected abstract void onMachineLocked(int sessionId);

    /**
     * 指定的会话解锁的会话。
     *
     * @param sessionId 终端ID
     */
    protected abstract void onMachineUnlocked(int sessionId);

    /**
     * 登录会话
     *
     * @param sessionId 终端ID
     */
    protected abstract void onMachineLogon(int sessionId);

    /**
     * 注销会话
     *
     * @param sessionId 终端ID
     */
    protected abstract void onMachineLogoff(int sessionId);
}
