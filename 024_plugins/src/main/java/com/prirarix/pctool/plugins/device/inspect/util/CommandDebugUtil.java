package com.prirarix.pctool.plugins.device.inspect.util;

import com.prirarix.pctool.crt.misc.RiipReadCache;
import com.prirarix.pctool.crt.misc.RiipSendCache;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 命令调试（-Dcommand-debug=debug）：把记录下的下发命令及设备的回显显示到窗口，直到 RiipSendCache 被置为停止
 */
public class CommandDebugUtil {
    private static final boolean IS_DEBUG = "debug".equals(System.getProperty("command-debug"));

    private CommandDebugUtil() {
    }

    /**
     * 开始记录命令，并把每条命令和回显以 "device"/"commandDebug" 事件发给窗口
     *
     * @param window 显示命令的窗口
     */
    public static void showCommand(CefWindow window) {
        if (!IS_DEBUG || window == null) {
            return;
        }
        RiipSendCache.CACHE.clear();
        RiipReadCache.CACHE.clear();
        RiipSendCache.setSTOP(false);
        ThreadUtils.run(() -> {
            int shown = 0;
            while (true) {
                boolean stop = RiipSendCache.isSTOP();
                while (shown < RiipSendCache.CACHE.size()) {
                    String cmd = String.valueOf(RiipSendCache.CACHE.get(shown++));
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("cmd", cmd);
                    detail.put("result", RiipReadCache.CACHE.get(cmd));
                    JfxCefUtils.dispatchEvent(window, new CustomEvent().setModule("device").setEvent("commandDebug").setDetail(detail));
                }
                if (stop) {
                    return;
                }
                ThreadUtils.sleep(500);
            }
        });
    }
}
