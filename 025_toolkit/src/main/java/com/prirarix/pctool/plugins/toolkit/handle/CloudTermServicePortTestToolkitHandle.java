/*
 * Opens a cloud-terminal port check page in a single dialog for the tool id
 * "cloud_terminal_service", and exposes scanPort to that page. exec returns early while a window
 * is recorded through DefaultCefWindowBinder, so there is never more than one dialog per handler
 * instance. scanPort reports whether a socket connect to host and port succeeds, using the timeout
 * value 3000.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.net.PingUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;

import java.io.IOException;

/**
 * 类名称：CloudTermServicePortTestToolkitHandle
 */
public class CloudTermServicePortTestToolkitHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    @Override
    public boolean useful(String toolId) {
        return "cloud_terminal_service".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        CefDialog dialog = getCurrentWindow();
        // An open dialog is already recorded, so no second one is created.
        if (dialog != null) {
            return;
        }

        dialog = CefDialogUtils.openDialog(null, false, Rect.of(1080, 680),
                "云终端端口检测工具", "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/cloud-term-service-test/index.vue",
                this, CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);
        // Recording the dialog is what makes the early return above work on later calls.
        setCurrentWindow(dialog);
    }

    @CefMethod
    public boolean scanPort(@CefParam("host") String host, @CefParam("port") int port) {
        try {
            // Any IOException from the connect attempt maps to false; other exceptions are not
            // caught.
            PingUtils.trySocketConnect(host, port, 3000);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
