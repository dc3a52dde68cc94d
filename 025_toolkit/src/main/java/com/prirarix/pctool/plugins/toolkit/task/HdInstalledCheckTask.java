/*
 * Runs as a JavaFX Task that downloads a report from reportUrl into file, then opens its folder
 * with the file selected. call does the copy, replacing any existing file, and rethrows IO errors
 * so the task ends as failed. The succeeded, cancelled and failed hooks set the task's message and
 * progress for whatever observes the task.
 */
package com.prirarix.pctool.plugins.toolkit.task;

import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载报告文件任务
 */
public class HdInstalledCheckTask extends Task<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(HdInstalledCheckTask.class);

    private final File file;

    private final String reportUrl;

    private final Set<String> errors = new HashSet<>();
    private CefDialog progressDialog;

    public HdInstalledCheckTask(File file, String reportUrl) {
        this.file = file;
        this.reportUrl = reportUrl;
    }

    @Override
    protected Void call() throws Exception {
        updateMessage("导出报告中");
        // Progress stays at 0 of 1 until the copy ends; succeeded and failed both set it to 1 of
        // 1.
        updateProgress(0, 1);
        try (InputStream in = new URL(reportUrl).openStream()) {
            Files.copy(in, Paths.get(file.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
            // Runs only after the copy finished, so the selected file is complete.
            RuntimeUtils.openDirAndSelect(file);
        } catch (IOException e) {
            LOGGER.error("下载文件出错", e);
            // The exception is rethrown so the task ends as failed and failed() shows the failure
            // message.
            throw e;
        }
        return null;
    }

    @Override
    protected void succeeded() {
        updateMessage("下载完成");
        updateProgress(1, 1);
    }

    @Override
    protected void cancelled() {
        updateMessage("取消");
    }

    @Override
    protected void failed() {
        updateMessage("下载失败");
        updateProgress(1, 1);
    }

    public void setProgressDialog(CefDialog progressDialog) {
        this.progressDialog = progressDialog;
    }
}
