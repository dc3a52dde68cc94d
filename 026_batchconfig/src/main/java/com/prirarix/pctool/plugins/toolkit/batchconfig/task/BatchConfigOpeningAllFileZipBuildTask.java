/*
 * Packs files from several batch-config opening tasks into one zip at outputFile, writing either
 * each task's logs folder or its configs old and new folders. The flag field chooses which for the
 * whole run. call() resolves the task records by id, asks the service to export each task's files,
 * then streams every regular file into entries prefixed by the sanitized task name. Counting is
 * done in call(): total is the number of ids requested, successes are local and failures are a
 * field. succeeded() then either reports failures or hands the task to the callback.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.task;

import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigOpeningTaskDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigOpeningTaskService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchConfigOpeningAllFileZipBuildTask extends Task<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigOpeningAllFileZipBuildTask.class);

    private final List<String> taskIds;
    private final File outputFile;
    /**
     * true writes each task's logs folder; false writes its configs/old and configs/new folders.
     */
    private final boolean flag;
    /**
     * Equals the number of ids passed in, including ids that later turn out to have no record.
     */
    private int total = 0;
    /**
     * Counts tasks whose export or packaging threw. Ids without a record are not included.
     */
    private int failed = 0;
    private final Consumer<Task<Void>> callbackWhenFinished;

    public BatchConfigOpeningAllFileZipBuildTask(File outputFile, List<String> taskIds, Consumer<Task<Void>> callbackWhenFinished, boolean flag) {
        this.outputFile = outputFile;
        this.taskIds = taskIds;
        this.flag = flag;
        this.callbackWhenFinished = callbackWhenFinished;
    }

    @Override
    protected Void call() throws Exception {
        BatchConfigOpeningTaskService openingTaskService = DIUtils.get(BatchConfigOpeningTaskService.class);
        BatchConfigOpeningTaskDao openingTaskDao = DIUtils.get(BatchConfigOpeningTaskDao.class);

        // The ids list must be non-null; duplicates count twice toward total.
        total = taskIds.size();
        int current = 0;

        updateTitle(BatchConfigNLSMessage.batch_config_log_generation);
        updateMessage(BatchConfigNLSMessage.batch_config_logs_generated);

        List<BatchConfigOpeningTask> tasks = openingTaskDao.listByIds(taskIds);
        // toMap throws IllegalStateException if two returned records share an id, which would end
        // call() through failed().
        Map<String, BatchConfigOpeningTask> taskBundleMap = tasks.stream().collect(Collectors.toMap(BatchConfigOpeningTask::getId, Function.identity()));

        // Entry names are encoded in the charset returned by CrtUtils.getOSEncoding(). The
        // try-with-resources closes the stream on every exit, including cancellation.
        try (final ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(outputFile.toPath()), CrtUtils.getOSEncoding())) {
            for (String bundleId : taskIds) {
                // Cancellation is checked between tasks, so a task whose files are being written
                // still finishes its entries.
                if (isCancelled()) {
                    updateMessage(BatchConfigNLSMessage.batch_config_cancelling);
                    return null;
                }

                BatchConfigOpeningTask taskBundle = taskBundleMap.get(bundleId);

                // An id with no record is skipped without updating current, failed, message or
                // progress. For example, 5 ids with 1 unknown end at 4/5 even with no failures.
                if (taskBundle == null) {
                    continue;
                }

                try {
                    // Runs before the folders are read. If it throws, the task is counted failed
                    // and none of its files are added.
                    openingTaskService.exportAllFiles(bundleId);

                    // The zip folder name comes from the task name, with characters illegal in
                    // file names replaced by underscores.
                    String taskName = FileUtils.replaceIllegalChars(taskBundle.getTaskName(), "_");
                    File workspace = new File(BatchConfigConstants.getBatchConfigDir(), bundleId);
                    File configDir = new File(workspace, "configs");
                    File logDir = new File(workspace, "logs");
                    File prevDir = new File(configDir, "old");
                    File nextDir = new File(configDir, "new");

                    if (flag) {
                        exportLogs(logDir, taskName, zipOutputStream);
                    } else {
                        exportConfigs(prevDir, taskName, zipOutputStream, nextDir);
                    }
                    current++;
                } catch (Exception e) {
                    failed++;
                    LOGGER.error(BatchConfigNLSMessage.batch_config_task_packaging_failed, bundleId, e);
                }
                if (failed > 0) {
                    updateMessage(
                            BatchConfigNLSMessage.batch_config_logs_generated_colon
                                    + current + "/" + total
                                    + BatchConfigNLSMessage.batch_config_failure_count + failed);
                } else {
                    updateMessage(
                            BatchConfigNLSMessage.batch_config_logs_generated_colon
                                    + current + "/" + total
                    );
                }
                // Progress uses successes only, so it reaches 1.0 only when every id succeeded.
                updateProgress(current, total);
            }

            // Writes the zip's central directory before the stream is closed.
            zipOutputStream.finish();
        }

        return null;
    }

    private static void exportConfigs(File prevDir, String taskName, ZipOutputStream zipOutputStream, File nextDir) throws IOException {
        // listFiles returns null for a missing or unreadable folder; that case is treated as
        // empty, so a task without configs adds nothing.
        File[] files = ObjectUtil.defaultIfNull(prevDir.listFiles(), new File[0]);

        for (File file : files) {
            // Subfolders are skipped; only regular files at the top level are packed.
            if (file.isFile()) {
                final ZipEntry entry = new ZipEntry(taskName + "/configs/old/" + file.getName());

                zipOutputStream.putNextEntry(entry);
                // Copies the file bytes into the current entry without closing the zip stream, so
                // the next entry can follow.
                org.apache.commons.io.FileUtils.copyFile(file, zipOutputStream);
                zipOutputStream.closeEntry();
            }
        }

        files = ObjectUtil.defaultIfNull(nextDir.listFiles(), new File[0]);
        for (File file : files) {
            if (file.isFile()) {
                final ZipEntry entry = new ZipEntry(taskName + "/configs/new/" + file.getName());

                zipOutputStream.putNextEntry(entry);
                org.apache.commons.io.FileUtils.copyFile(file, zipOutputStream);
                zipOutputStream.closeEntry();
            }
        }
    }

    private static void exportLogs(File logDir, String taskName, ZipOutputStream zipOutputStream) throws IOException {
        // As with configs, a missing logs folder yields no entries, and the task still counts as a
        // success.
        File[] files = ObjectUtil.defaultIfNull(logDir.listFiles(), new File[0]);
        for (File file : files) {
            if (file.isFile()) {
                final ZipEntry entry = new ZipEntry(taskName + "/logs/" + file.getName());

                zipOutputStream.putNextEntry(entry);
                org.apache.commons.io.FileUtils.copyFile(file, zipOutputStream);
                zipOutputStream.closeEntry();
            }
        }
    }

    @Override
    protected void succeeded() {
        // Runs on the JavaFX application thread. Skipped ids do not count as failures, so the
        // callback can run even when some ids were never packed.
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
        updateMessage(BatchConfigNLSMessage.batch_config_log_creation_failed);
    }
}
