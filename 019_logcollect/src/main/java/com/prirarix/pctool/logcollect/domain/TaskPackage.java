/*
 * Groups log collection tasks and tracks when all of them have ended. The constructor assigns a
 * generated id and subscribes an inner handler to the shared event bus; addTask stamps each task
 * with that id. Each TaskEndEvent with a matching package id advances the finished and aborted
 * counts, and once every added task has reported, endTime is set, a TaskPackageEndEvent is posted
 * and the handler unsubscribes. getProgress derives a live figure from the tasks themselves.
 */
package com.prirarix.pctool.logcollect.domain;

import com.google.common.eventbus.Subscribe;
import com.google.gson.annotations.Expose;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.common.util.id.IdGenerator;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.logcollect.event.TaskEndEvent;
import com.prirarix.pctool.logcollect.event.TaskPackageEndEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//任务包


public class TaskPackage implements Serializable, Comparable<TaskPackage> {

	private static final Logger LOGGER = LoggerFactory.getLogger(TaskPackage.class);

	@Expose
	protected String taskPackageId;//任务包id

	@Expose
	protected String taskPackageName;// 任务包名称

	@Expose
	protected List<LogCollectTask> taskItems = new ArrayList<LogCollectTask>();// 设备列表

	@Expose
	protected Date beginTime;//开始时间

	@Expose
	protected Date endTime;//结束时间

	@Expose
	protected int progress = 0;//进度

	@Expose
	protected int taskCount = 0;//任务数

	@Expose
	protected int taskFinishedCount = 0;//已完成任务数

	@Expose
	protected int abortedTaskCount = 0;//异常任务数

	@Expose
	protected String operator;

	@Expose
	protected TaskPackageType taskPackageType;

	@Expose
	protected TaskPackageState state;

	
	/**
	 * Kept in a field so the same instance can be unregistered in triggerTaskPackageEndEvent.
	 */
	private LogCollectTaskEndEventHandler logCollectTaskEndEventHandler = new LogCollectTaskEndEventHandler();

	/**
	 * 任务完成事件处理器
	 */
	private class LogCollectTaskEndEventHandler {
		@Subscribe
		public void handleTaskEndEvent(TaskEndEvent event) {
			// Every package's handler receives all TaskEndEvents, so events from other packages
			// are skipped here. Only ABORTED raises the aborted count; canceled tasks count just
			// as finished. The stored progress is the finished share: with 3 tasks it goes 33, 66,
			// 100, and only reaching exactly 100 ends the package.
			if (event.getTaskPackageId().equals(taskPackageId)) {// 拦截任务包的任务完成事件，并更新任务信息
				taskFinishedCount++;
				if (event.getTaskEndState() == TaskState.ABORTED) {
					abortedTaskCount++;
				}
				progress = taskFinishedCount * 100 / taskCount;
				if (progress == 100) {
					endTime = new Date();
					triggerTaskPackageEndEvent();// 任务全部完成，触发任务包完成事件
				}
			}
			LOGGER.info("{}->{}任务完成，接收到完成事件", event.getTaskPackageId(), event.getTaskId());
		}
		
	}


	public TaskPackage(String taskPackageName) {
		taskPackageId = IdGenerator.getId1();
		this.taskPackageName = taskPackageName;//任务包名称
		state = TaskPackageState.PROGRESS;
		taskPackageType = TaskPackageType.LOG_COLLECT;//任务类型
		//订阅任务完成事件
		EventBusUtils.getEventBus().register(logCollectTaskEndEventHandler);
	}

	/**
	 * taskCount follows the list size, so all tasks should be added before any of them ends;
	 * otherwise the finished share can reach 100 and end the package early.
	 */
	public void addTask(LogCollectTask task) {
		task.setTaskPackageId(taskPackageId);
		taskItems.add(task);//一个任务就是一个设备
		taskCount = taskItems.size();
	}

	public String getTaskPackageId() {
		return taskPackageId;
	}

	public void setTaskPackageId(String taskPackageId) {
		this.taskPackageId = taskPackageId;
	}

	public List<LogCollectTask> getTaskItems() {
		return taskItems;
	}

	public void setTaskItems(List<LogCollectTask> taskItems) {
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
		// Orders packages by comparing their id strings lexicographically.
		return this.taskPackageId.compareTo(o.getTaskPackageId());
	}

	public TaskPackageType getTaskPackageType() {
		return taskPackageType;
	}

	public void setTaskPackageType(TaskPackageType taskPackageType) {
		this.taskPackageType = taskPackageType;
	}

	/**
	 * 获取耗时
	 * @return
	 */
	public long getElapsedSeconds() {
		if(beginTime == null) {
			return 0;
		}
		// Division happens on longs before rounding, so partial seconds are dropped; with no
		// endTime the span runs to now.
		if(endTime == null) {
			Date now = new Date();
			return Math.round((now.getTime() - beginTime.getTime()) / 1000);
		} else {
			return Math.round((endTime.getTime() - beginTime.getTime()) / 1000);
		}
	}
	/**
	 * 获取进度
	 * @return
	 */
	public int getProgress() {
	    // Averages the progress of tasks that are STANDBY, ACTIVE or COMPLETED; any other state is
	    // left out of both sum and count. For example COMPLETED at 100, ACTIVE at 40 and one
	    // ABORTED give 140 / 2 = 70. An empty list, or one where every task is left out, reports
	    // 100. The progress field set by the event handler is not read here.
	    int count = 0;// 进度和
	    int excludeSize = 0;
		for (LogCollectTask task : taskItems) {
			if (task.getState().equals(TaskState.STANDBY) || task.getState().equals(TaskState.ACTIVE)
					|| task.getState().equals(TaskState.COMPLETED)) {
			    count += task.getProgress();
			} else {
			    excludeSize ++;
			}
		}
		if (excludeSize == taskItems.size()) {
		    return 100;
		}
		return taskItems.size() == 0? 100: count / (taskItems.size() - excludeSize);
	}
    /**
     * Posts the end event before unregistering, so subscribers receive the finished package;
     * afterwards task end events no longer reach this package.
     */
    protected void triggerTaskPackageEndEvent() {
		TaskPackageEndEvent taskPackageEndEvent = new TaskPackageEndEvent();
		taskPackageEndEvent.setTaskPackage(this);
		EventBusUtils.getEventBus().post(taskPackageEndEvent);
		// 取消订阅任务完成事件
		EventBusUtils.getEventBus().unregister(logCollectTaskEndEventHandler);
		LOGGER.info("{}任务包完成，开始发送完成事件", this.taskPackageId);
	}

}
