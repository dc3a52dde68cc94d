/*
 * Runs a batch of document downloads and reports on it through the event bus. addTask attaches
 * integrity-check, progress, cancel and exception listeners to each task, and start passes every
 * queued task to ThreadUtils.run. The check, cancel and exception listeners each post a per-file
 * event and raise a shared completion counter; when the counter reaches the task count, an
 * all-finished event is posted. Progress is forwarded for one message at a time, tracked in the
 * shared message field, and clearTask resets the counter and message for the next batch.
 */
package com.prirarix.pctool.knowl.service.download;

import com.prirarix.pctool.basic.service.downloader.CloudDownloadTask;
import com.prirarix.pctool.common.misc.downloader.DownloadTask;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadFileCheckedEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadFileCheckedEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEventListener;
import com.prirarix.pctool.common.util.lang.StringUtilsExt;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.knowl.service.download.event.AllDownloadFinishedEvent;
import com.prirarix.pctool.knowl.service.download.event.CancelDownloadEvent;
import com.prirarix.pctool.knowl.service.download.event.SingleDownloadFinishedEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文档下载管理
 *
 */
public class DocDownloadManager {

    private Logger LOGGER = LoggerFactory.getLogger(DocDownloadManager.class) ;

    /**
     * 任务列表
     */
    private List<CloudDownloadTask> taskList = new ArrayList<>();

    /**
     * 当前完成任务数量
     */
    private volatile int completeCount = 0;

    /**
     * 当前显示进度的下载消息
     */
    private String message = "";

    /**
     * 进度回调锁
     */
    private Object progressLock = new Object();

    /**
     * 单个文件下载异常回调锁
     */
    private Object exceptionLock = new Object();

    /**
     * 添加任务
     *
     * @param downloadTask
     */
    public void addTask(CloudDownloadTask downloadTask) {
        downloadTask.addDownloadFileCheckedEventListener(new DownloadFileCheckedEventListener() {
            @Override
            public void handle(DownloadFileCheckedEvent event) {
                // A file that fails the integrity check is deleted and reported as failed.
                if (!event.isIntegral()) {
                    downloadTask.getFile().delete();
                }
                // The event carries the integrity result, so listeners can tell success from a
                // deleted corrupt file.
                EventBusUtils.getEventBus().post(new SingleDownloadFinishedEvent(event.isIntegral()));

                int done;
                // Incrementing under the manager's monitor gives each finished task its own count,
                // because volatile alone does not make ++ atomic. Comparing the local copy means
                // only one task posts the all-finished event: with 3 tasks the counts are 1, 2 and
                // 3, and only the third posts.
                synchronized (DocDownloadManager.this) {
                    done = ++completeCount;
                }
                // The target is the list size at this moment, so the batch should be complete
                // before start runs.
                if (done == taskList.size()) {
                    EventBusUtils.getEventBus().post(new AllDownloadFinishedEvent());
                }
            }
        });

        downloadTask.addDownloadProgressEventListener(new DownloadProgressEventListener() {
            @Override
            public void handle(DownloadProgressEvent event) {
                synchronized (progressLock) {
                    // After message is cleared, the first progress event claims the display, and
                    // events with other messages are dropped. For example, A at 40 is forwarded, B
                    // at 20 is ignored, and once A reaches 100 the next event, such as B at 55,
                    // claims it.
                    if (StringUtilsExt.isBlank(message)) {
                        message = event.getMessage();
                    }
                    if (message.equals(event.getMessage())) {
                        // A progress of 100 is not forwarded; it only releases message so another
                        // download can be shown.
                        if (event.getProgress() < 100) {
                            EventBusUtils.getEventBus().post(new com.prirarix.pctool.knowl.service.download.event.DownloadProgressEvent(event.getProgress(), event.getMessage()));
                        } else {
                            message = "";
                        }
                    }
                }
            }
        });

        downloadTask.addDownloadCancelledEventListener(new DownloadCancelledEventListener() {
            @Override
            public void handle(DownloadCancelledEvent event) {
                //删除缓存文件
                if (downloadTask.getFile().exists()) {
                    downloadTask.getFile().delete();
                }
                EventBusUtils.getEventBus().post(new CancelDownloadEvent());
                int done;
                // A cancelled task counts toward the all-finished total in the same way as a
                // checked one.
                synchronized (DocDownloadManager.this) {
                    done = ++completeCount;
                }
                if (done == taskList.size()) {
                    EventBusUtils.getEventBus().post(new AllDownloadFinishedEvent());
                }
            }
        });

        downloadTask.addDownloadExceptionEventListener(new DownloadExceptionEventListener() {
            @Override
            public void handle(DownloadExceptionEvent event) {
                synchronized (exceptionLock) {
                    String fileName = event.getDownloadTask().getFile().getName();
                    // The followed message is released only when it equals the failed file's name,
                    // so later progress can still be shown.
                    if (fileName.equals(message)) {
                        message = "";
                    }

                }

                //删除下载失败文件
                File file = event.getDownloadTask().getFile();
                // The result of delete is logged but not acted on; false means the file was
                // missing or could not be removed.
                boolean suc = file.delete();
                LOGGER.info("删除下载失败文件：" + file.getName() + "   " + suc);


                // A failure is reported like a failed integrity check, as one unsuccessful file.
                EventBusUtils.getEventBus().post(new SingleDownloadFinishedEvent(false));

                int done;
                // Failed tasks also count, so the batch still finishes when some files fail.
                synchronized (DocDownloadManager.this) {
                    done = ++completeCount;
                }
                if (done == taskList.size()) {
                    EventBusUtils.getEventBus().post(new AllDownloadFinishedEvent());
                }
            }
        });
        // Listeners are attached before the task is queued, so they are in place before start can
        // run it.
        taskList.add(downloadTask);
    }

    /**
     * 开始下载
     */
    public void start(){
        for (DownloadTask task : taskList) {
            // A task added after this loop runs is not started by it.
            ThreadUtils.run(task);
        }
    }

    public int getTotal() {
        return taskList.size();
    }

    /**
     * 清空任务
     */
    public void clearTask(){
        // completeCount is reset here, so counting for a new batch begins from zero.
        taskList.clear();
        completeCount = 0;
        // Clearing message lets the first progress event of the next batch claim the display.
        message = "";
    }

    /**
     * 取消所有任务
     */
    public void cancel(){
        // If a task fires its cancel event, the listener from addTask deletes the partial file and
        // counts that task.
        taskList.forEach(task-> task.cancel());
    }
}
