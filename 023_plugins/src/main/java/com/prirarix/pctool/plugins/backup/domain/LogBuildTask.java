/*
 * Builds per-task log or configuration files for a task package as a JavaFX background task.
 * call() returns at once if packageDir/logs already holds files; otherwise it creates that folder
 * and passes each entry under packageDir/tasks to LogBuildHandle.buildLog, counting only those
 * that yield an existing file. The count and total drive progress messages, and succeeded()
 * compares them to report partial failure. isBackup only switches the wording between logs and
 * configurations.
 */
package com.prirarix.pctool.plugins.backup.domain;

import com.prirarix.pctool.plugins.collect.handle.LogBuildHandle;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.concurrent.Task;

/**
 * 根据任务包中各任务目录生成日志文件的后台任务
 */

public class LogBuildTask extends Task<Void> {

    private final File packageDir;

    private final LogBuildHandle logBuildHandle;

    /**
     * Null behaves like true in the Boolean.FALSE.equals checks and selects the configuration
     * wording.
     */
    private Boolean isBackup = false;

    /**
     * Written in call() on the worker thread and read in succeeded() on the JavaFX thread;
     * volatile makes the write visible there.
     */
    private volatile int total = 0;

    private final AtomicInteger currentCount = new AtomicInteger(0);

    public LogBuildTask(File packageDir,LogBuildHandle  logBuildHandle ) {
        this.packageDir = packageDir;
        this.logBuildHandle=logBuildHandle;
    }

    public LogBuildTask(File packageDir,LogBuildHandle logBuildHandle ,Boolean  isBackup) {
        this.packageDir = packageDir;
        this.logBuildHandle=logBuildHandle;
        this.isBackup=isBackup;
    }

    @Override
    protected Void call() throws Exception {
        File logsFile = new File(packageDir, "logs");
        File[] files = logsFile.listFiles();

        // An existing non-empty logs folder counts as already built; the task then succeeds with
        // total 0 and reports completion.
        if (logsFile.exists() && files != null && files.length>0) {
            return null;
        }
        if (Boolean.FALSE.equals(isBackup)){
            updateTitle("日志生成");
            updateMessage("已生成日志数：" + 0 + "/" + 0);
        }else {
            updateMessage("已生成配置数：" + 0 + "/" + 0 );
        }
        Files.createDirectories(logsFile.toPath());

        File tasksDir = new File(packageDir, "tasks");
        File[] list = tasksDir.listFiles();
        if (list == null) {
            list = new File[0];
        }

        // Counts every entry under tasks, plain files included, so any entry without a resulting
        // log leaves the count below total.
        total = list.length;

        for (File taskDir : list) {
            // Cancellation is checked between entries, before each buildLog call.
            if (isCancelled()) {
                updateMessage("取消中...");
                break;
            }

            File log = logBuildHandle.buildLog(taskDir);
            // Example: with 5 task folders and 4 logs built, progress ends at 4/5 and succeeded()
            // shows the failure message.
            if(log!=null && log.exists()){
                int current = currentCount.incrementAndGet();
                if (Boolean.FALSE.equals(isBackup)){
                    updateMessage("已处理日志数：" + current + "/" + total);
                }else {
                    updateMessage("已处理配置数：" + current + "/" + total );
                }
                updateProgress(current, total);
            }
        }
        return null;
    }

    @Override
    protected void succeeded() {

        int current = currentCount.get();
        if (total>current){
            if (Boolean.FALSE.equals(isBackup)){
                updateMessage("存在日志生成失败！已生成日志数：" + current + "/" + total);
            }else {
                updateMessage("配置生成失败！已生产配置数：" + current + "/" + total );
            }
        }else {
            if (Boolean.FALSE.equals(isBackup)){
                updateMessage("日志创建完成");
            }else {
                updateMessage("配置生成完成");
            }
        }
    }

    @Override
    protected void cancelled() {
        updateMessage("取消中...");
    }

    @Override
    protected void failed() {
        updateMessage("日志创建失败");
    }

}
