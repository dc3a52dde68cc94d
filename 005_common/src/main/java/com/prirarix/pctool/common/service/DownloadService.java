/*
 * Downloads one file into a directory while a progress dialog is shown, and cancels downloads by
 * name through the shared DownloadManager. download first resolves a redirect. If the file already
 * exists, it only reveals that file. Otherwise it builds a JavaFX Task that queues a DownloadTask
 * and checks every 500 ms until progress reaches 100, the Task is cancelled or a failure is
 * flagged. Downloader listeners push progress and messages back into the Task through
 * Platform.runLater. The Task's succeeded, cancelled and failed hooks show the follow-up dialogs.
 */
package com.prirarix.pctool.common.service;

import com.prirarix.pctool.common.misc.downloader.DownloadManager;
import com.prirarix.pctool.common.misc.downloader.DownloadTask;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskType;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEventListener;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.DownloadUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class DownloadService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadService.class);

    /**
     * A loader injected as a local instance and handed to the progress dialog.
     */
    @Inject
    @LocalInstance
    private FXMLLoader loader;

    /**
     * 特殊下载， 下载之前会获取重定向之后的url ， 如果获取不到则使用原url下载
     * 
     * @param parent
     *            弹框所在的容器
     * @param url
     *            原url
     * @param fileName
     *            使用的文件名
     * @param saveDir
     *            保存路径
     */
    public void download(StackPane parent, String url, String fileName, File saveDir) {
        
        // Stays empty when the redirect lookup throws, so the blank check below falls back to the
        // original url.
        String tmp = "";

        try {
            tmp = DownloadUtils.getRedirectUrl(url);
            if (tmp.startsWith("//")) {
                tmp = "https:" + tmp;
            }
        } catch (IOException e) {
            // An IOException is treated as meaning there is no redirect, and the exception itself
            // is not logged.
            LOGGER.info("下载url不需要重定向：" + url);
        }
        // 有重定向的url使用重定向后的url下载
        final String redirectUrl = StringUtils.isBlank(tmp) ? url : tmp;
        // 下载文件路径
        final File saveFile = new File(saveDir.getAbsolutePath() + File.separator + fileName);

        // 判断文件是否已经已经下载了
        if (saveFile.exists() && saveFile.isFile()) {
            // An existing file is only revealed in its folder. No Task, download or dialog is
            // created.
            RuntimeUtils.openDirAndSelect(saveFile);
            return;
        }

        // 下载任务
        Task<Void> task = new Task<Void>() {
            // These fields are shared between the downloader's listener callbacks and the wait
            // loop in call(). completeCount holds the last reported percentage. isFailed is set by
            // failed().
            int completeCount = 0;
            boolean isFailed = false;

            @Override
            protected Void call() throws Exception {
                // The bar runs from 0 to 100 because progress events report percentages.
                updateProgress(0, 100);

                // 下载
                DownloadTask downloadTask = new DownloadTask(redirectUrl, saveFile);
                downloadTask.setDownloadTaskType(DownloadTaskType.DOWNLOAD_NORMAL);
                downloadTask.addDownloadProgressEventListener(new DownloadProgressEventListener() {

                    @Override
                    public void handle(DownloadProgressEvent event) {
                        // A message of "-" marks a byte count rather than a percentage. Integer
                        // division then shows it in MB, so 5,242,880 bytes / 1024 / 1024 gives 5.
                        // completeCount is left unchanged in that case, so the loop keeps waiting.
                        if (!"-".equals(event.getMessage())) {
                            completeCount = event.getProgress();
                            Platform.runLater(() -> updateProgress(event.getProgress(), 100));
                        } else {
                            Platform.runLater(
                                    () -> updateMessage("已下载文件大小： " + event.getProgress() / 1024 / 1024 + "MB"));
                        }
                    }
                });
                // Deleting the partial file on cancel stops a later download call from taking it
                // for a finished file and only revealing it.
                downloadTask.addDownloadCancelledEventListener(new DownloadCancelledEventListener() {
                    @Override
                    public void handle(DownloadCancelledEvent event) {
                        if (saveFile.exists()) {
                            saveFile.delete();
                        }
                    }
                });
                // A failure is sent to the Task's own failed() on the FX thread. That sets
                // isFailed, which ends the wait loop.
                downloadTask.addDownloadExceptionEventListener(new DownloadExceptionEventListener() {
                    @Override
                    public void handle(DownloadExceptionEvent event) {
                        
                        //如果下载失败, 弹出后续处理

                        Platform.runLater(() -> failed());
                    }
                });
                // After this hand-off, the Task only follows the download through the listeners
                // above and the loop below.
                DownloadManager.getInstance().addTask(downloadTask);

                // Checks twice a second. If neither a 100 percent event nor a failure ever
                // arrives, the loop runs until the Task is cancelled.
                do {
                    Thread.sleep(500);
                    // 取消
                    if (isCancelled()) {
                        break;
                    }
                    // 失败
                    if (isFailed) {
                        break;
                    }
                } while (completeCount < 100);

                return null;
            }

            @Override
            protected void succeeded() {
                // call() also returns normally after a failure, so succeeded() still runs. This
                // check keeps the completion dialog from appearing in that case.
                if (!isFailed) {
                    super.succeeded();
                    Platform.runLater(() -> {
                        Dialog dialog = new Dialog(parent);
                        // The button reveals the saved file, then closes the dialog.
                        dialog.confirmWithCallback("提示", "下载完成", "打开文件位置", diolog -> {
                            RuntimeUtils.openDirAndSelect(saveFile);
                            diolog.close();
                        });

                    });
                }
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                // Cancels in the manager by fileName, the same name the file is saved under.
                cancelDownload(fileName);
                updateMessage("取消中...");
            }

            @Override
            protected void failed() {
                // Reached from the exception listener rather than through a Task state change.
                // Calling super.failed() does not change the Task's state, so the Task still ends
                // through succeeded().
                super.failed();
                isFailed = true;
                DialogUtils.info("下载失败");
            }
        };

        // The progress dialog is built on the FX thread and bound to the Task, and then the Task
        // is started on a background thread.
        Platform.runLater(() -> {
            // 弹出下载中提示框
            new Dialog(parent).progress("文件下载进度", loader, task, Modality.NONE);

            ThreadUtils.run(task);

        });

    }

    /**
     * 
     * 取消下载
     * 
     * @param docName
     * 
     */
    public void cancelDownload(String docName) {

        // Looks up the task by docName in the shared manager and removes it there.
        DownloadTask downloadTask = DownloadManager.getInstance().getTask(docName);

        DownloadManager.getInstance().removeTask(downloadTask);

    }

}
