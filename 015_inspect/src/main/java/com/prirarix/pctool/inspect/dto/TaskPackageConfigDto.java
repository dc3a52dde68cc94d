/*
 * Carries the settings for creating a task package: customer, type, name, speed, devices to check,
 * log paths to upload and a schedule time. It is a plain mutable bean. Customer name, type and
 * speed start with defaults, so an unset config still has usable values there. Both lists and the
 * schedule time start as null and stay so unless the caller sets them.
 */
package com.prirarix.pctool.inspect.dto;

import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.inspect.domain.TaskPackageSpeed;

import java.time.LocalDateTime;
import java.util.List;

public class TaskPackageConfigDto {

    /**
     * 客户名称
     */
    private String customerName = "";

    /**
     * 任务包类型
     */
    private TaskPackageType type = TaskPackageType.DEVICE;

    /**
     * 任务包名称
     */
    private String taskName;

    /**
     * 任务包速度
     */
    private TaskPackageSpeed speed = TaskPackageSpeed.MID_SPEED;

    /**
     * 需要检查的设备列表
     */
    private List<DeviceVo> deviceVoList;

    /**
     * 需要上传的巡检报告列表
     */
    private List<String> logPathList;


    /**
     * Null means no schedule time was given; the class never fills it in itself.
     */
    private LocalDateTime sheduleTime;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public TaskPackageType getType() {
        return type;
    }

    public void setType(TaskPackageType type) {
        this.type = type;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public TaskPackageSpeed getSpeed() {
        return speed;
    }

    public void setSpeed(TaskPackageSpeed speed) {
        this.speed = speed;
    }

    public List<DeviceVo> getDeviceVoList() {
        return deviceVoList;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getDeviceVoList.
     */
    public void setDeviceVoList(List<DeviceVo> deviceVoList) {
        this.deviceVoList = deviceVoList;
    }

    public List<String> getLogPathList() {
        return logPathList;
    }

    /**
     * Setting null here, as with the other setters, replaces any value; the defaults are not
     * restored.
     */
    public void setLogPathList(List<String> logPathList) {
        this.logPathList = logPathList;
    }

    public LocalDateTime getSheduleTime() {
        return sheduleTime;
    }

    public void setSheduleTime(LocalDateTime sheduleTime) {
        this.sheduleTime = sheduleTime;
    }
}
