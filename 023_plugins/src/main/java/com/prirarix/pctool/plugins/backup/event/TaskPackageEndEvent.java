/*
 * Carries a finished package; TaskDispatcher's handler then lowers its running count and drops the
 * package from its map.
 */
package com.prirarix.pctool.plugins.backup.event;

import com.prirarix.pctool.plugins.backup.domain.TaskPackage;

public class TaskPackageEndEvent {

    private TaskPackage taskPackage;

    public TaskPackage getTaskPackage() {
        return taskPackage;
    }

    public void setTaskPackage(TaskPackage taskPackage) {
        this.taskPackage = taskPackage;
    }
}
