/*
 * Maps six device-management tool ids to dialogs owned by other plugin modules. useful checks an
 * id against the fixed TOOLS set. exec dispatches on the same ids by name, asking the browser
 * bridge to run the matching handler method with no argument. An id that passes useful but matches
 * no branch does nothing, so the set and the branch chain have to be kept in step.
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

public class DeviceModuleToolkitHandle implements ToolkitHandle {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceModuleToolkitHandle.class);

    /**
     * Ids accepted by useful; each of the six entries has its own branch in exec.
     */
    private static final Set<String> TOOLS = new HashSet<>(6);

    static {
        TOOLS.add("batch_config_tool");
        TOOLS.add("log_collect");
        TOOLS.add("support_device");
        TOOLS.add("failure_collection");
        TOOLS.add("device_config_backup");
        TOOLS.add("asset_inventory");
    }

    @Override
    public boolean useful(String toolId) {
        return TOOLS.contains(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        String id = toolkitDto.getToolId();
        // Each query string names a handler class and method as "class#method". The targets live
        // in other plugins, so a rename on that side has to be mirrored here.
        try {
            if ("batch_config_tool".equals(id)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.toolkit.batchconfig.controller.jshandler.BatchConfigJsHandler#openChooseTypeDialog", null);
            } else if ("log_collect".equals(id)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.collect.controller.jshandler.CollectLogJsHandler#openCollectLogDialog", null);
            } else if ("support_device".equals(id)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.device.controller.jshandler.SupportJsHanlder#showSupportDialog", null);
            } else if ("failure_collection".equals(id)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.failurecollection.controller.jshandler.FailureLogUploadJsHandler#openFailureLogDialog", null);
            } else if ("asset_inventory".equals(id)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.asset.controller.jshandler.AssetJsHandler#openAssetTaskListDialog", null);
            } else if ("device_config_backup".equals(id)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.backup.controller.jshandler.BackupConfigJsHandler#openBackupConfigDialog", null);
            }
        } catch (NullPointerException e) {
            LOGGER.error("启动设备管理模块小工具失败", e);
            CefDialogUtils.showInnerAlert("错误", "没有找到设备管理模块，无法启动", "error");
        }
    }
}
