/*
 * Groups configuration tasks under one generated id and tracks their completion through the event
 * bus. addTask stamps each task with the package id and counts it. The constructor registers an
 * inner handler that receives every TaskEndEvent and keeps those that carry this package's id. It
 * updates the finished and aborted counts and, once progress reaches 100, sets endTime and posts a
 * TaskPackageEndEvent. getProgress gives a separate live figure averaged from the tasks' own
 * progress.
 */
package com.prirarix.pctool.toolkit.config.domain;

import com.google.common.eventbus.Subscribe;
import com.google.gson.annotations.Expose;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.common.util.id.IdGenerator;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.toolkit.config.event.TaskEndEvent;
import com.prirarix.pctool.toolkit.config.event.TaskPackageEndEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务包
 * 
 */
public class TaskPackage implements Serializable, Comparable<TaskPackage> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskPackage.class);

    /**
     * 任务包ID
     */
    @Expose
    protected String taskPackageId;

    /**
     * 任务包名称
     */
    @Expose
    protected String taskPackageName;

    /**
     * 任务项,表示任务包中的一个具体任务
     */
    @Expose
    protected List<ConfigCollectTask> taskItems = new ArrayList<ConfigCollectTask>();

    /**
     * 任务包开始时间
     */
    @Expose
    protected Date beginTime;

    /**
     * 任务包结束时间
     */
    @Expose
    protected Date endTime;

    /**
     * Set by the handler and by setProgress and serialized, but getProgress recomputes from the
     * tasks instead of returning this field.
     */
    @Expose
    protected int progress = 0;

    /**
     * The handler divides by this count, so it has to match the number of tasks that will report.
     */
    @Expose
    protected int taskCount = 0;

    @Expose
    protected int taskFinishedCount = 0;

    @Expose
    protected int abortedTaskCount = 0;

    @Expose
    protected String operator;

    @Expose
    protected TaskPackageType taskPackageType;

    @Expose
    protected TaskPackageState state;

    /**
     * Kept so that unRegisterPackageEvent removes the same instance that was registered.
     */
    private DeviceConfigTaskEndEventHandler handler = null;

    /**
     * 构造器
     * 
     * @param taskPackageName
     */
    public TaskPackage(String taskPackageName) {
        // compareTo relies on this id being non-null.
        taskPackageId = IdGenerator.getId1();
        this.taskPackageName = taskPackageName;

        state = TaskPackageState.PROGRESS;
        taskPackageType = TaskPackageType.DEVICE_CONFIG;
        
        // 设置完成事件处理器
        this.handler = new DeviceConfigTaskEndEventHandler();
        // A key holds one handler, so each package registers under a key of its own; each handler
        // still receives the events of all packages. unRegisterPackageEvent must be called when the
        // package is no longer needed, or the handler stays registered.
        EventBusUtils.register("com.prirarix.pctool.toolkit.config.taskPackageEvent.handler." + taskPackageId, handler);
    }

    /**
     * 清除注册
     */
    public void unRegisterPackageEvent() {
        EventBusUtils.unregister("com.prirarix.pctool.toolkit.config.taskPackageEvent.handler." + taskPackageId, handler);
    }
    
    /**
     * 添加任务项
     * 
     * @param task
     */
    public void addTask(ConfigCollectTask task) {
        // Without this id the task's createTaskDir throws when the task runs.
        task.setTaskPackageId(taskPackageId);
        taskItems.add(task);
        // taskCount is refreshed only here; setTaskItems leaves it unchanged.
        this.taskCount = taskItems.size();
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public List<ConfigCollectTask> getTaskItems() {
        return taskItems;
    }

    public void setTaskItems(List<ConfigCollectTask> taskItems) {
        this.taskItems = taskItems;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getTaskFinishedCount() {
        return taskFinishedCount;
    }

    public void setTaskFinishedCount(int taskFinishedCount) {
        this.taskFinishedCount = taskFinishedCount;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getAbortedTaskCount() {
        return abortedTaskCount;
    }

    public void setAbortedTaskCount(int abortedTaskCount) {
        this.abortedTaskCount = abortedTaskCount;
    }

    public String getTaskPackageName() {
        return taskPackageName;
    }

    public void setTaskPackageName(String taskPackageName) {
        this.taskPackageName = taskPackageName;
    }

    public TaskPackageState getState() {
        return state;
    }

    public void setState(TaskPackageState state) {
        this.state = state;
    }

    @Override
    public int compareTo(TaskPackage o) {
        // Orders packages by their id strings; a null id on either side throws.
        return this.taskPackageId.compareTo(o.getTaskPackageId());
    }

    public TaskPackageType getTaskPackageType() {
        return taskPackageType;
    }

    public void setTaskPackageType(TaskPackageType taskPackageType) {
        this.taskPackageType = taskPackageType;
    }

    /**
     * 获取当前任务包已执行的秒数
     * 
     * @return
     */
    public long getElapsedSeconds() {
        // beginTime is set only through setBeginTime, so the result stays 0 until a caller sets
        // it.
        if (beginTime == null) {
            return 0;
        }
        if (endTime == null) {
            Date now = new Date();
            return Math.round((now.getTime() - beginTime.getTime()) / 1000);
        }
        return Math.round((endTime.getTime() - beginTime.getTime()) / 1000);
    }

    public int getProgress() {
        int count = 0;
        int excludeSize = 0;
        for (ConfigCollectTask task : taskItems) {
            // Tasks in any other state, such as ABORTED, CANCELED or CANCELLING, are left out of
            // the average instead of counting as 0.
            if (task.getState().equals(TaskState.STANDBY)
                    || task.getState().equals(TaskState.ACTIVE)
                    || task.getState().equals(TaskState.COMPLETED)) {
                count += task.getProgress();
            } else {
                excludeSize++;
            }
        }

        // Also covers an empty package, where both counts are 0.
        if (excludeSize == taskItems.size()) {
            return 100;
        }

        // For example, a COMPLETED task at 100, an ACTIVE one at 40 and an ABORTED one give 140 /
        // 2 = 70; integer division drops any fraction.
        return taskItems.size() == 0 ? 100 : count / (taskItems.size() - excludeSize);
    }

    /**
     * 任务包完成事件处理器
     */
    private class DeviceConfigTaskEndEventHandler {

        @Subscribe
        public void handleTaskEndEvent(TaskEndEvent event) {
            LOGGER.info("{}->{}任务完成，接收到完成事件", event.getTaskPackageId(), event.getTaskId());

            // 当前事件的任务包ID
            String taskPackageId = event.getTaskPackageId();

            // 所有任务包的处理器都注册在同一事件总线上，
            // 会收到其他任务包的事件
            // 因此需要增加任务包判断
            if (taskPackageId.equals(TaskPackage.this.taskPackageId)) {
                // A repeated event for the same task is counted again.
                taskFinishedCount++;

                // 统计任务包中失败的任务数量
                if (event.getTaskEndState() == TaskState.ABORTED) {
                    abortedTaskCount++;
                }
                // With 3 tasks it goes 33, 66, then 100, and 100 triggers the package end event.
                progress = (taskFinishedCount * 100) / taskCount;

                if (progress == 100) {
                    // endTime is the moment the last task's event is handled.
                    endTime = new Date();
                    // 触发任务包完成事件
                    triggerTaskPackageEndEvent();
                }
            }
        }
    }

    /**
     * 触发任务包完成
     */
    protected void triggerTaskPackageEndEvent() {
        TaskPackageEndEvent taskPackageEndEvent = new TaskPackageEndEvent();
        // The whole package travels with the event, so listeners can read its counts and times.
        taskPackageEndEvent.setTaskPackage(this);
        EventBusUtils.getEventBus().post(taskPackageEndEvent);
        LOGGER.info("{}任务包完成，开始发送完成事件", taskPackageId);
    }
}
