package com.prirarix.pctool.plugins.backup.dto;

import com.prirarix.pctool.plugins.backup.domain.TaskPackage;
import com.prirarix.pctool.plugins.backup.enums.ScheduleRepeat;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 备份计划dto
 *
 */
@Data
public class BackupConfigDto {

    /**
     * 客户ID
     */
    private String customerId;

    /**
     * 客户名称
     */
    private String customerName;

    /**
     * 组ID
     */
    private String groupId;

    /**
     * 组名称
     */
    private String groupName;

    /**
     * 任务名称
     */
    private String taskName;

    /**
     * 设备ID集合
     */
    private List<String> deviceIds;

    /**
     * 重复计划
     */
    private ScheduleRepeat repeat;

    /**
     * 任务类型
     */
    private String taskType;

    /**
     * 计划日期
     */
    private LocalDateTime scheduledTime;

    /**
     * 定时任务包
     */
    private TaskPackage timing;
    
    /**
     * 计划结束时间
     */
    private LocalDateTime scheduledEndTime;
    
    /**
     * 重复间隔（分钟）
     */
    private Long repeatMinutes;
}
