/*
 * Launches the inspection log viewer, the log converter or the decryption log viewer by forwarding
 * the tool id to a handler in another module through the CEF query bridge. A NullPointerException
 * thrown by the query is shown to the user as the inspection module not being found.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectModuleToolkitHandle implements ToolkitHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(InspectModuleToolkitHandle.class);
    /**
     * Holds the three tool ids that useful accepts, and exec must have a branch for each of them.
     */
    private static final Set<String> TOOLS = new HashSet<>(2);
    static {
        TOOLS.add("inspect-log-viewer");
        TOOLS.add("inspect-log-convert");
        TOOLS.add("decryption-logx-convert");
    }
    @Override
    public boolean useful(String toolId) {
        return TOOLS.contains(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        String toolId = toolkitDto.getToolId();
        try {
            if ("inspect-log-viewer".equals(toolId)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.inspect.controller.jshandler.InspectLogViewerJsHandler#openLogViewer", null);
            } else if ("inspect-log-convert".equals(toolId)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.logconvert.controller.jshandler.LogConvertJsHandler#openLogConvert", null);
            } else if ("decryption-logx-convert".equals(toolId)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.inspect.controller.jshandler.DecryptionLogViewerJsHandler#decryptionLogViewer", null);
            }
        }catch (NullPointerException e) {
            CefDialogUtils.showInnerAlert("错误", "没有找到巡检模块，无法启动", "error");
        }
    }
}
