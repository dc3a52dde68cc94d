/*
 * Adds one string field, taskTime, to the opening task entity; everything else is inherited.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.dto;

import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningTask;

/**
 * <code>入网任务扩展配置信息传输对象</code>
 */
public class BatchConfigOpeningTaskDto extends BatchConfigOpeningTask {

	private String taskTime;

	public String getTaskTime() {
		return taskTime;
	}

	public void setTaskTime(String taskTime) {
		this.taskTime = taskTime;
	}
}
