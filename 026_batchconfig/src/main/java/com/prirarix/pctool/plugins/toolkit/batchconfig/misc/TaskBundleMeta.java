/*
 * Holds the descriptive and configuration fields of a task bundle: identity, owning user, run
 * times, execution options and schedule settings, with plain getters and setters. TaskBundle
 * extends it and reads concurrent when sizing its thread pool.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.misc;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleType;

import java.time.LocalDateTime;
import java.util.Date;

/**
 * 任务体
 */
public class TaskBundleMeta {
    /**
     * Not carried over by TaskBundle.copyBaseInfo.
     */
    protected String id;

    protected String name; // 任务名
    protected String userId;
    protected String userName;
    protected UserType userType;
    protected Date beginTime; // 执行开始时间
    /**
     * Not carried over by TaskBundle.copyBaseInfo, unlike beginTime.
     */
    protected Date endTime;// 执行结束时间
    /**
     * Wrapper Booleans, so null stays distinct from false.
     */
    protected Boolean autoSave;
    protected Boolean enableTimestamp;
    /**
     * TaskBundle.start unboxes this, so it must be non-null there, and caps the pool at 100
     * threads and at the task count.
     */
    protected Integer concurrent;
    protected Integer commandExecuteIntervalSeconds; // 每个命令执行间隔秒数

    // 定时任务配置
    protected TaskBundleType type;
    protected String scheduledId;
    protected LocalDateTime scheduledTime;
    protected LocalDateTime scheduledEndTime;
    /**
     * Primitive, so it reads 0 when never set.
     */
    protected long repeatMinutes;


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public UserType getUserType() {
        return userType;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Boolean getAutoSave() {
        return autoSave;
    }

    public Boolean getEnableTimestamp() {
        return enableTimestamp;
    }

    public Integer getConcurrent() {
        return concurrent;
    }

    public Integer getCommandExecuteIntervalSeconds() {
        return commandExecuteIntervalSeconds;
    }

    public TaskBundleType getType() {
        return type;
    }

    public String getScheduledId() {
        return scheduledId;
    }

    public LocalDateTime getScheduledTime() {
        return scheduledTime;
    }

    public LocalDateTime getScheduledEndTime() {
        return scheduledEndTime;
    }

    public long getRepeatMinutes() {
        return repeatMinutes;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setAutoSave(Boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void setEnableTimestamp(Boolean enableTimestamp) {
        this.enableTimestamp = enableTimestamp;
    }

    public void setConcurrent(Integer concurrent) {
        this.concurrent = concurrent;
    }

    public void setCommandExecuteIntervalSeconds(Integer commandExecuteIntervalSeconds) {
        this.commandExecuteIntervalSeconds = commandExecuteIntervalSeconds;
    }

    public void setType(TaskBundleType type) {
        this.type = type;
    }

    public void setScheduledId(String scheduledId) {
        this.scheduledId = scheduledId;
    }

    public void setScheduledTime(LocalDateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public void setScheduledEndTime(LocalDateTime scheduledEndTime) {
        this.scheduledEndTime = scheduledEndTime;
    }

    public void setRepeatMinutes(long repeatMinutes) {
        this.repeatMinutes = repeatMinutes;
    }
}
