/*
 * Wraps a finished task package for the event bus; the dispatcher's handler then lowers its
 * running count and forgets the package.
 */
package com.prirarix.pctool.toolkit.config.event;

import com.prirarix.pctool.toolkit.config.domain.TaskPackage;

public class TaskPackageEndEvent {
    private TaskPackage taskPackage;

    public TaskPackage getTaskPackage() {
        return taskPackage;
    }

    public void setTaskPackage(TaskPackage taskPackage) {
        this.taskPackage = taskPackage;
    }

}
