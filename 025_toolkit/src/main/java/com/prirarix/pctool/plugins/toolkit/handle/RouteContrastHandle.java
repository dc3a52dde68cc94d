/*
 * Drives the route comparison tool. exec opens one dialog, bound to this handler, for the id
 * "router_compare_tool". The page then calls openFileDialog to pick two log files, and contrast
 * reads both files and has RouteContrastService write the result workbook beside the first one.
 * openDir shows the folder in the file browser.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.RouteContrastService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteContrastHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(RouteContrastHandle.class);

    @Override
    public boolean useful(String toolId) {
        return "router_compare_tool".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        CefDialog dialog = getCurrentWindow();
        // An open window makes exec return without doing anything; the window is not brought to
        // the front.
        if (dialog != null) {
            return;
        }

        dialog = CefDialogUtils.openDialog(null, false, Rect.of(900, 700), "路由对比工具", "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/route_contrast/index.vue", this, CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);
        // Storing the window makes later exec calls return early, and openFileDialog uses it as
        // the owner.
        setCurrentWindow(dialog);
    }

    @CefMethod
    public String openFileDialog() {
        // Returns null when the user cancels; otherwise it returns the absolute path of the chosen
        // .txt or .log file.
        File file = FileDialogUtils.openFileDialog(null, "选择日志文件",FileDialogUtils.getFileTypeMap(new String[]{"*.txt", "*.log"},"日志文件"),getCurrentWindow());
        if (file == null) {
            return null;
        }
        return file.getAbsolutePath();
    }

    @CefMethod
    public Map<String, String> contrast(@CefParam("text1") String text1, @CefParam("text2") String text2) {
        try {
            // The result file has a fixed name in the first file's folder: for logs/a.log it is
            // logs/路由核对结果.xls.
            File parentFile = new File(text1).getParentFile();
            String xls = "路由核对结果.xls";
            File xlsFile = new File(parentFile, xls);
            Path path1 = Paths.get(text1);
            byte[] bytes1 = Files.readAllBytes(path1);
            // Both files are read fully into memory and decoded as UTF-8.
            String file1 = new String(bytes1, StandardCharsets.UTF_8);

            Path path2 = Paths.get(text2);
            byte[] bytes2 = Files.readAllBytes(path2);
            String file2 = new String(bytes2, StandardCharsets.UTF_8);

            RouteContrastService.contrast(xlsFile, file1, file2);

            Map<String, String> map = new HashMap<>();
            map.put("xlsFile", xlsFile.getAbsolutePath());
            return map;
        } catch (IOException e) {
            LOGGER.error("路由核对失败", e);
            // On a read or write failure the map holds only "error" with the message instead of
            // "xlsFile", so the page can tell the two outcomes apart by key.
            return Collections.singletonMap("error", e.getMessage());
        }
    }

    @CefMethod
    public void openDir(String file) {
        File logFile = new File(file);
        // Opens the path itself when it is a directory, and otherwise its parent folder.
        if (logFile.isDirectory()) {
            RuntimeUtils.openDir(logFile);
        }else {
            RuntimeUtils.openDir(logFile.getParentFile());
        }
    }
}
