/*
 * Carries the id and start time of a task package that has just been started. The dispatcher
 * builds one for each package it adds and posts it on the shared event bus.
 */
package com.prirarix.pctool.toolkit.config.event;

import java.util.Date;

public class TaskPackageBeginEvent {
    private Date beginTime;
    /** 任务包id. */
    private String taskPackageId;

    /**
     * The time is passed in rather than read here, so it matches the begin time already stamped on
     * the package.
     */
    public TaskPackageBeginEvent(String taskPackageId, Date beginTime) {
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
        final StringBuilder sb = new StringBuilder("TaskPackageBeginEvent{");
        sb.append("beginTime=").append(beginTime);
        sb.append(", taskPackageId='").append(taskPackageId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
