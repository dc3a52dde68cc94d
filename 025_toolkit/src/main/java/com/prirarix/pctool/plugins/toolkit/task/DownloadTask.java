/*
 * Downloads one URL to a local file on whatever thread runs it and reports each step to the
 * embedded web UI as "toolkit" events keyed by the tool id. run creates the parent directory and
 * streams the file through HttpUtils.download. It uses the per-chunk callback both to send
 * progress and to hand back !canceled, which is how cancel() reaches the download. Reaching the
 * full size sets downOk, which gates the afterDone callback. A cancel schedules a CANCELLED event,
 * and any exception deletes the file and schedules ABORTED. Whatever the outcome, the task removes
 * itself from DownloadManageService.INSTANCE.
 */
package com.prirarix.pctool.plugins.toolkit.task;

import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.enums.DownloadTaskState;
import com.prirarix.pctool.plugins.toolkit.i18n.ToolkitNLSMessage;
import com.prirarix.pctool.plugins.toolkit.service.DownloadManageService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载任务
 */
@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressWarnings("checkstyle:MagicNumber")
public class DownloadTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadTask.class);

    /**
     * 下载地址
     */
    private String url;
    /**
     * 保存位置
     */
    private File file;
    /**
     * 任务状态 {@link DownloadTaskState}
     */
    private DownloadTaskState state = DownloadTaskState.STANDBY;
    /**
     * 是否下载完成
     */
    private volatile boolean downOk = false;
    /**
     * 任务是否已被取消
     */
    private volatile boolean canceled = false;
    /**
     * 任务数据详情
     */
    private ToolkitDto.Toolkit toolkitDto;
    /**
     * 下载完成回调，依赖 downOk
     */
    private Consumer<DownloadTask> afterDone;

    /**
     * Leaves afterDone null, so a finished download triggers no callback.
     */
    public DownloadTask(String url, File file, ToolkitDto.Toolkit toolkitDto) {
        this.url = url;
        this.file = file;
        this.toolkitDto = toolkitDto;
    }

    public DownloadTask(String url, File file, ToolkitDto.Toolkit toolkitDto, Consumer<DownloadTask> afterDone) {
        this.url = url;
        this.file = file;
        this.toolkitDto = toolkitDto;
        this.afterDone = afterDone;
    }

    @Override
    public void run() {
        try {
            // 开始下载，更新UI
            dispatchDownloadStateEvent(toolkitDto.getToolId(), DownloadTaskState.DOWNLOADING);
            // 确定文件保存目录
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                Files.createDirectories(parentFile.toPath());
            }
            // The file-name function ignores the name offered to it and always saves to file.
            HttpUtils.download(url, null, null, fileName -> file, (fileSize, downloadedSize) -> {
                // 如果获取的文件大小为-1 表示服务端无法获取文件大小
                if (fileSize == -1) {
                    // With an unknown size no progress is sent and downOk is never set, so neither
                    // DOWNLOADED nor afterDone happens for such a download.
                    return !canceled;
                }
                // Truncated integer percentage: 512 of 2048 bytes gives 25, and 2047 of 2048 still
                // gives 99.
                long progress = downloadedSize * 100 / fileSize;
                // equals compares the boxed Long values; the progress <= 100 check keeps an
                // overshoot past the reported size from sending a value above 100.
                if (downloadedSize.equals(fileSize)) {
                    // 下载完成，更新UI
                    dispatchDownloadStateEvent(toolkitDto.getToolId(), DownloadTaskState.DOWNLOADED);
                    downOk = true;
                } else if (progress <= 100) {
                    // 更新进度
                    JfxCefUtils.dispatchEvent(new CustomEvent("toolkit",
                            "downloadProgress", new TaskProgress(toolkitDto.getToolId(),
                            progress)));
                }
                return !canceled;
            });
            // 下载完成后回调
            if (downOk && afterDone != null) {
                // Runs on the download thread, and only when the full reported size arrived.
                afterDone.accept(this);
            }
            if (canceled) {
                // CANCELLED is sent 500 ms later through ThreadUtils.schedule rather than at once.
                ThreadUtils.schedule(
                        () -> dispatchDownloadStateEvent(toolkitDto.getToolId(), DownloadTaskState.CANCELLED),
                        500, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            LOGGER.error(ToolkitNLSMessage.toolkit_common_download_exception, e);
            // A CancellationException restores the thread's interrupt flag instead of showing the
            // error dialog; both paths then delete the partial file.
            if (e instanceof CancellationException) {
                Thread.currentThread().interrupt();
            } else {
                CefDialogUtils.showInnerMessage(ToolkitNLSMessage.toolkit_common_file_exists, "error");
            }
            FileUtils.deleteQuietly(file);
            ThreadUtils.schedule(() -> dispatchDownloadStateEvent(toolkitDto.getToolId(), DownloadTaskState.ABORTED),
                    500, TimeUnit.MILLISECONDS);
        } finally {
            // 无论成功还是失败、取消，完成时都要从下载任务中删除
            DownloadManageService.INSTANCE.removeTask(this);
        }
    }

    /**
     * 派发下载状态事件
     *
     * @param state    {@link DownloadTaskState}
     * @param toolId   工具ID
     */
    private void dispatchDownloadStateEvent(String toolId, DownloadTaskState state) {
        // Stores the state before dispatching, so getState already reflects it.
        this.state = state;
        JfxCefUtils.dispatchEvent(new CustomEvent("toolkit",
                "downloadState", new DownloadState(toolId, state)));
    }

    /**
     * 取消任务
     */
    public void cancel() {
        // Only sets the flag; the running download sees it at its next progress callback.
        this.canceled = true;
    }

    @Data
    @NoArgsConstructor
    private static class DownloadState {
        private String toolId;
        private DownloadTaskState state;

        public DownloadState(String toolId, DownloadTaskState state) {
            this.toolId = toolId;
            this.state = state;
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class TaskProgress {
        private String toolId;
        /**
         * 进度
         */
        private long progress;

        public String getToolId() {
            return toolId;
        }

        public long getProgress() {
            return progress;
        }
    }
}
