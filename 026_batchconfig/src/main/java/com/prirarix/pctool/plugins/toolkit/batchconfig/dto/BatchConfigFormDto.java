/*
 * Holds the batch configuration form in plain getters and setters: task name, target devices, two
 * flags, concurrency, command interval, and a schedule that may be absent. The nested Schedule and
 * Device classes carry the timing and the per-device configuration.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.dto;

import java.time.LocalDateTime;
import java.util.List;

/**
 * <code>批量配置 form 表单数据</code>
 */
public class BatchConfigFormDto {

	private String taskName;
	private List<Device> devices;
	/**
	 * All flags and numbers use boxed types, so an omitted field stays null and must be checked
	 * before it is unboxed into boolean or int.
	 */
	private Boolean enableTimestamp;
	private Boolean enableAutoSave;
	private Integer concurrent;
	private Integer commandExecuteIntervalSeconds;

	/**
	 * Null unless setSchedule was called with a value.
	 */
	private Schedule schedule;

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	public void setEnableTimestamp(Boolean enableTimestamp) {
		this.enableTimestamp = enableTimestamp;
	}

	public void setEnableAutoSave(Boolean enableAutoSave) {
		this.enableAutoSave = enableAutoSave;
	}

	public void setConcurrent(Integer concurrent) {
		this.concurrent = concurrent;
	}

	public void setCommandExecuteIntervalSeconds(Integer commandExecuteIntervalSeconds) {
		this.commandExecuteIntervalSeconds = commandExecuteIntervalSeconds;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	public String getTaskName() {
		return taskName;
	}

	public List<Device> getDevices() {
		return devices;
	}

	public Boolean getEnableTimestamp() {
		return enableTimestamp;
	}

	public Boolean getEnableAutoSave() {
		return enableAutoSave;
	}

	public Integer getConcurrent() {
		return concurrent;
	}

	public Integer getCommandExecuteIntervalSeconds() {
		return commandExecuteIntervalSeconds;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	/**
	 * Start and end times are LocalDateTime values, which carry no time zone; repeatMinutes is a
	 * Long that may be null.
	 */
	public static class Schedule {
		private LocalDateTime scheduledTime;
		private LocalDateTime scheduledEndTime;
		private Long repeatMinutes;

		public LocalDateTime getScheduledTime() {
			return scheduledTime;
		}

		public LocalDateTime getScheduledEndTime() {
			return scheduledEndTime;
		}

		public Long getRepeatMinutes() {
			return repeatMinutes;
		}

		public void setScheduledTime(LocalDateTime scheduledTime) {
			this.scheduledTime = scheduledTime;
		}

		public void setScheduledEndTime(LocalDateTime scheduledEndTime) {
			this.scheduledEndTime = scheduledEndTime;
		}

		public void setRepeatMinutes(Long repeatMinutes) {
			this.repeatMinutes = repeatMinutes;
		}
	}

	/**
	 * One target device: an id and display name, plus a configuration text field and a
	 * configuration file field, neither of which is required here.
	 */
	public static class Device {
		private String id;
		private String name;
		private String configText;
		private String configFile;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getConfigText() {
			return configText;
		}

		public String getConfigFile() {
			return configFile;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setConfigText(String configText) {
			this.configText = configText;
		}

		public void setConfigFile(String configFile) {
			this.configFile = configFile;
		}
	}
}
