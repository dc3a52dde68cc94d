/*
 * Builds two side-by-side folders, configs/old and configs/new, from the before and after
 * configuration captures of each configuration file in a task. A record succeeds only when both
 * captures exist. Both copies share one name built from the task, customer, device, creation time,
 * user and index, plus an _old or _new suffix. call() loads the task and its records, creates both
 * folders, then copies each pair while counting successes and failures for the progress text.
 * Unlike a guarded rerun, this runs every time and overwrites earlier copies of the same names.
 * succeeded() turns the final failure count into a message or the finish callback.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.task;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigOpeningConfigFileDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigOpeningTaskDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningConfigFile;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.Consumer;

import javafx.concurrent.Task;

import org.apache.commons.lang.StringUtils;

public class BatchConfigOpeningTextBuildTask extends Task<Void> {
    private final File taskDir;
    private final String taskId;
    /**
     * Fixed when the task is constructed, so every pair in one run is named with the same user.
     */
    private final String username = UserUtils.getUserName();
    private int total = 0;
    /**
     * Counts records with a missing capture or a copy error; succeeded() reads it after call()
     * ends.
     */
    private int failed = 0;
    /**
     * Can be null; it is called only when every record succeeds.
     */
    private final Consumer<Task<Void>> callbackWhenFinished;

    public BatchConfigOpeningTextBuildTask(String taskId, Consumer<Task<Void>> callbackWhenFinished) {
        this.taskDir = new File(BatchConfigConstants.getBatchConfigDir(), taskId);
        this.taskId = taskId;
        this.callbackWhenFinished = callbackWhenFinished;
    }

    @Override
    protected Void call() throws Exception {
        File logDir = new File(taskDir, "configs");
        // The old and new captures go into separate subfolders of configs under the same base
        // name.
        File prevDir = new File(logDir, "old");
        File nextDir = new File(logDir, "new");
        File dir = new File(taskDir, "tasks");
        BatchConfigOpeningTaskDao openingTaskDao = DIUtils.get(BatchConfigOpeningTaskDao.class);
        BatchConfigOpeningConfigFileDao configFileDao = DIUtils.get(BatchConfigOpeningConfigFileDao.class);
        BatchConfigOpeningTask task = openingTaskDao.getById(taskId);
        List<BatchConfigOpeningConfigFile> configFiles = configFileDao.listByTaskId(taskId);
        String customerName = task.getCustomerName();

        // Both folders are created up front, including configs itself, and existing contents are
        // left as they are.
        Files.createDirectories(prevDir.toPath());
        Files.createDirectories(nextDir.toPath());

        total = configFiles.size();
        int current = 0;
        updateTitle(BatchConfigNLSMessage.batch_config_log_generation);
        updateMessage(BatchConfigNLSMessage.batch_config_logs_generated);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");

        for (BatchConfigOpeningConfigFile configFile : configFiles) {
            // Polled before each record, so a cancel leaves the pairs already copied in both
            // folders.
            if (isCancelled()) {
                updateMessage(BatchConfigNLSMessage.batch_config_cancelling);
                return null;
            }
            Integer index = configFile.getIndex();

            // For example, index 4 reads tasks/4/collect-result-prev.txt and
            // tasks/4/collect-result-next.txt.
            File prevFile = new File(dir, String.format("%d/collect-result-prev.txt", index));
            File nextFile = new File(dir, String.format("%d/collect-result-next.txt", index));
            // The record fails if either side is missing, so a pair is never half-started for that
            // reason.
            if (!prevFile.exists() || !nextFile.exists()) {
                failed++;
            } else {
                try {
                    String dateTime = dateFormat.format(configFile.getCreateTime());
                    String name;
                    // A blank device IP selects the name format without an IP; otherwise the IP is
                    // placed before the device name.
                    if (StringUtils.isBlank(configFile.getDeviceIp())) {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_format, task.getTaskName(), customerName, configFile.getDeviceName(), dateTime, username, configFile.getIndex());
                    } else {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_customer_ip_format, task.getTaskName(), customerName, configFile.getDeviceIp(), configFile.getDeviceName(), dateTime, username, configFile.getIndex());
                    }

                    // Underscores replace characters that cannot appear in file names; the cleaned
                    // name is shared by both copies.
                    name = FileUtils.replaceIllegalChars(name, "_");
                    // The old copy is written first. If the new copy then throws, the old copy
                    // remains and the record is still counted as failed.
                    FileUtil.copy(prevFile, new File(prevDir, name + "_old.txt"), true); // 复制文件
                    FileUtil.copy(nextFile, new File(nextDir, name + "_new.txt"), true); // 复制文件
                    current++;
                } catch (Exception e) {
                    // Errors are contained per record, so one bad pair does not stop the batch.
                    failed++;
                }
            }
            // Only full pairs count toward current; with 6 records and 2 failures the bar stops at
            // 4/6.
            updateMessage(current);
            updateProgress(current, total);
        }

        return null;
    }

    /**
     * Formats "generated: current/total" and adds the failure count once any record has failed.
     */
    private void updateMessage(int current) {
        if (failed > 0) {
            updateMessage(BatchConfigNLSMessage.batch_config_logs_generated_colon + current + "/" + total + BatchConfigNLSMessage.batch_config_failure_count + failed);
        } else {
            updateMessage(BatchConfigNLSMessage.batch_config_logs_generated_colon + current + "/" + total);
        }
    }

    /**
     * Runs after a normal return from call(), not after a cancel. Failures produce the
     * failed/total message instead of the callback.
     */
    @Override
    protected void succeeded() {
        if (failed > 0) {
            updateMessage(BatchConfigNLSMessage.batch_config_log_generation_failed + failed + "/" + total);
        } else if (callbackWhenFinished != null) {
            callbackWhenFinished.accept(this);
        } else {
            updateMessage(BatchConfigNLSMessage.batch_config_log_creation_completed);
        }
    }

    @Override
    protected void cancelled() {
        updateMessage(BatchConfigNLSMessage.batch_config_cancelling);
    }

    /**
     * Shown when call() throws outside the per-record catch, for instance during the DAO lookups
     * or folder creation.
     */
    @Override
    protected void failed() {
        updateMessage(BatchConfigNLSMessage.batch_config_log_creation_failed);
    }
}
