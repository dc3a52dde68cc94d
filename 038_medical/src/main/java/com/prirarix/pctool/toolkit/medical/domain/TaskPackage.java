/*
 * Manages one batch of medical tasks and tracks how far it has got by listening on the shared
 * Guava event bus. The constructor gives the package an id, sets it to PROGRESS and registers an
 * inner listener. addTask stamps each task with that id and keeps taskCount equal to the list
 * size. Each TaskEndEvent carrying this id raises the finished count, and the aborted count too
 * for ABORTED tasks, then recomputes progress. At 100 the package records its end time, posts a
 * TaskPackageEndEvent holding itself and unregisters the listener.
 */
package com.prirarix.pctool.toolkit.medical.domain;

import com.google.common.eventbus.Subscribe;
import com.google.gson.annotations.Expose;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.common.util.id.IdGenerator;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.toolkit.medical.event.TaskEndEvent;
import com.prirarix.pctool.toolkit.medical.event.TaskPackageEndEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务包，用于管理某一批次的任务对象。
 */
public class TaskPackage implements Serializable, Comparable<TaskPackage>{
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskPackage.class);
    
    /**
     * 任务包 id
     */
    @Expose
    protected String taskPackageId; 
    
    /**
     * 任务包名称
     */
    @Expose
    protected String taskPackageName;

    /**
     * 任务包中的任务
     */
    @Expose
    protected List<MedicalTask> taskItems = new ArrayList<>();

    /**
     * 任务包开始运行时间
     */
    @Expose
    protected Date beginTime;

    /**
     * 任务包运行结束时间
     */
    @Expose
    protected Date endTime;

    /**
     * 任务包执行进度，即任务执行数占任务总数的比例
     */
    @Expose
    protected int progress = 0;

    /**
     * 任务总数
     */
    @Expose
    protected int taskCount = 0;

    /**
     * 完成任务总数
     */
    @Expose
    protected int taskFinishedCount = 0;

    /**
     * 中止任务总数
     */
    @Expose
    protected int abortedTaskCount = 0;

    /**
     * 操作员
     */
    @Expose
    protected String operator;

    /**
     * 任务包类型
     */
    @Expose
    protected TaskPackageType taskPackageType;

    /**
     * 任务包状态
     */
    @Expose
    protected TaskPackageState state;

    /**
     * Inner-class listener bound to this instance, so each package has its own subscriber that
     * updates only its own counters; it stays on the bus until triggerTaskPackageEndEvent removes
     * it.
     */
    private MedicalTaskEndEventHandler medicalTaskEndEventHandler= new MedicalTaskEndEventHandler();

    /**
     * 初始化任务
     * 
     * @param taskPackageName
     *            ：任务包名称
     */
    public TaskPackage(String taskPackageName) {
        // The generated id is also the key for compareTo ordering and for the dispatcher's map.
        this.taskPackageId = IdGenerator.getId1();
        this.taskPackageName = taskPackageName;
        this.state = TaskPackageState.PROGRESS;
        this.taskPackageType = TaskPackageType.MEIDCAL;
        // Registering here means end events for this id are counted from construction on, before
        // the package is dispatched.
        EventBusUtils.getEventBus().register(medicalTaskEndEventHandler);
    }

    /**
     * Setting the package id on the task is what lets the end handler match the task's
     * TaskEndEvent. taskCount comes from the list size, so adding the same task twice counts it
     * twice.
     */
    public void addTask(MedicalTask task) {
        task.setTaskPackageId(this.taskPackageId);
        this.taskItems.add(task);
        this.taskCount = this.taskItems.size();
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public List<MedicalTask> getTaskItems() {
        return taskItems;
    }

    /**
     * Replaces the list without touching taskCount, which the end handler divides by.
     */
    public void setTaskItems(List<MedicalTask> taskItems) {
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

    /**
     * The stored field is written by the end handler; getProgress below does not read it and
     * recomputes from task states instead.
     */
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

    public TaskPackageType getTaskPackageType() {
        return taskPackageType;
    }
    public void setTaskPackageType(TaskPackageType taskPackageType) {
        this.taskPackageType = taskPackageType;
    }

    /**
     * Orders packages by comparing their id strings; TaskDispatcher.getTaskPackages sorts with
     * this.
     */
    @Override
    public int compareTo(TaskPackage o) {
        return this.taskPackageId.compareTo(o.getTaskPackageId());
    }

    /**
     * Gives whole seconds from beginTime to endTime, or to now while endTime is unset, and 0
     * before a begin time exists. Example: a 90,900 ms run is integer-divided to 90 before
     * Math.round, giving 90.
     */
    public long getElapsedSeconds() {
        if (this.beginTime == null) {
            return 0;
        }

        Date now;
        if (this.endTime == null) {
            now = new Date();
            return Math.round((now.getTime() - this.beginTime.getTime()) / 1000);
        } else {
            return Math.round((this.endTime.getTime() - this.beginTime.getTime()) / 1000);
        }
    }

    /**
     * Averages per-task progress over tasks in STANDBY, ACTIVE or COMPLETED, leaving every other
     * state out of both the sum and the divisor. Example: tasks at 100 and 50 plus one ABORTED
     * give 150 / 2 = 75.
     */
    public int getProgress() {
        int count = 0;
        int excludeSize = 0;
        for (MedicalTask task : taskItems) {
            if (task.getState().equals(TaskState.STANDBY) || task.getState().equals(TaskState.ACTIVE)
                || task.getState().equals(TaskState.COMPLETED)) 
            {
                count += task.getProgress();
            } else {
                excludeSize ++;
            }
        }
        
        // This also covers an empty list (0 == 0), so the divisor below is at least one.
        if(excludeSize == taskItems.size()){
            return 100;
        }
        
        return (taskItems.size() == 0) ? 100 : count / (taskItems.size() - excludeSize);
    }

    /*
     * 任务包执行完毕 , 触发事件。
     */
    protected void triggerTaskPackageEndEvent() {
        // The event carries the package itself, so subscribers can read its id and times. The
        // listener is then unregistered, which ends counting for this package.
        TaskPackageEndEvent taskPackageEndEvent = new TaskPackageEndEvent();
        taskPackageEndEvent.setTaskPackage(this);
        EventBusUtils.getEventBus().post(taskPackageEndEvent);
        EventBusUtils.getEventBus().unregister(medicalTaskEndEventHandler);
        LOGGER.info("{}任务包完成，开始发送完成事件",taskPackageId);
    }


    /*
     * 监听任务运行结束事件 , 维护任务进度
     */
    private class MedicalTaskEndEventHandler {
        /**
         * Events for other packages are only logged. Every matching event counts as finished
         * whatever its end state. Integer arithmetic is used: with 3 tasks, 2 ends give 200 / 3 =
         * 66, and 3 ends give 100, which closes the package.
         */
        @Subscribe
        
        //任务运行结束进行最后的数据收尾工作
        public void handleTaskEndEvent(TaskEndEvent event) {
            //判断是否属于同一任务包中的任务
            if (event.getTaskPackageId().equals(taskPackageId)) {
                TaskPackage.this.taskFinishedCount++;
                if (event.getTaskEndState() == TaskState.ABORTED) {
                    TaskPackage.this.abortedTaskCount++;
                }
                TaskPackage.this.progress = TaskPackage.this.taskFinishedCount * 100 / TaskPackage.this.taskCount;

                //任务完成 , 则包结束 , 触发事件
                if (TaskPackage.this.progress == 100) {
                    // endTime is set before posting so getElapsedSeconds in subscribers measures
                    // up to completion rather than to the time they run.
                    TaskPackage.this.endTime = new Date();
                    triggerTaskPackageEndEvent();
                }
            }
            LOGGER.info("{}->{}任务完成，接收到完成事件",event.getTaskPackageId(),event.getTaskId());
        }
    }
}
