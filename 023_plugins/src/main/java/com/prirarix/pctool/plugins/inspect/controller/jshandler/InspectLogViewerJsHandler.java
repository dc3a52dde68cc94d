/*
 * Backs a log viewer dialog whose web page calls into it to open, page through, search and export
 * a log file loaded into a LogMap. One map at a time is held in logMap. openLog and loadLog close
 * the previous map before loading, and each dialog's destroy handler closes it, so a map lives
 * only as long as its window. The page reads lines through listLines and search, and both return
 * empty results until a map is loaded. The static registration methods tie the .logx extension to
 * the application, so opening such a file starts a fresh handler, waits for its page to load, then
 * loads the file.
 */
package com.prirarix.pctool.plugins.inspect.controller.jshandler;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.http.HtmlUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.jna.Kernel32Ex;
import com.prirarix.pctool.framework.jna.User32Ex;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.FileProtocolUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.framework.util.windows.URLProtocolUtils;
import com.prirarix.pctool.plugins.inspect.entity.DecryptionLogFile;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.service.DecryptionLogFileService;
import com.prirarix.pctool.plugins.device.inspect.util.PageBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Worker;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志查看界面交互对象
 *
 */
@Creatable
public class InspectLogViewerJsHandler extends DefaultCefWindowBinder<CefDialog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(InspectLogViewerJsHandler.class);
    private static final String TITLE = InspectNLSMessage.inspect_inspection_log_view;
    private static final String PAGE_URL = "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/inspect/component/inspect-log-viewer.vue";

    /**
     * Holds the open log map or null; every reader treats null the same as an empty log, and
     * closeLog is the only place that closes it.
     */
    private final AtomicReference<LogMap> logMap = new AtomicReference<>();
    // 解密的文件
    private DecryptionLogFile logFile;

    // 直接通过文件调用xlog
    private File xlogFile;

    @Inject
    private DecryptionLogFileService decryptionLogFileService;

    @Inject
    private StatisticsService statisticsService;

    @CefMethod
    public synchronized void openLogViewer() {
        // One dialog per handler instance: a second call brings the existing window forward
        // instead of opening another.
        CefDialog window = getCurrentWindow();
        if (window != null) {
            window.activeWindow();
            return;
        }
        CefDialog dialog = CefDialogUtils.openDialog(null, false, Rect.of(1000, 600), TITLE,
                PAGE_URL, this, CefDialogUtils.PARAM_DEF_WIN_BTN);
        // Closing the map on destroy releases the log when the user closes the window, whichever
        // way it was loaded.
        dialog.addWindowDestroyEventHandler(event -> {
            // 关闭日志
            closeLog();
        });
        setCurrentWindow(dialog);
        // Only this entry point records a page-view statistic; the task-result and independent
        // variants open the same page without one.
        statisticsService.pv("inspect-page/top-menu/log-viewer", "健康体检-日志查看");
    }

    public synchronized void openLogViewerWithTaskResult(TaskResult taskResult) {
        CefDialog window = getCurrentWindow();
        if (window != null) {
            window.activeWindow();
            return;
        }
        // Copies the default button parameters so that adding exportFilename does not alter the
        // shared defaults map.
        HashMap<String, String> params = new HashMap<>(CefDialogUtils.PARAM_DEF_WIN_BTN);
        String dateDetail = "";
        // Without a creation date the date slot in the name stays empty; otherwise it holds year,
        // month and day, a hyphen, then hours and minutes.
        if (taskResult.getTaskCreatedDate() != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
            dateDetail = formatter.format(taskResult.getTaskCreatedDate());
        }
        // Model type "2" puts the user's account into the name; any other value puts in the user
        // name.
        String modelType = SystemPreferenceUtils.getAsString("pctool.modelType", "");
        String exportFilename = CharSequenceUtil.format(InspectNLSMessage.inspect_customer_name_ip_device_sn_inspection_time_name,
                taskResult.getCustomerName(),
                taskResult.getDeviceIp(),
                taskResult.getDeviceName(),
                taskResult.getSerialNumber(),
                dateDetail,
                "2".equals(modelType) ? UserUtils.get().getAccount() : UserUtils.get().getUserName()
        );
        // Characters not allowed in file names become underscores; the page receives the result as
        // exportFilename and can pass it back to exportLogxToTxt.
        exportFilename = FileUtils.replaceIllegalChars(exportFilename, "_");
        params.put("exportFilename", exportFilename);

        CefDialog dialog = CefDialogUtils.openDialog(null, false, Rect.of(1000, 600), TITLE,
                PAGE_URL, this, params);
        dialog.addWindowDestroyEventHandler(event -> {
            // 关闭日志
            closeLog();
        });
        setCurrentWindow(dialog);
    }

    /**
     * 独立打开
     */
    @CefMethod
    public synchronized void openIndependentLogViewer() {
        // Unlike openLogViewer, this does not raise an existing window; it just returns, so a
        // caller that then reads getCurrentWindow gets the earlier dialog.
        if (getCurrentWindow() != null) {
            return;
        }

        CefDialog dialog = CefDialogUtils.openDialog(null, false, Rect.of(1000, 600), TITLE,
                PAGE_URL, this, CefDialogUtils.PARAM_DEF_WIN_BTN);
        dialog.addWindowDestroyEventHandler(event -> {
            // 关闭日志
            closeLog();
        });
        setCurrentWindow(dialog);
    }

    @CefMethod(escapeUnicodeForResult = true)
    public synchronized PageBean<String> listLines(@CefParam("offset") int offset,
                                                   @CefParam("limit") int limit) {
        LogMap map = logMap.get();
        // No map or an empty map yields an empty first page with a nominal size of 10, so the page
        // can render before any log is opened.
        if (map == null || map.getTotalLine() == 0) {
            return new PageBean<String>(1L, 10L, 0L, Collections.emptyList());
        }
        int totalLine = map.getTotalLine();
        int end = offset + limit;
        List<String> lines = new ArrayList<>(limit);
        // The loop stops at the end of the log, so a page running past the last line comes back
        // shorter, and an offset beyond the log yields no lines.
        for (int i = offset; i < end && i < totalLine; i++) {
            String line = map.getLine(i);
            // 转义HTML标签，防止渲染成HTML标签
            line = HtmlUtil.escape(line);
            lines.add(line);
        }
        // Page number from offset and limit: offset 20 with limit 10 gives 2 + 0 = 2, while offset
        // 25 with limit 10 gives 2 + 1 = 3; limit must not be zero here.
        int pageNumber = (offset / limit) + (offset % limit > 1 ? 1 : 0);
        return new PageBean<>(pageNumber, limit, totalLine, lines);
    }

    /**
     * 日志搜索，返回搜索结果处的行索引位置。
     *
     * @param searchKey 搜索关键字
     * @param offset    当前行索引位置
     * @param type      查找类型，-1：向上查找；0：从起始处向下查找；1：向下查找；
     * @return 返回找到的行索引位置，未找到返回-1
     */
    @CefMethod
    public synchronized int search(@CefParam("searchKey") String searchKey,
                                   @CefParam("offset") int offset,
                                   @CefParam("type") int type) {
        LogMap map = logMap.get();
        if (map == null || map.getTotalLine() == 0) {
            return -1;
        }
        // Type 0 restarts from index 0, but the increment below still runs, so that scan begins at
        // index 1.
        if(type == 0){
            offset = 0;
        }
        int totalLine = map.getTotalLine();
        // Going up, the search starts one line above the current one: offset 5 scans indices 4, 3,
        // 2, 1, 0 and returns the first line containing the key.
        if (type < 0) {
            offset--;
            int start = Math.min(offset, totalLine);
            for (int i = start; i >= 0; i--) {
                String line = map.getLine(i);
                // Case-sensitive substring match; a null line or a null key counts as no match.
                if (StringUtils.contains(line, searchKey)) {
                    return i;
                }
            }
        } else {
            // Going down, the current line is skipped: offset 5 scans from index 6 to the last
            // line.
            offset++;
            for (int i = offset; i < totalLine; i++) {
                String line = map.getLine(i);
                if (StringUtils.contains(line, searchKey)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 导入日志
     */
    @CefMethod
    public synchronized boolean openLog() {
        // 关闭日志
        closeLog();

        Map<String, List<String>> extTypeMap = Maps.newHashMap();
        // The file dialog is limited to .logx files.
        extTypeMap.put("*", Lists.newArrayList("*.logx"));

        File file = FileDialogUtils.openFileDialog("",
                InspectNLSMessage.inspect_import_log,
                extTypeMap, getCurrentWindow());
        // A cancelled dialog gives null, and the previous log is already closed at this point, so
        // the viewer is left empty.
        if (file == null || !file.exists()) {
            return false;
        }

        try {
            // If loading throws, logMap stays null from closeLog and logFile keeps whatever it
            // held before.
            logMap.set(LogMapFactory.loadMap(file));

            // A new metadata record is built only here, and exportLogxToTxt persists it after a
            // successful export.
            logFile = new DecryptionLogFile();
            logFile.setFileName(file.getName());
            logFile.setFilePath(file.getAbsolutePath());
            // Size is stored in whole kilobytes by integer division, so a 2047-byte file records
            // 1.
            logFile.setFileSize(file.length() / 1024);
            logFile.setCreatBy(UserUtils.getUserId());
            logFile.setCreatByName(UserUtils.getUserName());
            logFile.setCreatTime(new Date());

            return true;
        } catch (IOException e) {
            CefDialogUtils.showInnerMessage(getCurrentWindow(), e.getMessage(), "error");
            return false;
        }
    }

    /**
     * 导出明文日志
     */
    @CefMethod
    public synchronized void exportLogxToTxt(String exportFilename) {
        try {
            CefDialog dialog = getCurrentWindow();
            // Export needs an open viewer window to own the save dialog; without one it does
            // nothing.
            if (dialog == null) {
                return;
            }
            long startTime = System.currentTimeMillis();
            Map<String, List<String>> fileTypeMap = FileDialogUtils.getFileTypeMap(
                    new String[]{"*.txt"},
                    "TXT");
            LocalDateTime ldt = LocalDateTime.now();
            DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
            String dateStr = ldt.format(dtf2);
            String saveName;
            // Name priority: the name passed in, then the main name of a file given to loadLog
            // with .txt appended, then the current time as yyyyMMddHHmm plus .txt. A name passed
            // in is used as given, with no extension added.
            if (CharSequenceUtil.isNotBlank(exportFilename)) {
                saveName = exportFilename;
            } else if (xlogFile != null) {
                saveName = FileUtil.mainName(xlogFile.getName()) + ".txt";
            } else {
                saveName = dateStr + ".txt";
            }
            saveName = FileUtils.replaceIllegalChars(saveName, "_");
            File saveFile = FileDialogUtils.openSaveDialog(saveName,
                    InspectNLSMessage.inspect_export_txt, fileTypeMap, dialog);
            // 用户取消保存
            if (saveFile == null) {
                return;
            }
            LogMap log = logMap.get();
            // With no log loaded, the user has already picked a target, yet nothing is written and
            // no message is shown.
            if (log == null) {
                return;
            }
            CrtUtils.exportOriginalLog(log, saveFile);
            CefDialogUtils.showInnerMessage(dialog, InspectNLSMessage.inspect_txt_export_successful, "success");
            RuntimeUtils.openDirAndSelect(saveFile);
            long endTime = System.currentTimeMillis();
            // The timing spans the whole method from its start, including the time the save dialog
            // was open; the same timestamp string serves as the batch value.
            if (null != logFile) {
                logFile.setConsumingTime(endTime - startTime);
                logFile.setBatch(dateStr);
                logFile.setFileSavePath(saveFile.getAbsolutePath());
                logFile.setIsSuccess(true);

                decryptionLogFileService.saveLogFile(logFile);
            }
        } catch (Exception e) {
            // Any failure, including while saving the record, is only logged; the user sees no
            // error message from here.
            LOGGER.error(InspectNLSMessage.inspect_export_txt_fail, e);
        }
    }

    /**
     * 直接加载日志
     */
    @CefMethod
    public synchronized boolean loadLog(File file) {
        // 关闭日志
        closeLog();

        // Unlike openLog, this builds no new DecryptionLogFile; it keeps the file only so that the
        // export can name its output after it.
        if (file != null && file.exists()) {
            try {
                logMap.set(LogMapFactory.loadMap(file));
                xlogFile = file;
                return true;
            } catch (IOException e) {
                CefDialogUtils.showInnerMessage(getCurrentWindow(), e.getMessage(), "error");
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * 关闭日志
     */
    private synchronized void closeLog() {
        LogMap map = logMap.get();
        // Returns at once when nothing is loaded, so it can run before every load and on every
        // window destroy.
        if (map == null) {
            return;
        }
        // Errors while closing are ignored, and the reference is cleared afterwards so that later
        // reads see no log.
        IOUtils.closeQuietly(map);
        logMap.set(null);
    }


    /**
     * 注册需要处理的文件类型
     */
    public static void registerFileExtension() {
        try {
            // A failure to install the startup program is logged and does not stop the method; the
            // handler for opened files is registered in any case.
            URLProtocolUtils.installStartupExe();
        } catch (IOException e) {
            LOGGER.error(InspectNLSMessage.inspect_decompress_file_protocol_program_failed, e);
        }
        registerXLogHandle();

        // 将图标释放出来
        String appPath = Kernel32Ex.getModuleFileName(null);
        // When the module path is unknown or the process runs from java.exe, the icon and
        // file-association steps are skipped.
        if (appPath == null || appPath.endsWith("java.exe")) {
            return;
        }

        // The path is relative, so the icon goes under workspace/icon in the current working
        // directory; it is copied from the bundled resource only when absent.
        Path iconPath = Paths.get("workspace", "icon", "logx.ico");
        if (!Files.exists(iconPath)) {
            try (InputStream inputStream = InspectLogViewerJsHandler.class.getResourceAsStream("/icon/logx.ico")) {
                assert inputStream != null;
                Files.createDirectories(iconPath.getParent());
                Files.copy(inputStream, iconPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                LOGGER.error("Error copying logx", e);
                return;
            }
        }
        // An existing .logx association for this window class ends the method, so the association
        // is not registered again.
        if (FileProtocolUtils.existsProtocol(".logx", E4Application.LP_CLASS_NAME)) {
            return;
        }
        // 注册.logx文件类型到应用程序
        try {
            // The startup program is installed again just before registering, because the
            // association record points at its path.
            URLProtocolUtils.installStartupExe();

            FileProtocolUtils.FileExtension fileExtension = getFileExtension(iconPath, appPath);
            // 执行注册操作
            FileProtocolUtils.register(fileExtension);
        } catch (IOException e) {
            LOGGER.error("Error install", e);
        }
    }

    /**
     * Builds the association record: the startup program's absolute path as launcher, the current
     * executable as the application, the copied icon, an empty description, and the application's
     * window class and title.
     */
    private static FileProtocolUtils.FileExtension getFileExtension(Path iconPath, String appPath) {
        FileProtocolUtils.FileExtension fileExtension = new FileProtocolUtils.FileExtension();
        fileExtension.setProtocol(".logx");
        fileExtension.setAppName(E4Application.LP_CLASS_NAME);
        fileExtension.setIconPath(iconPath.toAbsolutePath().toString());
        fileExtension.setDescription("");
        fileExtension.setStartup(URLProtocolUtils.getStartupExe().getAbsolutePath());
        fileExtension.setAppPath(appPath);
        fileExtension.setWindowClass(E4Application.LP_CLASS_NAME);
        fileExtension.setWindowTitle(SoftwareContext.APPLICATION_NAME);
        return fileExtension;
    }

    private static void registerXLogHandle() {
        // The callback returns false for a path that does not exist, and returns true as soon as a
        // viewer is started, before the file is actually loaded.
        FileProtocolUtils.registerFileExtensionHandler(".logx", path -> {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            // 独立打开
            InspectLogViewerJsHandler handler = new InspectLogViewerJsHandler();
            handler.openIndependentLogViewer();

            // This is the dialog just opened, because a brand-new handler has no earlier window.
            CefDialog dialog = handler.getCurrentWindow();
            dialog.getEngine()
                    .getLoadWorker()
                    .stateProperty()
                    .addListener((observable, oldState, newState) -> {
                        // Loading waits until the page has finished loading, so that the events
                        // below reach a page ready for them; all other states are ignored.
                        if (newState != Worker.State.SUCCEEDED) {
                            return;
                        }
                        // 页面加载完成后加载日志文件
                        if (handler.loadLog(file)) {
                            // On success the title is set both on the native window and, through
                            // the updateTitle event, on the page; autoLoadLog is dispatched only
                            // in this case.
                            dialog.setTitle(file.getName());
                            JfxCefUtils.dispatchEvent(dialog, new CustomEvent("dialog", "updateTitle", file.getName()));
                            JfxCefUtils.dispatchEvent(dialog, new CustomEvent("dialog", "autoLoadLog"));
                        } else {
                            CefDialogUtils.showInnerMessage(dialog, InspectNLSMessage.inspect_log_cannot_open, "error");
                        }
                        // The window is brought to the front whether or not loading succeeded.
                        User32Ex.tryBringToTop(dialog.getWindowHandle());
                    });
            return true;
        });
    }
}
