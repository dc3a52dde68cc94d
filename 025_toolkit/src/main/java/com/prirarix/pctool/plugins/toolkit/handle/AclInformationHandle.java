/*
 * Handles the AP information formatting tool by opening one dialog whose page drives the CEF
 * methods. Through those methods the page picks a log file, has AclInformationService format one
 * log or compare two, and opens the folder that holds a result. IOExceptions from the service are
 * logged and returned to the page as data instead of being thrown, so every call gets a reply.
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
import com.prirarix.pctool.plugins.toolkit.service.AclInformationService;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AP信息格式化采集处理器
 *
 */
public class AclInformationHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(AclInformationHandle.class);

    @Override
    public boolean useful(String toolId) {
        // Matches only this exact id, and a null id gives false.
        return "acl_information_format".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        CefDialog dialog = getCurrentWindow();
        // Returns early while a dialog is already bound, so only one window of this tool exists at
        // a time.
        if (dialog != null) { return; }

        dialog = CefDialogUtils.openDialog(null, false, Rect.of(900, 700),
                "AP信息格式化采集",
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/acl_information/index.vue", this, CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);
        // Storing the dialog also gives openFileDialog the window it uses as the chooser's parent.
        setCurrentWindow(dialog);
    }

    /**
     * 打开文件夹
     *
     * @param file 文件路径
     */
    @CefMethod
    public void openDir(String file) {
        File logFile = new File(file);
        // A directory is opened as it is, while any other path, including one that does not exist,
        // opens its parent; a bare file name has a null parent.
        if (logFile.isDirectory()) {
            RuntimeUtils.openDir(logFile);
        } else {
            RuntimeUtils.openDir(logFile.getParentFile());
        }
    }

    /**
     * 弹出文件选择对话框
     *
     * @return 返回选中文件的路径
     */
    @CefMethod
    public String openFileDialog() {
        // Offers only .txt and .log files and parents the chooser to this tool's dialog.
        File file = FileDialogUtils.openFileDialog(null, "选择日志文件",
                FileDialogUtils.getFileTypeMap(new String[] {"*.txt", "*.log"}, "日志文件"),
                getCurrentWindow());
        // If no file is returned, null goes back to the page.
        if (file == null) { return null; }
        return file.getAbsolutePath();
    }

    /**
     * 根据输入的日志文件进行AP信息格式化
     *
     * @param file 日志文件
     * @return 返回格式化后的文件位置
     */
    @CefMethod
    public String outputAcl(String file) {
        try {
            // On IOException the exception message is returned in place of the output path, so
            // both outcomes reach the page as a plain string.
            return AclInformationService.output(file);
        } catch (IOException e) {
            LOGGER.error("AP输出失败", e);
            return e.getMessage();
        }
    }

    /**
     * 根据输入的日志文件进行AP比对
     *
     * @param text1 日志文件1
     * @param text2 日志文件2
     * @return 返回比对结果
     */
    @CefMethod
    public Map<String, String> contrast(@CefParam("file1") String text1, @CefParam("file2") String text2) {
        try {
            // The page's file1 and file2 fields bind to text1 and text2. A failure returns a
            // one-entry map under the key "error" holding the exception message, so the page has
            // to check for that key.
            return AclInformationService.contrast(text1, text2);
        } catch (IOException e) {
            LOGGER.error("AP比对失败", e);
            return Collections.singletonMap("error", e.getMessage());
        }
    }
}
