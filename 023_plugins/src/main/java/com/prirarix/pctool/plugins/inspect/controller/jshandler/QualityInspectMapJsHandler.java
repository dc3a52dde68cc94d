/*
 * Exposes quality-inspection report actions to a dialog page: listing reports, opening one dialog,
 * downloading one or all report files, cancelling a download and closing. Every download task
 * comes from createDownloadTask, which registers it in a shared synchronized list and pushes its
 * progress and state to whichever dialog currentDialog holds. A task leaves that list when it
 * reaches a finished state. The dialog refuses to close while the list is non-empty. Each page
 * action records a statistics entry in a finally block, so the entry is written even when the
 * action throws.
 */
package com.prirarix.pctool.plugins.inspect.controller.jshandler;

import com.beust.jcommander.internal.Maps;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.ui.JfxUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.inspect.constants.InspectConstants;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.InspectMapDTO;
import com.prirarix.pctool.plugins.inspect.service.QualityInspectService;
import com.prirarix.pctool.plugins.inspect.task.QualityInspectSingleDownloadTask;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 质检地图 js处理器
 */
@Creatable
@Singleton
public class QualityInspectMapJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(QualityInspectMapJsHandler.class);

    public static final String PAGE =
            "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/inspect/component/quality-inspect-map.vue";

    public static final String INSPECT_QUALITY = "inspect-quality";

    public static final String STATUS = "status";

    public static final String DOWNLOADING = "downloading";

    @Inject
    private QualityInspectService qualityInspectService;

    @Inject
    private StatisticsService statisticsService;

    /**
     * Holds the single open dialog, or null. It is set on open, cleared by the destroy handler,
     * and read by every event dispatch, so dispatches made after the dialog is gone pass null.
     */
    private final AtomicReference<CefDialog> currentDialog = new AtomicReference<>();

    /**
     * Holds tasks from createDownloadTask that have not yet reached SUCCEEDED, CANCELLED or
     * FAILED. Iteration must hold the list's lock, as cancelDownloadQualityInspectFile does.
     */
    private final List<QualityInspectSingleDownloadTask> downloadTasks = Collections.synchronizedList(new ArrayList<>());

    /**
     * 批量获取质检报告
     */
    @CefMethod
    public List<InspectMapDTO> listQualityInspect() {
        return qualityInspectService.listQualityInspect();
    }

    /**
     * 打开质检地图
     */
    @CefMethod
    public void openQualityInspectMap() {
        // An already open dialog is brought to the front instead of opening a second one.
        CefDialog dialog = currentDialog.get();
        if (dialog != null) {
            dialog.activeWindow();
            return;
        }

        dialog = CefDialogUtils.openDialog(null, false, Rect.of(1232, 700),
                InspectNLSMessage.inspect_quality_check_sheet, PAGE, this);
        currentDialog.set(dialog);
        final CefDialog finalDialog = dialog;
        // Closing is vetoed while any download is still registered: the page shows an error, and
        // consuming the event keeps the window open.
        dialog.addWindowCloseEventHandler(event -> {
            if (!downloadTasks.isEmpty()) {
                CefDialogUtils.showInnerMessage(finalDialog, InspectNLSMessage.inspect_partial_files_downloading,
                        "error");
                event.consume();
            }
        });
        // The reference is cleared on destroy rather than on close, so a vetoed close keeps it.
        dialog.addWindowDestroyEventHandler(event -> currentDialog.set(null));
    }

    /**
     * 下载单条质检报告
     */
    @CefMethod
    public void downloadQualityInspectFile(InspectMapDTO inspectMapDto) {
        try {
            // downloadSingle runs the task on the calling thread, so the statistics entry is
            // written only after the download ends or fails.
            downloadSingle(inspectMapDto);
        } finally {
            // 点击“下载”按钮
            String id = "pctool/com.prirarix.pctool.inspect/quality-map/single-download";
            String content = "excelName= " + inspectMapDto.getInspectionTool() + InspectNLSMessage.inspect_download;
            String auditLog = MessageFormat.format(InspectNLSMessage.inspect_download_button_clicked_in_quality_check_map_page, inspectMapDto.getInspectionTool());
            statisticsService.func(id, content, auditLog);
        }
    }

    /**
     * 取消下载质检报告
     */
    @CefMethod
    public void cancelDownloadQualityInspectFile(InspectMapDTO inspectMapDto) {
        try {
            synchronized (downloadTasks) {
                for (QualityInspectSingleDownloadTask task : downloadTasks) {
                    // Only the first task whose file id matches is cancelled. When no task
                    // matches, nothing happens apart from the statistics entry. Cancelling moves
                    // the task to CANCELLED, and its state listener then removes it from
                    // downloadTasks.
                    if (task.getFileId().equals(inspectMapDto.getId())) {
                        task.cancel(true);
                        break;
                    }
                }
            }
        } finally {
            // 下载任务取消
            String id = "pctool/com.prirarix.pctool.inspect/quality-map/single-download/cancel";
            String content = "excelName= " + inspectMapDto.getInspectionTool() + InspectNLSMessage.inspect_cancel_download_exclamation;
            String auditLog = MessageFormat.format(InspectNLSMessage.inspect_cancel_download, inspectMapDto.getInspectionTool());
            statisticsService.func(id, content, auditLog);
        }
    }

    /**
     * 更新所有质检报告
     */
    @CefMethod
    public void updateAllQualityInspectFile(List<InspectMapDTO> list) {
        try {
            downloadOrUpdateAll(list);
        } finally {
            // 手动更新
            String id = "pctool/com.prirarix.pctool.inspect/quality-map/all-update";
            String auditLog = InspectNLSMessage.inspect_update_all_button_clicked_in_quality_check_map;
            statisticsService.func(id, auditLog);
        }
    }

    /**
     * 下载所有质检报告
     */
    @CefMethod
    public void downloadAllQualityInspectFile(List<InspectMapDTO> list) {
        try {
            // Update and download share one routine; only the statistics id and message differ.
            downloadOrUpdateAll(list);
        } finally {
            // 手动下载
            String id = "pctool/com.prirarix.pctool.inspect/quality-map/all-download";
            String auditLog = InspectNLSMessage.inspect_download_all_button_clicked_in_quality_check_map;
            statisticsService.func(id, auditLog);
        }
    }

    /**
     * Files already in the download folder are reported to the page as SUCCEEDED at once. The rest
     * become tasks that run one after another on the calling thread. A final downloadAllCompleted
     * event follows, even when tasks failed or the list was empty. Unlike downloadSingle, this
     * does not create the folder.
     */
    public void downloadOrUpdateAll(List<InspectMapDTO> list) {
        List<Task<Void>> taskList = new LinkedList<>();
        final String downloadPath = qualityInspectService.downloadPath();
        for (InspectMapDTO dto : list) {
            // The file name is the DTO's inspection tool value, so two DTOs with the same value
            // map to the same file.
            final File filePath = new File(downloadPath, dto.getInspectionTool());
            if (filePath.exists()) {
                JfxCefUtils.dispatchEvent(currentDialog.get(),
                        new CustomEvent(INSPECT_QUALITY, DOWNLOADING,
                                Maps.newHashMap("id", dto.getId(), STATUS, Worker.State.SUCCEEDED)));
            } else {
                taskList.add(createDownloadTask(dto.getId(), filePath));
            }
        }
        for (Task<Void> downloadTask : taskList) {
            try {
                // A task already cancelled from the page before its turn is skipped.
                if (!downloadTask.isCancelled()) {
                    downloadTask.run();
                    // The exception is read on the JavaFX thread, and the call waits for it there.
                    // A failure is only logged and the loop goes on to the next task.
                    JfxUtils.runAndWait(() -> {
                        Throwable exception = downloadTask.getException();
                        if (exception != null) {
                            LOGGER.error(InspectNLSMessage.inspect_download_execution_failed, exception);
                        }
                    });
                }
            } catch (Exception e) {
                // Catching here stops one throwing task from halting the remaining downloads and
                // the completion event.
                LOGGER.error(InspectNLSMessage.inspect_download_execution_failed, e);
            }
        }
        JfxCefUtils.dispatchEvent(currentDialog.get(), new CustomEvent(INSPECT_QUALITY, "downloadAllCompleted"));
    }


    /**
     * First ensures the download folder exists; if it cannot be created, it shows an alert and
     * returns. An existing file is shown in its folder instead of being downloaded again.
     * Otherwise a new task runs synchronously on the calling thread.
     */
    public void downloadSingle(InspectMapDTO inspectMapDto) {
        final String downloadPath = qualityInspectService.downloadPath();
        final File filePath = new File(downloadPath, inspectMapDto.getInspectionTool());
        final File downloadDir = new File(downloadPath);
        if (!downloadDir.exists()) {
            try {
                Files.createDirectories(downloadDir.toPath());
            } catch (IOException e) {
                CefDialogUtils.showInnerAlert(InspectNLSMessage.inspect_error, InspectNLSMessage.inspect_cannot_create_download_directory,
                        "error");
                return;
            }
        }

        if (filePath.exists()) {
            RuntimeUtils.openDirAndSelect(filePath);
            return;
        }
        createDownloadTask(inspectMapDto.getId(), filePath).run();
    }

    public Task<Void> createDownloadTask(String fileId, File filePath) {
        // The download URL is the base URL plus a fixed path ending in the file id.
        QualityInspectSingleDownloadTask task = new QualityInspectSingleDownloadTask(fileId,
                InspectConstants.INS_BASE_URL + "/quality/download2/v2/" + fileId, filePath);
        task.setHeaders(PctoolCloudHttpUtils.getPctoolCloudHeaderList(false));
        // Progress is forwarded only while the task is not finished, scaled to percent. For
        // example, 0.42 is sent as 42.0, and an indeterminate progress of -1 is sent as -100.
        task.progressProperty().addListener((observable, oldValue, newValue) -> {
            Worker.State state = task.getState();
            if (state != Worker.State.SUCCEEDED && state != Worker.State.CANCELLED && state != Worker.State.FAILED) {
                Map<String, Serializable> map = com.google.common.collect.Maps.newHashMap();
                map.put("id", fileId);
                map.put(STATUS, Worker.State.RUNNING);
                map.put("progress", newValue.doubleValue() * 100);
                JfxCefUtils.dispatchEvent(currentDialog.get(), new CustomEvent(INSPECT_QUALITY, DOWNLOADING, map));
            }
        });
        // Every state change, including SCHEDULED and RUNNING, goes to the page. Finished states
        // also unregister the task, which lifts the close veto.
        task.stateProperty().addListener((observable, oldValue, newValue) -> {
            JfxCefUtils.dispatchEvent(currentDialog.get(),
                    new CustomEvent(INSPECT_QUALITY, DOWNLOADING, Maps.newHashMap("id", fileId, STATUS, newValue)));
            if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.CANCELLED || newValue == Worker.State.FAILED) {
                downloadTasks.remove(task);
            }
            LOGGER.info(InspectNLSMessage.inspect_downloading_quality_check_sheet, fileId, newValue);
        });
        // The task is registered before it runs, so the close check counts it even before it
        // starts.
        downloadTasks.add(task);
        return task;
    }

    /**
     * 关闭页面
     */
    @CefMethod
    public void requestClose() {
        // Does nothing when no dialog is open.
        CefWindow dialog = currentDialog.get();
        if (dialog != null) {
            dialog.requestClose();
        }
    }

    @Override
    public Object getCefJavaField(String filedName) {
        // Field lookup is delegated to JfxCefUtils and uses no state of this handler.
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
