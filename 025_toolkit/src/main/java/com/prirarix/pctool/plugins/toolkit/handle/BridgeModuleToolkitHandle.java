/*
 * Starts the bridge module or the room module, chosen by tool id, by sending a JfxCefUtils query
 * that names a JS handler method and carries no argument. A NullPointerException during that call
 * is taken to mean the module is absent, and an error alert is shown instead.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeModuleToolkitHandle implements ToolkitHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeModuleToolkitHandle.class);

    /**
     * Claims both ids, so this one handler serves both tools.
     */
    @Override
    public boolean useful(String toolId) {
        // 桌面云和云桥的工具id统一为：room-control, bridge-control
        return "room-control".equals(toolId) || "bridge-control".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        String toolId = toolkitDto.getToolId();
        try {
            // An id matching neither branch does nothing, although useful admits only these two
            // ids.
            if ("bridge-control".equals(toolId)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.toolkit.bridge.controller.jshandler.AgentAppJsHandler#startAgent",
                        null);
            } else if ("room-control".equals(toolId)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.toolkit.room.controller.jshandler.CloudRoomAppJsHandler#startCloudRoom",
                        null);
            }
        } catch (NullPointerException e) {
            // Only NullPointerException is caught here; any other exception from the query reaches
            // the caller.
            CefDialogUtils.showInnerAlert("错误", "没有找到云桥模块，无法启动", "error");
        }

    }
}
