package com.prirarix.pctool.plugins.backup.event;

/**
 * Progress of a whole package (0-100), posted each time one of its tasks ends.
 */
public class TaskPackageProgressEvent {

    private String taskPackageId;
    private int progress;

    public TaskPackageProgressEvent(String taskPackageId, int progress) {
        this.taskPackageId = taskPackageId;
        this.progress = progress;
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public int getProgress() {
        return progress;
    }
}
