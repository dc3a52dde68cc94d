/*
 * Reports a progress value for one task, identified by its package id and its own id.
 */
package com.prirarix.pctool.plugins.backup.event;

public class TaskProgressEvent {

    private String taskPackageId;
    private String taskId;
    /**
     * Stored as given with no range check, so the scale is whatever the sender uses.
     */
    private int progress;

    public TaskProgressEvent(String taskPackageId, String taskId, int progress) {
        this.taskPackageId = taskPackageId;
        this.taskId = taskId;
        this.progress = progress;
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getProgress() {
        return progress;
    }

    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
