/*
 * Wraps a finished TaskPackage; TaskDispatcher's subscriber reads it to log elapsed time, lower
 * its running count and forget the package.
 */
package com.prirarix.pctool.logcollect.event;

import com.prirarix.pctool.logcollect.domain.TaskPackage;

/**
 *  Event of end task package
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
