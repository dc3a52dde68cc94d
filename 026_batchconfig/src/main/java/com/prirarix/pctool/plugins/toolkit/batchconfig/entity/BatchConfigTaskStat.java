/*
 * Holds one statistics row for a batch configuration task as a BeetlSQL entity on the
 * BATCH_CONFIG_TASK_STAT table. Each row pairs task data (type, name, time, run number, state)
 * with device details, the user involved and upload and delete flags. It has no behaviour beyond
 * getters and setters.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.entity;

import java.util.Date;

import org.beetl.sql.core.annotatoin.AssignID;
import org.beetl.sql.core.annotatoin.Column;
import org.beetl.sql.core.annotatoin.Table;

@Table(name = "BATCH_CONFIG_TASK_STAT")
public class BatchConfigTaskStat {

    /**
     * Codes for taskType: 0 for the changing-scene configuration and 1 for the opening-scene one;
     * the field itself is a plain Integer, so nothing here stops other values being stored.
     */
    public static final int TASK_TYPE_CHANGING_SCENE_CONFIG = 0;

    public static final int TASK_TYPE_OPENING_SCENE_CONFIG = 1;

    /**
     * Filled on insert by BeetlSQL from the generator named SnowflakeIdStr, as in
     * BatchConfigOpeningTask.
     */
    @AssignID("SnowflakeIdStr")
    private String id;

    private Integer taskType;
    private String taskName;
    private Date configTime;

    private String configId;

    /**
     * Maps the Java field index onto a column named idx, so SQL and templates must use idx while
     * Java code keeps getIndex and setIndex.
     */
    @Column("idx")
    private Integer index; // 第几次

    /**
     * State is stored as text, not as a TaskBundleState code, so readers must agree on the string
     * form.
     */
    private String taskState; // 任务状态
    private String deviceName;
    private String deviceIp;
    private String deviceModel;
    private String deviceSerialNumber;
    private String exceptionReason;
    private String userName;
    private String userId;
    private String userType;
    /**
     * Both flags are boxed, so a row whose column is null reads back as null rather than false.
     */
    private Boolean uploaded;
    private Boolean deleted;

    public String getId() {
        return id;
    }

    public Integer getTaskType() {
        return taskType;
    }

    public String getTaskName() {
        return taskName;
    }

    public Date getConfigTime() {
        return configTime;
    }

    public String getConfigId() {
        return configId;
    }

    public Integer getIndex() {
        return index;
    }

    public String getTaskState() {
        return taskState;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getExceptionReason() {
        return exceptionReason;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserType() {
        return userType;
    }

    public Boolean getUploaded() {
        return uploaded;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setConfigTime(Date configTime) {
        this.configTime = configTime;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setTaskState(String taskState) {
        this.taskState = taskState;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public void setExceptionReason(String exceptionReason) {
        this.exceptionReason = exceptionReason;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
