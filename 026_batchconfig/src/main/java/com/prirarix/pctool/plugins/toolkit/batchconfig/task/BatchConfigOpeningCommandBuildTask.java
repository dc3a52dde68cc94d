/*
 * Gathers the command text generated for each configuration file of a task and copies it into one
 * "commands" folder. Each copy gets a readable name built from the task, customer, device,
 * creation time, current user and index. call() runs as a background task: it loads the task and
 * its config-file records, skips the whole job if the output folder already holds files, then
 * copies one file per record while counting successes and failures. Progress text and the bar are
 * refreshed after each record. succeeded() then reads the failure count to choose between a
 * summary message and the finish callback.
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

public class BatchConfigOpeningCommandBuildTask extends Task<Void> {
    private final File taskDir;
    private final String taskId;
    /**
     * Read once at construction, so every file name written in one run carries the same user name.
     */
    private final String username = UserUtils.getUserName();
    /**
     * total and failed are filled in by call() and read afterwards by succeeded() to build the end
     * message.
     */
    private int total = 0;
    private int failed = 0;
    /**
     * May be null; it is invoked only when a run ends with no failures, and it receives this task.
     */
    private final Consumer<Task<Void>> callbackWhenFinished;

    public BatchConfigOpeningCommandBuildTask(String taskId, Consumer<Task<Void>> callbackWhenFinished) {
        // Every input and output path of this task sits under this folder, which is named after
        // the task id.
        this.taskDir = new File(BatchConfigConstants.getBatchConfigDir(), taskId);
        this.taskId = taskId;
        this.callbackWhenFinished = callbackWhenFinished;
    }

    @Override
    protected Void call() throws Exception {
        File logDir = new File(taskDir, "commands");
        File dir = new File(taskDir, "tasks");
        BatchConfigOpeningTaskDao openingTaskDao = DIUtils.get(BatchConfigOpeningTaskDao.class);
        BatchConfigOpeningConfigFileDao configFileDao = DIUtils.get(BatchConfigOpeningConfigFileDao.class);
        BatchConfigOpeningTask task = openingTaskDao.getById(taskId);
        List<BatchConfigOpeningConfigFile> configFiles = configFileDao.listByTaskId(taskId);
        String customerName = task.getCustomerName();

        // A non-empty output folder means the commands were already produced. The method then
        // returns at once with total and failed still 0, so succeeded() goes straight to the
        // callback. listFiles() returns null for a missing folder, hence the null check.
        File[] files = logDir.listFiles();
        if (logDir.exists() && files != null && files.length > 0) {
            return null;
        }

        Files.createDirectories(logDir.toPath());

        // Progress is measured against the number of records, one source file per record.
        total = configFiles.size();
        failed = 0;
        int current = 0;
        updateTitle(BatchConfigNLSMessage.batch_config_log_generation);
        updateMessage(BatchConfigNLSMessage.batch_config_logs_generated);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");

        for (BatchConfigOpeningConfigFile configFile : configFiles) {
            // Checked before each record, so a cancel takes effect between copies and files
            // already copied are kept.
            if (isCancelled()) {
                updateMessage(BatchConfigNLSMessage.batch_config_cancelling);
                return null;
            }
            Integer index = configFile.getIndex();
            // The source is tasks/<index>/command.txt; for example, index 3 reads
            // tasks/3/command.txt.
            File commandFile = new File(dir, String.format("%d/command.txt", index));
            // A missing source counts as a failure but does not stop the loop.
            if (!commandFile.exists()) {
                failed++;
            } else {
                try {
                    // A null creation time makes format throw, and the catch below counts the
                    // record as failed.
                    String dateTime = dateFormat.format(configFile.getCreateTime());
                    String name;
                    // Without a device IP the name uses the format that has no IP field; otherwise
                    // the IP is inserted before the device name.
                    if (StringUtils.isBlank(configFile.getDeviceIp())) {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_format_txt, task.getTaskName(), customerName, configFile.getDeviceName(), dateTime, username, configFile.getIndex());
                    } else {
                        name = String.format(BatchConfigNLSMessage.batch_config_task_name_ip_format_txt, task.getTaskName(), customerName, configFile.getDeviceIp(), configFile.getDeviceName(), dateTime, username, configFile.getIndex());
                    }
                    // Device and user names flow into the name, so characters not allowed in file
                    // names become underscores.
                    name = FileUtils.replaceIllegalChars(name, "_");
                    // Overwrites any existing file of the same name; no extension is appended to
                    // the formatted name here.
                    FileUtil.copy(commandFile, new File(logDir, name ), true); // 复制文件
                    current++;
                } catch (Exception e) {
                    failed++;
                }
            }

            // current counts successes only, so 5 records with 1 missing source end at 4/5 with a
            // failure count of 1.
            updateMessage(current);
            updateProgress(current, total);
        }

        return null;
    }

    /**
     * Builds "generated: current/total" and appends the failure count only once at least one
     * record has failed.
     */
    private void updateMessage(int current) {
        if (failed > 0) {
            updateMessage(BatchConfigNLSMessage.batch_config_logs_generated_colon + current + "/" + total + BatchConfigNLSMessage.batch_config_failure_count + failed);
        } else {
            updateMessage(BatchConfigNLSMessage.batch_config_logs_generated_colon + current + "/" + total);
        }
    }

    /**
     * Called after call() returns normally, not after a cancel. Any failure shows failed/total and
     * suppresses the callback.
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

    @Override
    protected void failed() {
        // Reached when call() throws, for example from the DAO lookups or from creating the output
        // folder.
        updateMessage(BatchConfigNLSMessage.batch_config_log_creation_failed);
    }
}
