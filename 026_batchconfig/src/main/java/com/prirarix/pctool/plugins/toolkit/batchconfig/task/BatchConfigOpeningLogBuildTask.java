/*
 * Collects the device output captured for each configuration file of a task into one "logs"
 * folder. It names every copy from the task, customer, device, creation time, user and index. When
 * the task has timestamps enabled, a timestamped variant of the log is copied next to it. call()
 * loads the task and its records, returns early if the log folder already contains files, and then
 * copies per record while counting successes and failures. The private updateMessage overload
 * turns those counts into progress text. succeeded() uses the final failure count to pick a
 * summary message or the finish callback.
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

public class BatchConfigOpeningLogBuildTask extends Task<Void> {
    private final File taskDir;
    private final String taskId;
    /**
     * Captured once when the task is built, so all names in one run share the same user.
     */
    private final String username = UserUtils.getUserName();
    /**
     * Written by call() and read by succeeded() after the run to report failed/total.
     */
    private int total = 0;
    private int failed = 0;
    /**
     * Optional; it runs only when no record failed.
     */
    private final Consumer<Task<Void>> callbackWhenFinished;

    public BatchConfigOpeningLogBuildTask(String taskId, Consumer<Task<Void>> callbackWhenFinished) {
        this.taskDir = new File(BatchConfigConstants.getBatchConfigDir(), taskId);
        this.taskId = taskId;
        this.callbackWhenFinished = callbackWhenFinished;
    }

    @Override
    protected Void call() throws Exception {
        File logDir = new File(taskDir, "logs");
        File dir = new File(taskDir, "tasks");
        BatchConfigOpeningTaskDao openingTaskDao = DIUtils.get(BatchConfigOpeningTaskDao.class);
        BatchConfigOpeningConfigFileDao configFileDao = DIUtils.get(BatchConfigOpeningConfigFileDao.class);
        BatchConfigOpeningTask task = openingTaskDao.getById(taskId);
        List<BatchConfigOpeningConfigFile> configFiles = configFileDao.listByTaskId(taskId);
        String customerName = task.getCustomerName();

        // listFiles() is null when the folder is missing. Only a folder that exists and holds
        // files skips the run, leaving total and failed at 0 so succeeded() fires the callback.
        File[] files = logDir.listFiles();
        if (logDir.exists() && files != null && files.length > 0) {
            return null;
        }

        // Creates the logs folder and any missing parents; it does nothing if the folder already
        // exists empty.
        Files.createDirectories(logDir.toPath());

        total = configFiles.size();
        failed = 0;
        int current = 0;
        updateTitle(BatchConfigNLSMessage.batch_config_log_generation);
        updateMessage(BatchConfigNLSMessage.batch_config_logs_generated);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");

        for (BatchConfigOpeningConfigFile configFile : configFiles) {
            // The cancel flag is polled once per record, so logs copied before the cancel remain
            // in place.
            if (isCancelled()) {
                updateMessage(BatchConfigNLSMessage.batch_config_cancelling);
                return null;
            }
            Integer index = configFile.getIndex();
            // A null flag on the task counts as disabled. The value is the same for every record
            // of the run.
            boolean enableTimestamp = Boolean.TRUE.equals(task.getEnableTimestamp());
            // The main log is tasks/<index>/collect.txt; for example, index 2 reads
            // tasks/2/collect.txt.
            File logFile = new File(dir, String.format("%d/collect.txt", index));
            // Without the main log the record fails, whether or not a timestamp file exists.
            if (!logFile.exists()) {
                failed++;
            } else {
                try {
                    String dateTime = dateFormat.format(configFile.getCreateTime());
                    String name;
                    // The formats differ only in the IP field. A blank IP (null, empty or
                    // whitespace) selects the format without it.
                    if (StringUtils.isBlank(configFile.getDeviceIp())) {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_format, task.getTaskName(), customerName, configFile.getDeviceName(), dateTime, username, configFile.getIndex());
                    } else {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_customer_ip_format, task.getTaskName(), customerName, configFile.getDeviceIp(), configFile.getDeviceName(), dateTime, username, configFile.getIndex());
                    }

                    // Replaces characters that file names cannot hold with underscores before the
                    // name is used for both copies.
                    name = FileUtils.replaceIllegalChars(name, "_");
                    // The copy overwrites an existing target, and ".txt" is appended to the
                    // formatted name.
                    FileUtil.copy(logFile, new File(logDir, name + ".txt"), true); // 复制文件
                    if (enableTimestamp) {
                        File timestampFile = new File(dir, String.format("%d/collect-timestamp.txt", index));
                        // A missing timestamp file is skipped silently and does not count as a
                        // failure.
                        if (timestampFile.exists()) {
                            FileUtil.copy(timestampFile, new File(logDir, name + BatchConfigNLSMessage.batch_config_timestamped_log), true);
                        }
                    }
                    current++;
                } catch (Exception e) {
                    // An exception from formatting or either copy fails this record only. A main
                    // log already copied stays in place.
                    failed++;
                }
            }
            // Reports successes only, so 4 records with 1 failure end at 3/4 plus a failure count
            // of 1.
            updateMessage(current);
            updateProgress(current, total);
        }

        return null;
    }

    /**
     * Progress text is "generated: current/total", with the failure count appended only when
     * failed is above zero.
     */
    private void updateMessage(int current) {
        if (failed > 0) {
            updateMessage(BatchConfigNLSMessage.batch_config_logs_generated_colon + current + "/" + total + BatchConfigNLSMessage.batch_config_failure_count + failed);
        } else {
            updateMessage(BatchConfigNLSMessage.batch_config_logs_generated_colon + current + "/" + total);
        }
    }

    /**
     * Runs when call() returns normally but not after a cancel; any failure blocks the callback
     * and shows failed/total.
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
     * Covers exceptions thrown out of call(), such as a task id with no stored task or a folder
     * that cannot be created.
     */
    @Override
    protected void failed() {
        updateMessage(BatchConfigNLSMessage.batch_config_log_creation_failed);
    }
}
