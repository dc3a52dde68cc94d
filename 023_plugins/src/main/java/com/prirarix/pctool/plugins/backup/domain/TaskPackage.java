/*
 * Tracks one batch of backup tasks as a unit, counting finished and aborted tasks and reporting
 * progress and completion over a shared event bus. Building from a BackupConfigDto assigns an id,
 * sets the state to PROGRESS and the type to BACK_UP, and registers an inner listener. That
 * listener receives every TaskEndEvent on the bus and acts only on those whose package id matches.
 * When the finished count reaches taskCount, the listener stamps endTime, posts a
 * TaskPackageEndEvent and unregisters itself. Tasks join through addTask, which keeps taskCount
 * equal to the list size.
 */
package com.prirarix.pctool.plugins.backup.domain;

import com.google.common.eventbus.Subscribe;
import com.google.gson.annotations.Expose;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.plugins.backup.dto.BackupConfigDto;
import com.prirarix.pctool.plugins.backup.enums.ScheduleRepeat;
import com.prirarix.pctool.plugins.backup.enums.TaskState;
import com.prirarix.pctool.plugins.backup.event.TaskEndEvent;
import com.prirarix.pctool.plugins.backup.event.TaskPackageEndEvent;
import com.prirarix.pctool.plugins.backup.event.TaskPackageProgressEvent;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.common.util.id.IdGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;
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

    @Expose
    protected String taskPackageId;

    @Expose
    protected String taskPackageName;

    /**
     * 组名称
     */
    @Expose
    protected String groupName;

    /**
     * Each task added here is stamped with this package's id, so the listener's id filter can
     * match its end events.
     */
    @Expose
    private List<BackupConfigTask> taskItems = new ArrayList<>();

    @Expose
    protected Date beginTime;

    @Expose
    protected Date endTime;

    @Expose
    protected int progress = 0;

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
    protected TaskBundleState state;

    /**
     * 预定时间
     */
    protected LocalDateTime scheduledTime;

    /**
     * 重复 @see ScheduleRepeat
     */
    protected ScheduleRepeat repeat;

    protected Date createTime;

    /**
     * Being transient, the listener is not carried through Java serialization, and Gson skips
     * transient fields by default, so a rebuilt instance has a null handler until registerHandler
     * runs.
     */
    private transient DeviceConfigTaskEndEventHandler handler;

    /**
     * The no-arg form creates no listener; registerHandler must be called before end events can be
     * counted.
     */
    public TaskPackage(){
        
    }
    
    public TaskPackage(BackupConfigDto configDto){
        taskPackageId = IdGenerator.getId1();
        taskPackageName = configDto.getTaskName();
        state = TaskBundleState.PROGRESS;
        taskPackageType = TaskPackageType.BACK_UP;
        handler = new DeviceConfigTaskEndEventHandler();
        // The dto's own scheduled time is applied first, and a present timing package then
        // overrides it, even with a null value.
        this.setScheduledTime(configDto.getScheduledTime());
        TaskPackage timing = configDto.getTiming();
        if (null != timing) {
            this.setScheduledTime(timing.getScheduledTime());
        }
        EventBusUtils.register(handler);        
    }

    /**
     * 注册任务完成事件处理器
     */
    public void registerHandler() {
    	handler = new DeviceConfigTaskEndEventHandler();
    	EventBusUtils.register(handler);
    }

    /**
     * 添加任务
     *
     * @param task
     */
    public void addTask(BackupConfigTask task) {
        task.setTaskPackageId(this.taskPackageId);
        taskItems.add(task);
        // setTaskItems does not refresh taskCount, so tasks should come in through this method to
        // keep the two in step.
        this.taskCount = this.taskItems.size();
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public List<BackupConfigTask> getTaskItems() {
        return taskItems;
    }

    public void setTaskItems(List<BackupConfigTask> taskItems) {
        this.taskItems = taskItems;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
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
        return this.taskPackageName;
    }

    public void setTaskPackageName(String taskPackageName) {
        this.taskPackageName = taskPackageName;
    }

    public TaskBundleState getState() {
        return state;
    }

    public void setState(TaskBundleState state) {
        this.state = state;
    }

    public LocalDateTime getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(LocalDateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public ScheduleRepeat getRepeat() {
        return repeat;
    }

    public void setRepeat(ScheduleRepeat repeat) {
        this.repeat = repeat;
    }

    @Override
    public int compareTo(TaskPackage o) {
        // Ordering is by id string alone; both ids must be non-null, or String.compareTo throws
        // NullPointerException.
        return this.taskPackageId.compareTo(o.getTaskPackageId());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        TaskPackage taskPackage = (TaskPackage) obj;
        // Two distinct instances with null ids are never equal, while hashCode gives both the same
        // value, which is allowed.
        return taskPackageId != null &&
                taskPackageId.equals(taskPackage.getTaskPackageId());
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Like equals, the hash rests on the id alone.
        result = 31 * result + (taskPackageId == null ? 0 : taskPackageId.hashCode());
        return result;
    }

    public TaskPackageType getTaskPackageType() {
        return taskPackageType;
    }

    public void setTaskPackageType(TaskPackageType taskPackageType) {
        this.taskPackageType = taskPackageType;
    }


    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * @return 已进行时间（秒）
     */
    public long getElapsedSeconds() {
        long elapsedSeconds = 0;
        // Without a begin time the package counts as not started, so zero is returned.
        if (null == beginTime) {
            elapsedSeconds = 0L;
        } else if (null == endTime) {
            Date now = new Date();
            // Integer division truncates, so a begin of 10:00:00.000 and a now of 10:01:30.900
            // give 90900 ms, which is 90 seconds; the clamp below covers a clock set back.
            elapsedSeconds = (now.getTime() - beginTime.getTime()) / 1000;
            if (elapsedSeconds < 0) {
                elapsedSeconds = 0L;
            }
        } else {
            // Once ended, the span is fixed at endTime minus beginTime, and this branch does not
            // clamp.
            elapsedSeconds = (endTime.getTime() - beginTime.getTime()) / 1000;
        }
        return elapsedSeconds;
    }

    /**
     * The result is computed from the tasks and ignores the progress field that setProgress and
     * the listener write.
     */
    public int getProgress() {
        int count = 0;
        int excludeSize = 0;
        for (BackupConfigTask task : this.taskItems) {
            // Only STANDBY, ACTIVE and COMPLETED tasks add to the average; any other state is
            // excluded. For example, tasks at 100 and 50 plus one ABORTED give 150 / 2 = 75.
            if (task.getState().equals(TaskState.STANDBY) || task.getState().equals(TaskState.ACTIVE) || task.getState().equals(TaskState.COMPLETED)) {
                count += task.getProgress();
            } else {
                excludeSize++;
            }
        }
        // This check also covers an empty list, where both sizes are zero, so 100 is returned
        // before the division below.
        if (excludeSize == this.taskItems.size()) {
            return 100;
        }
        return this.taskItems.isEmpty() ? 100 : (count / (this.taskItems.size() - excludeSize));
    }

    protected void triggerTaskPackageEndEvent() {
        TaskPackageEndEvent taskPackageEndEvent = new TaskPackageEndEvent();
        taskPackageEndEvent.setTaskPackage(this);
        EventBusUtils.post(taskPackageEndEvent);
        // Unregistering after the post stops this package from counting any further end events.
        EventBusUtils.unregister(handler);
        LOGGER.info("{}任务包完成，开始发送完成事件", taskPackageId);
    }

    private class DeviceConfigTaskEndEventHandler {
        @Subscribe
        public void handleTaskEndEvent(TaskEndEvent event) {
            LOGGER.info("{}->{}任务完成，接收到完成事件", event.getPackageId(), event.getTaskId());
            // Every package's listener sees every task end event, so this filter keeps counts from
            // leaking between packages.
            if (event.getPackageId().equals(taskPackageId)) {
                taskFinishedCount++;
                // Aborted and canceled tasks still count as finished, so the package can end; they
                // are also tallied separately.
                if (event.getTaskEndState() == TaskState.ABORTED
                        || event.getTaskEndState() == TaskState.CANCELED) {
                    abortedTaskCount++;
                }
                // Integer division gives 2 of 3 finished as 200 / 3 = 66; taskCount must be
                // nonzero here, or this throws ArithmeticException.
                progress = (taskFinishedCount * 100 / taskCount);
                TaskPackageProgressEvent taskPackageEndEvent =
                        new TaskPackageProgressEvent(taskPackageId, progress);
                EventBusUtils.post(taskPackageEndEvent);
                // The exact equality fires completion once, when the last expected task reports.
                if (taskFinishedCount == taskCount) {
                    endTime = new Date();
                    triggerTaskPackageEndEvent();
                }
            }
        }
    }
}
