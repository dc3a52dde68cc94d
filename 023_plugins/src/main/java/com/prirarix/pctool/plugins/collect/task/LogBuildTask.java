/*
 * Background JavaFX task that writes one log file per task result of a package into the package's
 * logs directory, reporting progress as it goes. call() runs on a worker thread and skips all work
 * when logs already holds files. succeeded() then compares the generated count with the task count
 * and either reports failure or hands off to the finish callback.
 */
package com.prirarix.pctool.plugins.collect.task;

import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.service.LogService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.concurrent.Task;

/**
 * 日志打包的后台任务
 *
 */
public class LogBuildTask extends Task<Void> {

    private final File packageDir;

    private final String packageId;
    private final LogService logService;


    /**
     * Set in call() and read in succeeded(), which JavaFX runs on its application thread, hence
     * volatile.
     */
    private volatile int total = 0;

    private final AtomicInteger currentCount = new AtomicInteger(0);

    private final Consumer<Task<Void>> callbackWhenFinished;

    public LogBuildTask(File packageDir, String packageId, LogService logService, Consumer<Task<Void>> callbackWhenFinished) {
        this.packageDir = packageDir;
        this.logService = logService;
        this.packageId = packageId;
        this.callbackWhenFinished = callbackWhenFinished;
    }

    @Override
    protected Void call() throws Exception {
        File logsFile = new File(packageDir, "logs");
        File[] files = logsFile.listFiles();
        // An existing non-empty logs directory counts as already built: returning here leaves
        // total and the count at 0, so succeeded() goes on to the callback.
        if (logsFile.exists() && files != null && files.length > 0) {
            return null;
        }
        this.updateTitle("日志生成");
        this.updateMessage("已生成日志数：0/0");
        Files.createDirectories(logsFile.toPath());
        TaskResultDao taskResultDao = DIUtils.get(TaskResultDao.class);
        CustomerDao customerDao = DIUtils.get(CustomerDao.class);
        Customer customer = null;
        List<TaskResult> taskResults = taskResultDao.listTask(packageId);
        total = taskResults.size();
        int failed = 0;
        for (TaskResult taskResult : taskResults) {
            if (this.isCancelled()) {
                this.updateMessage("取消中...");
                break;
            }
            // The customer is fetched once, from the first result's customer id, and reused for
            // every later result.
            if (customer == null) {
                customer = customerDao.getById(taskResult.getCustomerId());
            }
            Path toPath = logService.createLogSingleTaskPath(customer, taskResult, false, "logs", "log-collect", "task-package");
            String absolutePath = toPath.toFile().getAbsolutePath();
            // The created file is renamed from .logx to .log, e.g. a/task.logx becomes a/task.log;
            // the existence check below counts it as failed if it is not there after the move.
            absolutePath = absolutePath.replace(".logx", ".log");
            Files.move(toPath, Paths.get(absolutePath));
            if (!new File(absolutePath).exists()) {
                failed += 1;
            } else {
                currentCount.getAndIncrement();
            }

            int current = currentCount.get();
            if (failed > 0) {
                this.updateMessage("已生成日志数：" + current + "/" + total + "，失败数：" + failed);
            } else {
                this.updateMessage("已生成日志数：" + current + "/" + total);
            }
            updateProgress(current, total);
        }
        return null;
    }

    @Override
    protected void succeeded() {
        // Holds the generated count: any shortfall against total, e.g. 3 of 5, shows the failure
        // message instead of calling the callback.
        int failed = currentCount.get();
        if (total > failed) {
            this.updateMessage("日志生成失败！已生成日志数：" + failed + "/" + total);
        } else {
            if (callbackWhenFinished != null) {
                callbackWhenFinished.accept(this);
            } else {
                this.updateMessage("日志创建完成");
            }
        }
    }

    @Override
    protected void cancelled() {
        this.updateMessage("取消中...");
    }

    @Override
    protected void failed() {
        this.updateMessage("日志创建失败");
    }
}
