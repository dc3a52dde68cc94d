/*
 * Event naming the package id, task id and task for a task that is starting; built with the
 * implicit no-argument constructor and filled through setters, with no check that the ids match
 * the task.
 */
package com.prirarix.pctool.plugins.backup.event;

import com.prirarix.pctool.plugins.backup.domain.BackupConfigTask;

public class TaskBeginEvent {
    /**
     * 任务包id
     */
    private String packageId;
    /**
     * 任务id
     */
    private String taskId;
    /**
     * 任务
     */
    private BackupConfigTask task;

    public String getPackageId() {
        return packageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public BackupConfigTask getTask() {
        return task;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTask(BackupConfigTask task) {
        this.task = task;
    }
}
