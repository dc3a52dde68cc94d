/*
 * Carries a package id and its start time. TaskDispatcher.addTaskPackage posts one on the shared
 * event bus right after stamping the begin time.
 */
package com.prirarix.pctool.toolkit.medical.event;

import java.util.Date;

public class TaskPackageBeginEvent {
    
    private Date beginTime;
    
    private String taskPackageId;
    
    public TaskPackageBeginEvent(String taskPackageId,Date beginTime){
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

    /**
     * Prints both fields for logging, with the id in single quotes.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TaskPackageBeginEvent{");
        sb.append("beginTime=").append(beginTime);
        sb.append(", taskPackageId='").append(taskPackageId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
