/*
 * Event object carrying the AbstractTask whose collection finished; the task is given at
 * construction and can be replaced by the setter.
 */
package com.prirarix.pctool.inspect.event;

import com.prirarix.pctool.inspect.domain.AbstractTask;

public class CollectFinishedEvent {

    private AbstractTask task;

    public CollectFinishedEvent(AbstractTask task){
        this.task = task;
    }

    public AbstractTask getTask() {
        return task;
    }

    public void setTask(AbstractTask task) {
        this.task = task;
    }
}
