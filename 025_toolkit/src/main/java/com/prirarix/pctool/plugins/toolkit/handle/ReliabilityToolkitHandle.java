/*
 * Starts the reliability diagnosis tool from the toolkit list. useful picks this handler for the
 * id "reliability_diagnosis", and exec sends a named query to another plugin's handler to open its
 * dialog, unless a window is already bound here.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;

public class ReliabilityToolkitHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {

    @Override
    public boolean useful(String toolId) {
        return "reliability_diagnosis".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        CefDialog dialog = getCurrentWindow();
        // When a window is already bound, nothing is sent.
        if (dialog != null) {
            return;
        }
        JfxCefUtils.invokeQuery(
                "com.prirarix.pctool.plugins.reliability.controller.jshandler.ReliabilityBaseDialogJsHandler#openReliabilityDialog", null);
    }
}
