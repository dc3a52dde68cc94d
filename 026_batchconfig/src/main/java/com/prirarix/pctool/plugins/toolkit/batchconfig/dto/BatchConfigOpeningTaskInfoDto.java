/*
 * Task-info transfer object for the opening scene, extending BaseTaskInfo with bundle, device,
 * progress, error and audit fields through plain accessors. Its fields match
 * BatchConfigTaskInfoDto except state, whose BaseTask comes from the inspect plugin package rather
 * than the crt extension package, so the two classes' state values are different types.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.dto;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.plugins.toolkit.batchconfig.misc.TaskBundle;
import com.prirarix.pctool.plugins.toolkit.inspect.base.BaseTask;

import java.util.Date;

public class BatchConfigOpeningTaskInfoDto extends BaseTaskInfo {

	/**
	 * The bundle object is held apart from bundleId below; nothing here keeps the two in step, so
	 * setting one leaves the other unchanged.
	 */
	private TaskBundle taskBundle;

	private String bundleId;
	/**
	 * A boxed Integer that stays null until set; progress behaves the same way.
	 */
	private Integer index;
	private String deviceId;
	private String deviceName;
	private String deviceModel;
	private String deviceIp;
	private String deviceSerialNumber;
	private String errorMsg;
	private Integer progress;
	/**
	 * Typed with the inspect plugin's BaseTask.State, so values of the crt extension's
	 * BaseTask.State cannot be assigned here.
	 */
	private BaseTask.State state;
	private String createdBy;
	private Date createdTime;
	/**
	 * A Boolean wrapper, so null means never set and is distinct from false.
	 */
	private Boolean deleted;

	public TaskBundle getTaskBundle() {
		return taskBundle;
	}

	public String getBundleId() {
		return bundleId;
	}

	public Integer getIndex() {
		return index;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public Integer getProgress() {
		return progress;
	}

	public BaseTask.State getState() {
		return state;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setTaskBundle(TaskBundle taskBundle) {
		this.taskBundle = taskBundle;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public void setState(BaseTask.State state) {
		this.state = state;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}
}
