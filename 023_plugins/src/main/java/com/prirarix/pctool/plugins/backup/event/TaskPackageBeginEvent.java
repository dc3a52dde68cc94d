/*
 * Carries a package whose tasks are starting; TaskDispatcher posts one each time it launches a
 * package, every rerun of a schedule included.
 */
package com.prirarix.pctool.plugins.backup.event;

import com.prirarix.pctool.plugins.backup.domain.TaskPackage;

public class TaskPackageBeginEvent {

    private TaskPackage taskPackage;

    public TaskPackageBeginEvent(TaskPackage taskPackage) {
        this.taskPackage = taskPackage;
    }

    public TaskPackage getTaskPackage() {
        return taskPackage;
    }

    public void setTaskPackage(TaskPackage taskPackage) {
        this.taskPackage = taskPackage;
    }
}
