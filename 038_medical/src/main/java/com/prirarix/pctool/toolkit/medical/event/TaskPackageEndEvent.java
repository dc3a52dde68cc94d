/*
 * Event payload that holds the finished TaskPackage itself. TaskPackage posts it when its progress
 * reaches 100, and TaskDispatcher consumes it.
 */
package com.prirarix.pctool.toolkit.medical.event;

import com.prirarix.pctool.toolkit.medical.domain.TaskPackage;

/**
 * 任务包执行结束事件
 */
public class TaskPackageEndEvent {

    private TaskPackage taskPackage;

    public TaskPackage getTaskPackage() {
        return taskPackage;
    }

    public void setTaskPackage(TaskPackage taskPackage) {
        this.taskPackage = taskPackage;
    }
}
