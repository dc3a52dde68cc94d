/*
 * Event object holding a TaskPackage; with only the default constructor, the package stays null
 * until setTaskPackage is called.
 */
package com.prirarix.pctool.inspect.event;

import com.prirarix.pctool.inspect.domain.TaskPackage;

/**
 * 任务包运行结束事件
 */
public class TaskPackageEndEvent {
	private TaskPackage taskPackage;

	public TaskPackage getTaskPackage() {
		return taskPackage;
	}

	public void setTaskPackage(TaskPackage taskPackage) {
		this.taskPackage = taskPackage;
	}

}
