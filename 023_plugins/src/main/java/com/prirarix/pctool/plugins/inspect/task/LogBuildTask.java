/*
 * Generates one log file per task result of a task package, using a pool of worker threads, and
 * reports progress through JavaFX Task messages. call() does nothing when the package's logs
 * folder already has entries. Otherwise it creates the folder, loads the package's task results,
 * submits one LogService job for each, and blocks until the pool drains. Workers share success,
 * failure and start-order counters. succeeded() and failed() both hand the task to the callback;
 * cancelled() does not.
 */
package com.prirarix.pctool.plugins.inspect.task;

import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.util.DeviceUtils;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.service.LogService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.concurrent.Task;

public class LogBuildTask extends Task<Void> {

    private final File packageDir;

    private final String packageId;

    private final LogService logService;

    /**
     * Written once in call() and read by worker threads and by succeeded().
     */
    private volatile int total = 0;

    /**
     * Counts successful builds only; succeeded() compares it with total.
     */
    private final AtomicInteger currentCount = new AtomicInteger(0);
    private final Consumer<Task<Void>> callbackWhenFinished;

    public LogBuildTask(String packageId, LogService logService, Consumer<Task<Void>> callbackWhenFinished) {
        this.packageDir = new File(InspectPathUtilsExt.getTaskPackagesDir(), packageId);
        this.logService = logService;
        this.packageId = packageId;
        this.callbackWhenFinished = callbackWhenFinished;
    }

    @Override
    protected Void call() throws Exception {
        // 文件夹是否有文件
        File logsDir = new File(packageDir, "logs");
        File[] files = logsDir.listFiles();
        // listFiles returns null when the folder is absent, so a missing or empty folder leads to
        // a build. When this returns early, total and currentCount stay 0, so succeeded() shows
        // the completion message.
        if (logsDir.exists() && files != null && files.length > 0) {
            return null;
        }
        updateTitle(InspectNLSMessage.inspect_log_generation);
        updateMessage(InspectNLSMessage.inspect_logs_generated_count_zero);
        Files.createDirectories(logsDir.toPath());
        TaskResultDao taskResultDao = DIUtils.get(TaskResultDao.class);
        CustomerDao customerDao = DIUtils.get(CustomerDao.class);
        Customer customer = null;
        List<TaskResult> taskResults = taskResultDao.listTask(packageId);
        total = taskResults.size();
        // More than 50 results use min(cores, 4) threads: 60 results on 2 cores gives 2, and on 8
        // cores gives 4. For 50 or fewer a single thread is used.
        int poolSize = total > 50 ?
                Math.min(Runtime.getRuntime().availableProcessors(), 4) : 1;
        AtomicInteger failed = new AtomicInteger(0);
        ThreadPoolExecutor executor = ThreadUtils.createFixedSizeThreadPool(poolSize, "build-log-");
        try {
            AtomicInteger indexCounter = new AtomicInteger();
            for (TaskResult taskResult : taskResults) {
                // Only the first result's customer id is looked up, and every later result reuses
                // that customer. The lookup is retried on the next result only while it keeps
                // returning null.
                if (customer == null) {
                    customer = customerDao.getById(taskResult.getCustomerId());
                }
                Customer finalCustomer = customer;
                executor.execute(() -> {
                    // Cancellation is checked only when a job starts; a job already running
                    // completes. Skipped jobs are counted as neither success nor failure.
                    if (isCancelled()) {
                        updateMessage(InspectNLSMessage.inspect_cancelling);
                        return;
                    }
                    // The index follows the order in which jobs start, not list position, and
                    // feeds only the time estimate.
                    int index = indexCounter.getAndIncrement();
                    if (!logService.createLogSingleTaskBool(finalCustomer, taskResult,
                            true, "logs", "task-package")) {
                        failed.incrementAndGet();
                    } else  {
                        currentCount.getAndIncrement();
                    }
                    // 时间预估
                    String estimatedTime = DeviceUtils.getEstimatedTime(total, index,
                            16, 2000.0);
                    int failedCount = failed.get();
                    int current = currentCount.get();
                    if (failedCount > 0) {
                        updateMessage(InspectNLSMessage.inspect_logs_generated_count
                                + current + "/" + total
                                + InspectNLSMessage.inspect_failure_count + failedCount + "/"
                                + InspectNLSMessage.inspect_minutes_remaining_exclamation + estimatedTime);
                    } else {
                        updateMessage(InspectNLSMessage.inspect_logs_generated_count
                                + current + "/" + total
                                + InspectNLSMessage.inspect_minutes_remaining_exclamation + estimatedTime);
                    }
                    // Progress counts successes only, so failed builds do not move the bar.
                    updateProgress(current, total);
                });
            }
        } finally {
            // shutdown followed by an effectively unbounded awaitTermination keeps call() from
            // returning until every submitted job has finished. An interrupt while waiting throws
            // out of call(), which leads to failed().
            executor.shutdown();
            // 等待所有任务完成
            executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        }
        return null;
    }

    @Override
    protected void succeeded() {
        // Despite its name, failed holds the success count. Any shortfall, from failures or
        // skipped jobs, shows the failure message with successes over total; for example, 45 of 50
        // shows 45/50.
        int failed = currentCount.get();
        if (total > failed) {
            updateMessage(InspectNLSMessage.inspect_log_generation_failed + failed + "/" + total);
        } else {
            updateMessage(InspectNLSMessage.inspect_log_creation_completed);
        }
        if (callbackWhenFinished != null) {
            callbackWhenFinished.accept(this);
        }
    }

    @Override
    protected void cancelled() {
        // Unlike succeeded() and failed(), this does not call the callback.
        updateMessage(InspectNLSMessage.inspect_cancelling);
    }

    @Override
    protected void failed() {
        updateMessage(InspectNLSMessage.inspect_log_creation_failed);
        if (callbackWhenFinished != null) {
            callbackWhenFinished.accept(this);
        }
    }
}
