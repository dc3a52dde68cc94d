package com.prirarix.pctool.framework.handle;

import com.sun.jna.platform.win32.WinDef;

/**
 * Hook for non-client mouse messages; the return value tells the caller whether the message was
 * handled.
 */
public interface CaptionHitTest {

    /**
     * 响应鼠标{@link com.sun.glass.ui.win.WinApplication#wProc}的拦截方法， <br/>
     * {@code WM_NCHITTEST}、{@code WM_NCLBUTTONDOWN} 、{@code WM_NCLBUTTONUP} 、
     * {@code WM_NCMOUSEMOVE} <br/>
     * 需要挂钩处理。
     *
     * @param lParam 消息参数，包含鼠标坐标
     */
    boolean call(WinDef.LPARAM lParam);
}
