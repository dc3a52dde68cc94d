/*
 * Backs the "vlan-trim" toolkit entry by opening a web dialog whose page calls the three
 * CefMethods. openFileDialog lets the user pick a .txt or .log file. analyseLog passes it to
 * VlanTrimService, which writes a config text file and an .xls summary next to the log and returns
 * both paths plus the config text. openDir opens the folder holding a result.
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
import com.prirarix.pctool.plugins.toolkit.service.VlanTrimService;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlanTrimToolkitHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {

    private static final Logger LOGGER = LoggerFactory.getLogger(VlanTrimToolkitHandle.class);

    @Override
    public boolean useful(String toolId) {
        return "vlan-trim".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // Any stored window stops a second dialog from opening; it is not brought to the front.
        CefDialog dialog = getCurrentWindow();
        if (dialog != null) {
            return;
        }

        dialog = CefDialogUtils.openDialog(null, false, Rect.of(900, 700), "VLAN修剪工具",
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/vlan-trim/index.vue",
                this, CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);
        setCurrentWindow(dialog);

    }


    @CefMethod
    public Map<String, String> analyseLog(@CefParam("file") String file, @CefParam("charset") String charset) {
        try {
            File logFile = new File(file);
            File parentFile = logFile.getParentFile();
            String baseName = FilenameUtils.getBaseName(logFile.getName());
            // Each output name is the log's base name, a fixed middle part, and the current
            // milliseconds, so repeated runs do not overwrite earlier results. The two names take
            // separate clock readings.
            String config = baseName + "-VLAN修剪配置-" + System.currentTimeMillis() + ".txt";
            String xls = baseName + "-VLAN_MAC汇总表-" + System.currentTimeMillis() + ".xls";
            File configFile = new File(parentFile, config);
            File xlsFile = new File(parentFile, xls);
            // The service writes both output files and returns the config text that the page
            // displays.
            String configTxt = VlanTrimService.analyseLog(logFile, configFile, xlsFile, charset);
            Map<String, String> map = new HashMap<>();
            map.put("configFile", configFile.getAbsolutePath());
            map.put("xlsFile", xlsFile.getAbsolutePath());
            map.put("configTxt", configTxt);
            return map;
        } catch (Exception e) {
            LOGGER.error("分析日志失败", e);
            return Collections.singletonMap("error", e.getMessage());
        }
    }

    @CefMethod
    public void openDir(String file) {
        File logFile = new File(file);
        // A directory is opened itself; a file path opens its containing folder instead.
        if (logFile.isDirectory()) {
            RuntimeUtils.openDir(logFile);
        } else {
            RuntimeUtils.openDir(logFile.getParentFile());
        }
    }

    @CefMethod
    public String openFileDialog() {
        // The filter offers only *.txt and *.log files, and the current dialog owns the picker
        // window.
        File file = FileDialogUtils.openFileDialog(null, "选择日志文件",
                FileDialogUtils.getFileTypeMap(new String[]{"*.txt", "*.log"}, "日志文件"), getCurrentWindow());
        // Returns null to the page when no file was chosen.
        if (file == null) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
