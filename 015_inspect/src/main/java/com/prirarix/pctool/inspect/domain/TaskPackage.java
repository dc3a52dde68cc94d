/*
 * Groups device tasks into one package and tracks its completion through the event bus. The DTO
 * constructor assigns a new id, sets state PROGRESS and registers an inner handler, and addTask
 * stamps each task with the package id and type. Each TaskEndEvent for this package raises the
 * finished and aborted counts and the progress field. When progress reaches 100 the package
 * records its end time, posts a TaskPackageEndEvent and unregisters the handler. getProgress()
 * ignores that field and averages live task progress instead.
 */
package com.prirarix.pctool.inspect.domain;

import com.google.common.eventbus.Subscribe;
import com.google.gson.annotations.Expose;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.common.util.id.IdGenerator;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.inspect.dto.TaskPackageConfigDto;
import com.prirarix.pctool.inspect.event.TaskEndEvent;
import com.prirarix.pctool.inspect.event.TaskPackageEndEvent;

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
 *
 */
public class TaskPackage implements Serializable,Comparable<TaskPackage>{

	private static final Logger LOGGER = LoggerFactory.getLogger(TaskPackage.class);
	@Expose
	protected String taskPackageId;
	@Expose
	protected String taskPackageName;
	@Expose
	protected List<AbstractTask> taskItems = new ArrayList<AbstractTask>();
	@Expose
	protected TaskPackageType taskPackageType;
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
	protected int abortedTaskCount = 0;// 异常终止的设备数量
	@Expose
	protected String operator;
	@Expose
	protected TaskPackageState state;
	@Expose
	protected LocalDateTime sheduleTime;
	private InspectTaskEndEventHandler inspectTaskEndEventHandler = new InspectTaskEndEventHandler();

	/**
	 * Registers no handler, so a package built this way never counts end events.
	 */
	public TaskPackage() {

	}
	
	public TaskPackage(TaskPackageConfigDto taskPackageConfigDto) {
		taskPackageId = IdGenerator.getId1();
		taskPackageName = taskPackageConfigDto.getTaskName();
		taskPackageType = taskPackageConfigDto.getType();
		state = TaskPackageState.PROGRESS;
		sheduleTime = taskPackageConfigDto.getSheduleTime();
		EventBusUtils.getEventBus().register(inspectTaskEndEventHandler);
	}

	public void addTask(AbstractTask task) {
		task.setTaskPackageId(taskPackageId);
		task.setTaskPackageType(taskPackageType);
		taskItems.add(task);
		// setTaskItems does not refresh this count.
		taskCount = taskItems.size();
	}
	
	public String getTaskPackageId() {
		return taskPackageId;
	}

	public void setTaskPackageId(String taskPackageId) {
		this.taskPackageId = taskPackageId;
	}

	public List<AbstractTask> getTaskItems() {
		return taskItems;
	}

	public void setTaskItems(List<AbstractTask> taskItems) {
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

	public TaskPackageType getTaskPackageType() {
		return taskPackageType;
	}

	public void setTaskPackageType(TaskPackageType taskPackageType) {
		this.taskPackageType = taskPackageType;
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
	
	
	public LocalDateTime getSheduleTime() {
		return sheduleTime;
	}

	public void setSheduleTime(LocalDateTime sheduleTime) {
		this.sheduleTime = sheduleTime;
	}

	@Override
	public int compareTo(TaskPackage o) {
		// Orders packages lexicographically by id string.
		return taskPackageId.compareTo(o.getTaskPackageId());
	}

	public long getElapsedSeconds() {
		if(beginTime==null) {
			return 0;
		}
		if(endTime==null) {
			Date now = new Date();
			// Milliseconds are divided as integers before rounding, so 90500 ms gives 90. A
			// package still running is measured up to now.
			return Math.round(( now.getTime() -beginTime.getTime() )/1000);
		}
		return Math.round(( endTime.getTime() -beginTime.getTime() )/1000);
	}
	
	public int getProgress() {
		int count = 0;
		int excludeSize = 0;
		// Only STANDBY, ACTIVE and COMPLETED tasks count, and the others leave both the sum and
		// the divisor. Tasks at 40 and 80 plus one ABORTED task give (40+80)/2 = 60.
		for(AbstractTask task: taskItems) {
			if(task.getState().equals(TaskState.STANDBY)
					||task.getState().equals(TaskState.ACTIVE)
					||task.getState().equals(TaskState.COMPLETED)) {
				count += task.getProgress();
			}else {
				excludeSize++;
			}
		}
		//如果所有任务都不在上面三个状态中，则返回100，表示已完成
		if(excludeSize == taskItems.size()) {
			return 100;
		}
		return taskItems.size()==0?100:count/(taskItems.size()-excludeSize);
	}

	/**
	 * Counts end events rather than distinct tasks.
	 */
	private class InspectTaskEndEventHandler {
		@Subscribe
		public void handleTaskEndEvent(TaskEndEvent event) {
			// Events for other packages are only logged.
			if(event.getTaskPackageId().equals(taskPackageId)) {
				taskFinishedCount++;
				if(event.getTaskEndState()==TaskState.ABORTED) {
					abortedTaskCount++;
				}
				
				// With taskCount 3 the second event gives 200/3 = 66 and the third gives 100,
				// which ends the package.
				progress =taskFinishedCount*100/taskCount;
				if (progress == 100) {
					endTime = new Date();
					triggerTaskPackageEndEvent();
				} 
			}
			LOGGER.info("{}->{}任务完成，接收到完成事件", event.getTaskPackageId(),event.getTaskId());
		}
	}


	protected void triggerTaskPackageEndEvent() {
		TaskPackageEndEvent taskPackageEndEvent =  new TaskPackageEndEvent();
		taskPackageEndEvent.setTaskPackage(this);
		EventBusUtils.getEventBus().post(taskPackageEndEvent);
		// Unregistering after the post stops later TaskEndEvents from changing this package's
		// counters.
		EventBusUtils.getEventBus().unregister(inspectTaskEndEventHandler);
		LOGGER.info("{}任务包完成，开始发送完成事件", taskPackageId);
	}

}
