/*
 * Opens one web dialog for each calculator or generator tool id and keeps at most one dialog per
 * id in a concurrent map keyed by tool id. Each opened dialog gets a CefDialogBinder whose destroy
 * handler and close method remove the map entry, so the same tool can be opened again later.
 * Through the binder, pages can call exportFile to save text to a file the user chooses. Only the
 * command batch page also receives this handle as its binder.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.misc.CompareToolService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;

public class InnerWebUrlToolkitHandle implements ToolkitHandle, CefJavaController {
    /**
     * Maps each tool id to its open dialog. An entry exists from opening until the dialog is
     * destroyed or closed through the binder, and while it exists a second launch of that tool is
     * blocked.
     */
    private final Map<String, CefDialog> dialogMap = new ConcurrentHashMap<>();

    @Inject
    private CompareToolService compareToolService;

    @Override
    public boolean useful(String toolId) {
        // The ids listed here must match the cases in exec; an id accepted here but missing there
        // falls through to the empty default and opens nothing.
        switch (toolId) {
            case "ipv6":
            case "poe":
            case "subcalc":
            case "subPower":
            case "commandBatchConfig":
            case "router_calc":
            case "wireless_calc":
            case "ip_query":
                return true;
            default:
                return false;
        }
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // If a dialog for this tool is still registered, the launch returns without focusing or
        // reopening it.
        CefDialog dialog = dialogMap.get(toolkitDto.getToolId());
        if (dialog != null) {
            return;
        }
        switch (toolkitDto.getToolId()) {
            case "ipv6": {
                // The .html tools open as iframe dialogs with no binder argument, while the .vue
                // tools use openDialog; every case attaches a CefDialogBinder afterwards.
                dialog = CefDialogUtils.openIframe(null, false, Rect.of(600, 400),
                        "IPv6计算器",
                        "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/ipv6/sub_ipv6.html",
                        null,
                        CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN, false);
                dialog.bindJavaMethods(new CefDialogBinder(toolkitDto.getToolId(), dialog));
                dialogMap.put(toolkitDto.getToolId(), dialog);
                break;
            }
            case "poe": {
                dialog = CefDialogUtils.openIframe(null, false, Rect.of(600, 576),
                        "POE计算器",
                        "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/poe/poecalculator.html",
                        null,
                        CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN, false);
                dialog.bindJavaMethods(new CefDialogBinder(toolkitDto.getToolId(), dialog));
                dialogMap.put(toolkitDto.getToolId(), dialog);
                break;
            }
            case "subcalc": {
                dialog = CefDialogUtils.openDialog(null, false, Rect.of(912, 544),
                        "IPv4子网掩码计算器",
                        "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/sub_calc/sub_calc.vue",
                        null,
                        CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);
                dialog.bindJavaMethods(new CefDialogBinder(toolkitDto.getToolId(), dialog));
                dialogMap.put(toolkitDto.getToolId(), dialog);
                break;
            }
            case "subPower": {
                dialog = CefDialogUtils.openIframe(null, false, Rect.of(600, 534),
                        "交换机功率计算器",
                        "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/power/sub_power.html",
                        null,
                        CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN, false);
                dialog.bindJavaMethods(new CefDialogBinder(toolkitDto.getToolId(), dialog));
                dialogMap.put(toolkitDto.getToolId(), dialog);
                break;
            }
            //命令批量生成
            case "commandBatchConfig": {
                // Unlike the other cases, this one passes the handle itself as the binder
                // argument, so the page can reach this handle's methods as well as those of the
                // CefDialogBinder.
                dialog = CefDialogUtils.openDialog(null,
                        false,
                        new Rect(1260, 768),
                        "命令批量生成",
                        "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/commandBatchConfig/command-batch-config.vue",
                        this,
                        CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);
                dialog.bindJavaMethods(new CefDialogBinder(toolkitDto.getToolId(), dialog));
                dialogMap.put(toolkitDto.getToolId(), dialog);
                break;
            }
            case "router_calc": {
                dialog = CefDialogUtils.openIframe(null, false, Rect.of(600, 534),
                        "路由器功率计算器",
                        "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/router/router_power.html",
                        null,
                        CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN, false);
                dialog.bindJavaMethods(new CefDialogBinder(toolkitDto.getToolId(), dialog));
                dialogMap.put(toolkitDto.getToolId(), dialog);
                break;
            }
            case "wireless_calc":{
                dialog = CefDialogUtils.openDialog(null, false, Rect.of(700, 450),
                        "无线功率换算",
                        "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/wireless_calc/index.vue",
                        null,
                        CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);
                dialog.bindJavaMethods(new CefDialogBinder(toolkitDto.getToolId(), dialog));
                dialogMap.put(toolkitDto.getToolId(), dialog);
                break;
            }
            case "ip_query": {
                dialog = CefDialogUtils.openDialog(null, false, Rect.of(700, 420),
                        "IP地址归属地查询",
                        "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/ip_query/index.vue",
                        null,
                        CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);
                dialog.bindJavaMethods(new CefDialogBinder(toolkitDto.getToolId(), dialog));
                dialogMap.put(toolkitDto.getToolId(), dialog);
                break;
            }
            default:
        }
    }

    public void exportFile(CefDialog dialog, String command) throws IOException {
        // Limits the save dialog to *.txt files under the "TXT" label.
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.txt"}, "TXT");
        File saveFile = FileDialogUtils.openSaveDialog("命令输出结果.txt", "保存位置", typeMap, dialog);
        // If the user cancels the save dialog, the result is null and nothing is written or
        // opened.
        if (null == saveFile) {
            return;
        }
        // Uses the Commons IO overload that takes no charset, so the platform default charset
        // applies and any existing content is replaced.
        FileUtils.writeStringToFile(saveFile, command);
        RuntimeUtils.openDirAndSelect(saveFile);//对生成的文件进行高亮显示
    }

    public Object getCefJavaField(String fieldName) {
        // The field lookup is handed to JfxCefUtils by name.
        return JfxCefUtils.getFieldFinder(fieldName);
    }

    /**
     * Ties one dialog to the page methods it may call and keeps that dialog's map entry in step
     * with the dialog's lifetime.
     */
    private class CefDialogBinder extends DefaultCefWindowBinder<CefDialog> {
        private final String toolId;

        public CefDialogBinder(String toolId, CefDialog dialog) {
            super(dialog);
            // The lambda captures the constructor argument, so it works even though the field is
            // assigned afterwards; destroying the window by any route frees the tool id.
            dialog.addWindowDestroyEventHandler(event -> {
                dialogMap.remove(toolId);
            });
            this.toolId = toolId;
        }

        @CefMethod
        public void exportFile(String command) throws IOException {
            InnerWebUrlToolkitHandle.this.exportFile(getCurrentWindow(), command);
        }

        @CefMethod
        @Override
        public void requestClose() {
            // Taking and clearing the current window in one call means a second requestClose finds
            // null and does nothing.
            CefDialog dialog = getAndSetCurrentWindow(null);
            if (dialog != null) {
                dialog.requestClose();
                // The entry is removed here as well as in the destroy handler; removing a key that
                // is already absent just returns null.
                dialogMap.remove(toolId);
            }
        }
    }
}
