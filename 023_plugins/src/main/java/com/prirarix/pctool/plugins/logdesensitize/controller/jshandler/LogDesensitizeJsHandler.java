/*
 * Connects the log desensitization dialog's web page to the log services. Each @CefMethod can be
 * called from the page, and results go back as CustomEvents sent to the dialog held in
 * logDesensitizeDialog. openLogDesensitize opens that dialog once, and openLogImport registers the
 * chosen files with LogFileService. startDesensitize then creates a per-task output folder and
 * passes the registered files to LogDesensitizeService, with callbacks for progress, completion
 * and failure. Completion stores the results in a static list, which getDesensitizedFiles reads
 * once and then empties.
 */
package com.prirarix.pctool.plugins.logdesensitize.controller.jshandler;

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
import com.prirarix.pctool.plugins.device.misc.ProgressEvent;
import com.prirarix.pctool.plugins.logdesensitize.constants.LogDesensitizeConstants;
import com.prirarix.pctool.plugins.logdesensitize.dto.DesensitizeDto;
import com.prirarix.pctool.plugins.logdesensitize.entity.DesensitizeResult;
import com.prirarix.pctool.plugins.logdesensitize.service.LogDesensitizeService;
import com.prirarix.pctool.plugins.logdesensitize.service.LogFileService;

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
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class LogDesensitizeJsHandler extends DefaultCefWindowBinder<CefDialog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogDesensitizeJsHandler.class);

    /**
     * Static, so it is shared by every instance. It is filled by the completion callback in
     * startDesensitize and emptied by requestClose and by getDesensitizedFiles.
     */
    private static List<DesensitizeResult> desensitizeResults = new ArrayList<>();

    /**
     * The dialog that all events go to; dispatchEvent drops events while it is still null, that
     * is, before openLogDesensitize has run.
     */
    private final AtomicReference<CefDialog> logDesensitizeDialog = new AtomicReference<>();

    @Inject
    private LogFileService logFileService;
    @Inject
    private LogDesensitizeService logDesensitizeService;

    /**
     * 日志脱敏
     */
    @CefMethod
    public synchronized void openLogDesensitize() {
        // 判断窗口是否已经初始化
        CefDialog dialog = getCurrentWindow();
        // Returns early when a current window is already set, so repeated calls never open a
        // second dialog.
        if (dialog != null) {
            return;
        }
        dialog = CefDialogUtils.openDialog(null, false, Rect.of(1000, 700), "日志脱敏",
                "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/logdesensitize/component/log-desensitize.vue", this);
        logDesensitizeDialog.set(dialog);
        // Destroying the window clears the files registered for desensitization, so a reopened
        // dialog starts with none.
        dialog.addWindowDestroyEventHandler(event -> clearFiles());
        setCurrentWindow(dialog);
    }

    @CefMethod
    public void cancel() {
        logDesensitizeService.cancel();
    }

    /**
     * 开始日志转换
     */
    @CefMethod
    public void startDesensitize() {
        // A new id for each run, with the dashes removed, leaving 32 hex characters; it also names
        // the output folder built below.
        logDesensitizeService.setCurrentTaskId(UUID.randomUUID().toString().replace("-", ""));
        String now = LocalDateTime.now().format(LogDesensitizeConstants.FILE_DIR_FORMATTER);
        String logDir = null;
        try {
            String userId;
            // Visitors with no user, and guest users, share the one fixed guest folder name
            // instead of a user id.
            if (UserUtils.get() == null || UserType.GUEST.equals(UserUtils.getUserType())) {
                // 游客
                userId = "游客";
            } else {
                userId = UserUtils.getUserId();
            }
            // The path is workspace/<userId>/desensitize-logs/<yyyyMMdd day>/<taskId>, relative to
            // the working directory, so each run writes to its own folder.
            File dir = Paths.get(LogDesensitizeConstants.WORKSPACE, userId, LogDesensitizeConstants.DESENSITIZE_LOG_DIR, now, logDesensitizeService.getCurrentTaskId()).toFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // If the canonical path cannot be resolved, logDir stays null and the page still
            // receives the generateLogDir event, with null as its payload.
            logDir = dir.getCanonicalPath();
        } catch (IOException e) {
            LOGGER.error("获取文件真实路径失败", e);
        }
        // 生成新日志目录
        dispatchEvent(logDesensitizeDialog.get(), new CustomEvent(LogDesensitizeConstants.DESENSITIZE, "generateLogDir", logDir));

        LOGGER.info("日志文件夹{}", logDir);
        Consumer<ProgressEvent> progressListener = progress -> dispatchEvent(logDesensitizeDialog.get(),
                new CustomEvent(LogDesensitizeConstants.DESENSITIZE, "progressListener", progress));

        // On completion, replaces the stored results with this run's, clears the registered input
        // files, and sends desensitizeDone with the result list.
        Consumer<List<DesensitizeResult>> desensitizeListener = results -> {
            desensitizeResults.clear();
            desensitizeResults.addAll(results);
            clearFiles();
            dispatchEvent(logDesensitizeDialog.get(), new CustomEvent(LogDesensitizeConstants.DESENSITIZE, "desensitizeDone", results));
        };
        // System failure reuses the desensitizeDone event name but carries a time-consumed string
        // instead of a result list.
        Consumer<String> onSystemFailure = timeConsume -> dispatchEvent(logDesensitizeDialog.get(), new CustomEvent(LogDesensitizeConstants.DESENSITIZE,
                "desensitizeDone", timeConsume));
        // The inputs are the files registered through openLogImport; the three callbacks are
        // passed as method references.
        logDesensitizeService.DesensitizeLogBatch(logFileService.getLogFile(), progressListener::accept, desensitizeListener::accept, onSystemFailure::accept);
    }

    private void dispatchEvent(CefWindow window, CustomEvent customEvent) {
        // Checks the stored dialog rather than the window argument, so events are dropped only
        // until a dialog has been opened.
        if (Objects.nonNull(logDesensitizeDialog.get())) {
            JfxCefUtils.dispatchEvent(window, customEvent);
        }
    }

    /**
     * 导入本地日志
     *
     * @return List<DesensitizeDto>
     */
    @CefMethod
    public synchronized List<DesensitizeDto> openLogImport() {
        List<DesensitizeDto> fileList = new LinkedList<>();
        Map<String, List<String>> extTypeMap = Maps.newHashMap();
        // A single filter entry that allows .txt, .log and .logx files.
        extTypeMap.put("*", Lists.newArrayList("*.txt", "*.log", "*.logx"));
        List<File> files = FileDialogUtils.openMultipleFileDialog("", "导入日志", extTypeMap, getCurrentWindow());
        // 校验日志合法性
        if (CollUtil.isNotEmpty(files)) {
            // Only the files returned by addFile become DTOs. The uid is the current time in
            // milliseconds, and the key is the absolute path plus "-" plus the length, so a
            // 2048-byte a.log gives "<path>\a.log-2048".
            logFileService.addFile(files).forEach(file ->
                    fileList.add(new DesensitizeDto(
                            file.getName(),
                            System.currentTimeMillis(),
                            file.getAbsolutePath() + "-" + file.length()
                    ))
            );
            if (CollUtil.isNotEmpty(fileList)) {
                showInnerMessage(logDesensitizeDialog.get(), "导入日志成功", "success", "logImportSuccess");
                dispatchEvent(logDesensitizeDialog.get(),
                        new CustomEvent(LogDesensitizeConstants.DESENSITIZE, "upload",
                                ""));
            } else {
                // Reached when files were chosen but addFile returned none of them.
                CefDialogUtils.showInnerMessage(logDesensitizeDialog.get(), "日志文件不符合规范或已存在", "error");
            }
        }
        return fileList;
    }

    private void showInnerMessage(CefDialog dialog, String message, String type, String customerClass) {
        // type and customClass are sent only when type is not blank; otherwise the map holds just
        // the message.
        Map<String, String> map = new HashMap<>(3);
        map.put("message", message);
        if (StringUtils.isNotBlank(type)) {
            map.put("type", type);
            map.put("customClass", customerClass);
        }
        dispatchEvent(dialog, new CustomEvent("dialog", "showMessage",
                map));
    }

    @CefMethod
    public synchronized void removeFile(@CefParam("key") String key) {
        LOGGER.info("{}", key);
        logFileService.removeFile(key);
    }


    @CefMethod
    public synchronized void clearFiles() {
        logFileService.clearFiles();
    }

    /**
     * 有待脱敏文件时请前端确认关闭，否则直接关闭窗口
     */
    @CefMethod
    public void requestClose() {
        CefWindow window = getCurrentWindow();
        // If files are still pending on an open window, the page is asked to confirm. Otherwise
        // old results are cleared and the window is closed directly; an already closed window also
        // takes this second branch.
        if (window != null && !window.isClosed() && logFileService.hasFile()) {
            dispatchEvent(logDesensitizeDialog.get(), new CustomEvent("dialog", "closeDialog"));
        } else if (window != null) {
            // 清空上次的结果
            desensitizeResults.clear();
            // 直接关闭窗口
            window.requestClose();
        }
    }

    /**
     * inspectLogImmediately点击按钮关闭日志转换窗口
     */
    @CefMethod
    public void closeUploadDialog() {
        // Clears the inputs, closes the dialog, then stops any running conversion. This needs a
        // dialog to have been opened, since it calls requestClose on the stored dialog.
        clearFiles();
        logDesensitizeDialog.get().requestClose();
        logDesensitizeService.stopConvert();
    }

    /**
     * 用记事本打开文件
     */
    @CefMethod
    public void openFile(String path) {
        ProcessBuilder builder = new ProcessBuilder();
        // Starts notepad with the path as its argument; a failed launch is only logged.
        builder.command("notepad", path);
        try {
            builder.start();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * 打开日志所在文件夹
     */
    @CefMethod
    public void openLogDir(String path) {
        File file = new File(path);
        // A file path is replaced by its parent folder, so both files and folders open the
        // containing directory; paths that do not exist are ignored.
        if (file.isFile()) {
            file = file.getParentFile();
        }
        LOGGER.info("{}", file);
        if (file.exists()) {
            RuntimeUtils.openDir(file);
        }
    }

    /**
     * Closes the desensitize dialog and stops conversion, then asks the offline inspect handler to
     * open its dialog through a query naming class#method.
     */
    @CefMethod
    public void inspectLogImmediately() {
        // 关闭脱敏窗口
        closeUploadDialog();
        // 打开离线巡检窗口
        JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.inspect.controller.jshandler.OfflineInspectJsHandler#openOfflineDialog", "");
    }

    /**
     * Returns the output files of successful results only, then empties the stored list. A second
     * call therefore returns an empty list until the next run completes.
     */
    public static List<File> getDesensitizedFiles() {
        if (CollUtil.isEmpty(desensitizeResults)) {
            return Collections.emptyList();
        }
        List<File> files = desensitizeResults.stream()
                .filter(DesensitizeResult::isSuccess)
                .map(desensitizeResult -> new File(desensitizeResult.getDesensitizeLogPath()))
                .collect(Collectors.toList());
        desensitizeResults.clear();
        return files;
    }

}
