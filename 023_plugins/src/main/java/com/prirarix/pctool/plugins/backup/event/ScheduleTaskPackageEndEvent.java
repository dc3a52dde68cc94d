/*
 * Carries the scheduled package whose repeating runs are over; TaskDispatcher posts it once the
 * schedule's end time is reached.
 */
package com.prirarix.pctool.plugins.backup.event;

import com.prirarix.pctool.plugins.backup.domain.TaskPackage;

/**
 * 定时任务结束
 */
public class ScheduleTaskPackageEndEvent {
    private TaskPackage taskPackage;

    public TaskPackage getTaskPackage() {
        return taskPackage;
    }

    public void setTaskPackage(TaskPackage taskPackage) {
        this.taskPackage = taskPackage;
    }
}
