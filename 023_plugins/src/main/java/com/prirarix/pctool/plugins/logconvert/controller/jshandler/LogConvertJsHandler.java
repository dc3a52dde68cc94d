/*
 * Links the log-conversion dialog's web page to the conversion services. The page calls the
 * @CefMethod methods, and results go back as CustomEvents dispatched to the dialog. openLogConvert
 * keeps a single dialog and stores it in logConvertDialog. openLogImportDialog queues files in
 * LogFileService, and startConvert hands them to LogConvertService with progress and completion
 * callbacks. Results are kept in a static list, and getConvertedFiles drains it once for other
 * code. Destroying the window clears the queued files.
 */
package com.prirarix.pctool.plugins.logconvert.controller.jshandler;

import cn.hutool.core.collection.CollUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.logconvert.constants.LogConvertConstants;
import com.prirarix.pctool.plugins.logconvert.dto.ConvertFileDTO;
import com.prirarix.pctool.plugins.logconvert.entity.ConvertResult;
import com.prirarix.pctool.plugins.logconvert.service.LogConvertService;
import com.prirarix.pctool.plugins.logconvert.service.LogFileService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 日志转化处理
 */
@Creatable
@Singleton
public class LogConvertJsHandler extends DefaultCefWindowBinder<CefDialog> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogConvertJsHandler.class);

    /**
     * This list is static, so it is shared by all instances. The completion callback fills it, and
     * it is emptied on close or when getConvertedFiles reads it.
     */
    private static List<ConvertResult> convertResultList = new ArrayList<>();

    /**
     * All events go to this dialog reference; it is set only when a new dialog opens.
     */
    private final AtomicReference<CefDialog> logConvertDialog = new AtomicReference<>();

    @Inject
    private LogFileService logFileService;

    @Inject
    private LogConvertService logConvertService;

    /**
     * 打开转换日志界面
     */
    @CefMethod
    public synchronized void openLogConvert() {
        // An already open dialog is brought to the front instead of opening a second one.
        CefDialog window = getCurrentWindow();
        if (window != null) {
            window.activeWindow();
            return;
        }
        CefDialog dialog = CefDialogUtils.openDialog(null, false, Rect.of(1232, 700), "命令采集日志转化",
            "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/logconvert/component/inspect-log-convert.vue", this);

        logConvertDialog.set(dialog);
        //窗口关闭后抹除已上传记录
        dialog.addWindowDestroyEventHandler(event -> clearFiles());
        // Registering the dialog lets later getCurrentWindow calls, such as the open-dialog check,
        // find it.
        setCurrentWindow(dialog);
    }

    /**
     * 取消转化
     */
    @CefMethod
    public void cancel() {
        logConvertService.cancel();
    }

    /**
     * 开始转化
     */
    @CefMethod
    public void startConvert() {
        // The id is a UUID with hyphens removed (32 hex characters). It must be set first, because
        // the output path below ends with it.
        logConvertService.setCurrentTaskId(UUID.randomUUID().toString().replace("-", ""));
        String now = LocalDateTime.now().format(LogConvertConstants.FILE_DIR_FORMATTER);
        String logDir = null;
        try {
            // A missing user or a guest user goes under the folder 游客, otherwise the user id is
            // used, giving workspace/<user>/converted-logs/<yyyyMMdd>/<taskId>.
            File dir = Paths.get(LogConvertConstants.WORKSPACE, UserUtils.get()==null || UserType.GUEST.equals(UserUtils.getUserType())?"游客": UserUtils.getUserId(), LogConvertConstants.CONVERTED_LOG_DIR,
                now, logConvertService.getCurrentTaskId()).toFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The canonical form gives the page an absolute path; if it fails, logDir stays null
            // and null is sent.
            logDir = dir.getCanonicalPath();
        } catch (IOException e) {
            LOGGER.error("获取文件真实路径失败", e);
        }

        // The page learns the output folder before any conversion progress arrives.
        dispatchEvent(logConvertDialog.get(), new CustomEvent("convert", "generateLogDir", logDir));

        LOGGER.info("日志文件夹{}", logDir);

        // There are three callbacks: progress events, a completion callback carrying the results,
        // and a time-consumed callback. Both completion paths send the same convertDone event with
        // different payloads.
        logConvertService.convertLogBatch(logFileService.getLogFile(), progressEvent -> dispatchEvent(logConvertDialog.get(),
            new CustomEvent("convert", "progressListener", progressEvent)), convertResults -> {
            // Earlier results are replaced and the queue is emptied, so the next batch starts
            // fresh.
            convertResultList.clear();
            convertResultList.addAll(convertResults);
            clearFiles();
            dispatchEvent(logConvertDialog.get(), new CustomEvent("convert", "convertDone", convertResults));
        },
            timeConsume -> dispatchEvent(logConvertDialog.get(), new CustomEvent("convert", "convertDone", timeConsume)));
    }

    /**
     * 分发事件工具
     *
     * @param window       对话框
     * @param customEvent  事件
     */
    private void dispatchEvent(CefWindow window, CustomEvent customEvent) {
        // This checks the stored dialog, not the window argument, so events are dropped until a
        // dialog has been opened.
        if (Objects.nonNull(logConvertDialog.get())) {
            JfxCefUtils.dispatchEvent(window, customEvent);
        }
    }

    /**
     * 添加打开文件
     *
     * @return 读入的文件
     */
    @CefMethod
    public synchronized List<ConvertFileDTO> openLogImportDialog() {
        List<ConvertFileDTO> fileList = new LinkedList<>();
        Map<String, List<String>> extTypeMap = Maps.newHashMap();
        // The picker filter offers only .txt and .log files.
        extTypeMap.put("*", Lists.newArrayList("*.txt", "*.log"));
        List<File> files = FileDialogUtils.openMultipleFileDialog("", "导入转化日志", extTypeMap, getCurrentWindow());
        if (CollUtil.isNotEmpty(files)) {
            // Only the files that addFile accepts are returned. Each entry gets the current
            // milliseconds as uid and the key absolutePath-length, for example C:\a.log-1024.
            logFileService.addFile(files).forEach(file -> fileList
                .add(new ConvertFileDTO(file.getName(), System.currentTimeMillis(), file.getAbsolutePath() + "-" + file.length())));
            // Files were chosen but none were accepted, so the error message is shown. A cancelled
            // picker shows nothing and returns an empty list.
            if (CollUtil.isNotEmpty(fileList)) {
                showInnerMessage(logConvertDialog.get(), "导入日志成功", "success", "logImportSuccess");
            } else {
                CefDialogUtils.showInnerMessage(logConvertDialog.get(), "日志文件不符合规范或已存在", "error");
            }
        }
        return fileList;
    }

    /**
     * 展示弹窗消息
     *
     * @param dialog      窗体
     * @param message     消息
     * @param type        消息类型
     * @param customClass 消息css类名
     */
    private void showInnerMessage(CefDialog dialog, String message, String type, String customClass) {
        HashMap<Object, Object> map = new HashMap<>(3);
        map.put("message", message);
        // The type and CSS class are sent only together, and only when the type is not blank.
        if (StringUtils.isNotBlank(type)) {
            map.put("type", type);
            map.put("customClass", customClass);
        }
        dispatchEvent(dialog, new CustomEvent("dialog", "showMessage", map));
    }

    /**
     * 移除文件
     *
     * @param key 文件标识
     */
    @CefMethod
    public synchronized void removeFile(@CefParam("key") String key) {
        LOGGER.info("{}", key);
        logFileService.removeFile(key);
    }

    /**
     * 清空文件列表
     */
    @CefMethod
    public synchronized void clearFiles() {
        logFileService.clearFiles();
    }

    /**
     * 关闭转化窗口
     */
    @CefMethod
    public void requestClose() {
        CefWindow window = getCurrentWindow();
        // While files are still queued, the page is asked to confirm via closeDialog instead of
        // closing at once; otherwise the results are dropped and the window closes.
        if (window != null && !window.isClosed() && logFileService.hasFile()) {
            dispatchEvent(logConvertDialog.get(), new CustomEvent("dialog", "closeDialog"));
        } else if (window != null) {
            convertResultList.clear();
            window.requestClose();
        }
    }

    @CefMethod
    public void closeUploadDialog() {
        // This clears the queue, closes the dialog, then stops any running conversion.
        clearFiles();
        logConvertDialog.get().requestClose();
        logConvertService.stopConvert();
    }

    /**
     * 调用本机记事本打开文件
     *
     * @param path 文件路径
     */
    @CefMethod
    public void openFile(String path) {
        // 使用记事本打开文件
        ProcessBuilder processBuilder = new ProcessBuilder();
        // The path is passed as a separate argument, so spaces need no quoting. start does not
        // wait for the editor, and a failure is only logged.
        processBuilder.command("notepad", path);

        try {
            processBuilder.start();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    @CefMethod
    public void openLogDir(String path) {
        File file = new File(path);
        // A file path is turned into its parent folder, so the folder that holds it is opened.
        file = file.isFile()?file.getParentFile():file;
        LOGGER.info("{}", file);
        if (file.exists()) {
            RuntimeUtils.openDir(file);
        }
    }

    @CefMethod
    public void inspectImmediately() {
        // The converter closes first, then the offline inspection dialog is opened through a query
        // naming its handler method.
        closeUploadDialog();
        JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.inspect.controller.jshandler.OfflineInspectJsHandler#openOfflineDialog","");
    }

    /**
     * 获取转化成功的文件，并清空转化结果
     *
     * @return 转化后的文件
     */
    public static List<File> getConvertedFiles() {
        if (CollUtil.isEmpty(convertResultList)) {
            return Collections.emptyList();
        }
        // Only successful results are kept, and the list is then cleared, so a second call returns
        // an empty list until the next conversion.
        List<File> files = convertResultList.stream().filter(ConvertResult::isSuccess)
            .map(convertResult -> new File(convertResult.getConvertedLogPath())).collect(Collectors.toList());
        convertResultList.clear();
        return files;
    }
}
