/*
 * Downloads inspection tool files from the base URL in InspectConstants. In download mode it
 * fetches type-1 tools not yet on disk; in update mode it re-fetches type-1 tools that are on disk
 * but not at the current version. call builds the list through QualityInspectService, makes sure
 * the download directory exists, then runs one download task per tool in turn on the same worker
 * thread. The number selected and the failure count are shared with succeeded, which runs after
 * call returns and chooses the final message from them.
 */
package com.prirarix.pctool.plugins.inspect.task;

import com.prirarix.pctool.common.runnable.SingleFileDownloadTask;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.plugins.inspect.constants.InspectConstants;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.InspectMapDTO;
import com.prirarix.pctool.plugins.inspect.service.QualityInspectService;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualityInspectDownloadTask extends Task<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(QualityInspectDownloadTask.class);

    /**
     * Chooses between the two selection rules in call and between the update and download wording
     * of every message.
     */
    private final boolean isOnlyUpdate;
    private final QualityInspectService qualityInspectService;

    /**
     * Written by call on the worker thread and read by succeeded on the JavaFX application thread,
     * hence volatile; zero means nothing was selected.
     */
    private volatile int total = 0;

    /**
     * One per tool whose download threw or reported a stored exception; failures do not stop the
     * loop.
     */
    private final AtomicInteger failedCount = new AtomicInteger(0);

    public QualityInspectDownloadTask(boolean isOnlyUpdate, QualityInspectService qualityInspectService) {
        this.isOnlyUpdate = isOnlyUpdate;
        this.qualityInspectService = qualityInspectService;
    }

    @Override
    protected Void call() throws Exception {
        updateMessage(isOnlyUpdate ? InspectNLSMessage.inspect_preparing_update : InspectNLSMessage.inspect_preparing_download);
        // 获取探针工具
        List<InspectMapDTO> inspectMaps = qualityInspectService.listQualityInspect();
        // 待下载的探针工具列表
        List<InspectMapDTO> downloadList = new LinkedList<>();
        if (!isOnlyUpdate) {
            inspectMaps.forEach(it -> {
                String productTool = it.getInspectionTool();
                int inspectionToolType = it.getInspectionToolType();
                if (inspectionToolType == 1 && !qualityInspectService.isDownload(productTool)) {
                    downloadList.add(it);
                }
            });
        } else {
            inspectMaps.forEach(it -> {
                String productTool = it.getInspectionTool();
                int inspectionToolType = it.getInspectionToolType();
                if (inspectionToolType == 1 && qualityInspectService.isDownload(productTool)
                        && !qualityInspectService.existsCurrentVersion(productTool)) {
                    downloadList.add(it);
                }
            });
        }
        // With nothing selected the task returns early and still succeeds, so succeeded has to
        // treat a total of zero on its own.
        total = downloadList.size();
        if (total == 0) {
            updateMessage(InspectNLSMessage.inspect_no_files_to_update_or_download);
            return null;
        }
        // 继续执行下载
        String url = InspectConstants.INS_BASE_URL + "/quality/download2/v2/";
        // Missing parent directories are created too; a failure here propagates out of call and
        // ends in failed().
        File downloadPath = new File(qualityInspectService.downloadPath());
        if (!downloadPath.exists()) {
            Files.createDirectories(downloadPath.toPath());
        }
        int current = 0;
        updateProgress(0, total);
        for (InspectMapDTO inspect : downloadList) {
            // Cancellation is checked before each tool, so the current download completes and the
            // rest are skipped.
            if (this.isCancelled()) {
                break;
            }
            current++;
            // Shows position and tool name, e.g. the third of five tools reads "3/5：" followed by
            // its name.
            updateMessage(String.format("%d/%d：%s",current, total, inspect.getInspectionTool()));
            try {
                // Each file is saved under the tool name in the download directory and requested
                // by appending the tool id to the base URL.
                File filePath = new File(downloadPath, inspect.getInspectionTool());
                // The task is run synchronously on this worker thread, so the downloads are
                // strictly sequential. A failure is counted when get() reports the stored exception.
                Task<Void> fileDownLoad = (Task) new SingleFileDownloadTask(url + inspect.getId(),
                        filePath, PctoolCloudHttpUtils.getPctoolCloudHeaderList(false));
                fileDownLoad.run();
                fileDownLoad.get();
            } catch (Exception e) {
                failedCount.getAndIncrement();
                LOGGER.error(InspectNLSMessage.inspect_file_download_failed, e);
            }
            // Progress advances whether or not this download succeeded.
            updateProgress(current, total);
        }
        return null;
    }

    @Override
    protected void succeeded() {
        if (total == 0) {
            // call already set the nothing-to-do message, so only the progress bar is filled.
            updateProgress(1, 1);
            return;
        }
        int failed = failedCount.get();
        if (failed == 0) {
            updateMessage(isOnlyUpdate ? InspectNLSMessage.inspect_file_update_successful : InspectNLSMessage.inspect_download_complete);
        } else {
            // The format receives the success wording of the current mode and then the number of
            // failed tools.
            updateMessage(String.format(InspectNLSMessage.inspect_files_processing_failed,
                    isOnlyUpdate ? InspectNLSMessage.inspect_file_update_successful : InspectNLSMessage.inspect_download_complete, failed));
        }
    }

    @Override
    protected void cancelled() {
        updateMessage(InspectNLSMessage.inspect_cancelling);
    }

    @Override
    protected void failed() {
        updateMessage(isOnlyUpdate ? InspectNLSMessage.inspect_file_update_failed : InspectNLSMessage.inspect_file_download_failed_exclamation);
    }
}
