/*
 * Carries the id and start time of a task package that has begun running;
 * TaskDispatcher.addTaskPackage builds one from the package's freshly stamped begin time and posts
 * it on the shared event bus.
 */
package com.prirarix.pctool.logcollect.event;

import java.util.Date;

public class TaskPackageBeginEvent {

    //任务开始时间
    private Date beginTime;
    //任务包id
    private String taskPackageId;

    public TaskPackageBeginEvent(String taskPackageId , Date beginTime) {
        this.taskPackageId = taskPackageId;
        this.beginTime = beginTime;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    @Override
    public String toString() {
        // Output looks like TaskPackageBeginEvent{beginTime=<Date.toString()>,
        // taskPackageId='p1'}; the id is quoted, the time is not.
        final StringBuilder sb = new StringBuilder("TaskPackageBeginEvent{");
        sb.append("beginTime=").append(beginTime);
        sb.append(", taskPackageId='").append(taskPackageId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
