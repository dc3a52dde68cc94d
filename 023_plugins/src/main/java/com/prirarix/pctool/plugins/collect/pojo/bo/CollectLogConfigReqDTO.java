/*
 * Request carrying a log-collection task: schedule window, repeat interval, chosen devices and
 * collection config, with Lombok-generated accessors.
 */
package com.prirarix.pctool.plugins.collect.pojo.bo;

import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 收集日志配置请求
 *
 */
@Data
public class CollectLogConfigReqDTO {

    /**
     * Preset to LOG_COLLECT, so a fresh request is a log-collection one unless a setter changes
     * it.
     */
    private TaskPackageType type = TaskPackageType.LOG_COLLECT;
    /**
     * 定时任务 开始执行时间
     */
    private LocalDateTime scheduledTime;
    /**
     * 定时任务 结束时间
     */
    private LocalDateTime scheduledEndTime;
    /**
     * 重复时间
     */
    private Long repeatMinutes;

    /**
     * 任务选择设备列表
     */
    private List<DeviceDTO> devices;

    /**
     * 任务配置
     */
    private CollectConfigDTO collectConfigDTO;

}
