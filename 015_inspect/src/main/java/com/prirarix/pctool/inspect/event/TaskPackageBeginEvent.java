/*
 * Event object pairing a task package id with its begin time; both are set in the constructor, can
 * be replaced afterwards, and are rendered by toString.
 */
package com.prirarix.pctool.inspect.event;

import java.util.Date;

/**
 * 任务包开始运行事件
 */
public class TaskPackageBeginEvent {
	private Date beginTime;
	private String taskPackageId;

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
		// Produces for example TaskPackageBeginEvent{beginTime=<Date text>, taskPackageId='p1'}; a
		// null id prints as 'null'.
		final StringBuilder sb = new StringBuilder("TaskPackageBeginEvent{");
		sb.append("beginTime=").append(beginTime);
		sb.append(", taskPackageId='").append(taskPackageId).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
