/*
 * Backs a config search-and-replace dialog for the tool id "config_index_tool_java". exec opens a
 * single dialog and records it, and the page then calls the @CefMethod methods. openFileDialog
 * returns a chosen .txt or .log path, filter reads that file as UTF-8 and passes its text to
 * ConfigIndexService.filter, and contrast reads two files and passes both texts to
 * ConfigIndexService.contrast. Read failures are logged, and the exception message is returned in
 * place of the result rather than thrown, so the page gets error text through the same string
 * channel.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.ConfigIndexService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类名称：ConfigIndexHandle
 */
public class ConfigIndexHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigIndexHandle.class);

    @Override
    public boolean useful(String toolId) {
        return "config_index_tool_java".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        CefDialog dialog = getCurrentWindow();
        // A recorded dialog means one is already open, so the call does nothing.
        if (dialog != null) {
            return;
        }

        dialog = CefDialogUtils.openDialog(null, false, Rect.of(900, 700), "配置检索与替换",
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/config_index/index.vue",
                this, CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);
        setCurrentWindow(dialog);
    }

    @CefMethod
    public String openFileDialog() {
        // The picker is parented to the current dialog and limited to *.txt and *.log files.
        File file = FileDialogUtils.openFileDialog(null, "选择日志文件",
                FileDialogUtils.getFileTypeMap(
                        new String[]{"*.txt", "*.log"}, "日志文件"),
                getCurrentWindow()
        );
        // The user cancelled, and the page receives null instead of a path.
        if (file == null) {
            return null;
        }
        return file.getAbsolutePath();
    }

    @CefMethod
    public String filter(@CefParam("file") String file, @CefParam("filterKeyword") String filterKeyword,
                             @CefParam("replaceParam") String replaceParam, @CefParam("param") String param) {
        try {
            Path path = Paths.get(file);
            // The whole file is read into memory and decoded as UTF-8; bytes that are not valid
            // UTF-8 are replaced, not rejected.
            byte[] bytes = Files.readAllBytes(path);
            String text = new String(bytes, StandardCharsets.UTF_8);
            return ConfigIndexService.filter(text, filterKeyword, replaceParam, param);
        } catch (IOException e) {
            LOGGER.error("配置检索失败", e);
            // The error text comes back like a normal result, so the page can only tell the two
            // apart by content.
            return e.getMessage();
        }
    }

    @CefMethod
    public String contrast(@CefParam("text1") String text1, @CefParam("text2") String text2) {
        try {
            // text1 and text2 are file paths; each file is read fully and decoded as UTF-8 before
            // comparing.
            Path path = Paths.get(text1);
            byte[] bytes = Files.readAllBytes(path);
            String file1 = new String(bytes, StandardCharsets.UTF_8);

            path = Paths.get(text2);
            bytes = Files.readAllBytes(path);
            String file2 = new String(bytes, StandardCharsets.UTF_8);
            return ConfigIndexService.contrast(file1, file2);
        } catch (IOException e) {
            LOGGER.error("路由核对失败", e);
            // Either file failing to read ends the comparison and returns that exception's
            // message.
            return e.getMessage();
        }
    }
}
