package com.prirarix.pctool.toolkit.config.event;

import com.prirarix.pctool.inspect.domain.TaskState;

import java.util.Date;

/**
 * 批量配置任务结束事件（ConfigCollectTask.run 结束时发布，TaskPackage 据此计数，界面据此刷新）
 */
public class TaskEndEvent {
    // 任务包id
    private final String taskPackageId;
    // 任务id
    private final String taskId;
    private final Date beginTime;
    private final Date endTime;
    // 任务结束状态
    private final TaskState taskEndState;
    // 中止原因
    private final String abortReason;

    public TaskEndEvent(String taskPackageId, String taskId, Date beginTime, Date endTime, TaskState taskEndState,
            String abortReason) {
        this.taskPackageId = taskPackageId;
        this.taskId = taskId;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.taskEndState = taskEndState;
        this.abortReason = abortReason;
    }

    public String getTaskPackageId() {
        return taskPackageId;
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
}
