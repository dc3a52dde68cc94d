/*
 * Records how a backup task ended: package and task ids, start and end times, final state, abort
 * message and the task. The whole seconds between the two times are worked out once, in the
 * constructor.
 */
package com.prirarix.pctool.plugins.backup.event;

import com.prirarix.pctool.plugins.backup.domain.BackupConfigTask;
import com.prirarix.pctool.plugins.backup.enums.TaskState;

import java.util.Date;

public class TaskEndEvent {
    /**
     * 任务包id
     */
    private String packageId;
    /**
     * 任务id
     */
    private String taskId;
    /**
     * 任务开始时间
     */
    private Date beginTime;
    /**
     * 任务结束时间
     */
    private Date endTime;
    /**
     * 任务结束状态
     */
    private TaskState taskEndState;
    /**
     * 任务异常中止消息
     */
    private String abortReason;

    /**
     * The task this event reports on, stored as passed in.
     */
    private BackupConfigTask task;
    /**
     * 耗时(s)
     */
    private long elapsedSeconds;
    public TaskEndEvent(String packageId, String taskId, Date beginTime,
                        Date endTime, TaskState taskEndState, String abortReason, BackupConfigTask task) {
        this.packageId = packageId;
        this.taskId = taskId;
        this.beginTime = beginTime;
        this.endTime = endTime;
        // Both times must be non-null or getTime throws; the millisecond gap is divided by 1000.0
        // and cast, which truncates toward zero, so 2999 ms gives 2 and an end 500 ms before the
        // begin gives 0.
        this.elapsedSeconds = (long) (((endTime.getTime() - beginTime.getTime()) / 1000.0));
        this.taskEndState = taskEndState;
        this.abortReason = abortReason;
        this.task = task;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public TaskState getTaskEndState() {
        return taskEndState;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public BackupConfigTask getTask() {
        return task;
    }

    public long getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Changing either time here leaves elapsedSeconds as the constructor computed it; update that
     * value separately with setElapsedSeconds.
     */
    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setTaskEndState(TaskState taskEndState) {
        this.taskEndState = taskEndState;
    }

    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }

    public void setTask(BackupConfigTask task) {
        this.task = task;
    }

    public void setElapsedSeconds(long elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }
}
