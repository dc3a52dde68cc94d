/*
 * Opens a single dialog for formatting collected switch information and gives its page a log-file
 * picker, a folder opener and the collect call that SwitchInfoService performs on a chosen file.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.SwitchInfoService;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchInfoHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwitchInfoHandle.class);

    @Override
    public boolean useful(String toolId) {
        return "switch_info_collect".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        CefDialog dialog = getCurrentWindow();
        // A dialog that is already open is left as is, so a second exec opens nothing.
        if (dialog != null) {
            return;
        }
        dialog = CefDialogUtils.openDialog(null, false, Rect.of(900, 700),
                "交换机信息格式化采集",
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/switch_info/index.vue",
                this,
                CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN
        );
        setCurrentWindow(dialog);
    }


    @CefMethod
    public void openDir(String file) {
        File logFile = new File(file);

        // A directory is opened itself, while any other path, including a file, opens its parent
        // folder.
        if (logFile.isDirectory()) {
            RuntimeUtils.openDir(logFile);
        } else {
            RuntimeUtils.openDir(logFile.getParentFile());
        }
    }

    @CefMethod
    public String openFileDialog() {
        // The picker offers only .txt and .log files and is owned by the current dialog.
        // Cancelling returns null to the page.
        File file = FileDialogUtils.openFileDialog(null, "选择日志文件", FileDialogUtils.getFileTypeMap(new String[]{"*.txt", "*.log"}, "日志文件"), getCurrentWindow());
        if (file == null) {
            return null;
        }

        return file.getAbsolutePath();
    }

    @CefMethod
    public String collect(String file) throws IOException {
        // Passes the chosen path straight to the service, and any IOException from reading it goes
        // back to the calling page.
        return SwitchInfoService.collect(file);
    }

}
