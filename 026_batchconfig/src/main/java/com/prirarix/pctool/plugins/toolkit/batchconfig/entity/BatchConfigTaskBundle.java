package com.prirarix.pctool.plugins.toolkit.batchconfig.entity;

import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleState;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.beetl.sql.core.annotatoin.AssignID;
import org.beetl.sql.core.annotatoin.Table;

/**
 * 批量配置任务包（表 BATCH_CONFIG_TASK_BUNDLE）：一次下发（或一个定时任务）的设备数、失败数、耗时与状态。
 * 列与 BatchConfigOldDataCompatibleService 的 REPLACE INTO 一致；枚举按名称存取。
 */
@Getter
@Setter
@Table(name = "BATCH_CONFIG_TASK_BUNDLE")
public class BatchConfigTaskBundle {

    @AssignID("SnowflakeIdStr")
    private String id;

    private String taskName;
    private String customerId;
    private String customerName;
    private String groupId;
    private String groupName;
    private Integer deviceCount; // 设备数量
    private Integer deviceFailedCount; // 执行失败的设备数量
    private Integer elapsedSeconds; // 耗时（秒）
    private Date beginTime;
    private Date endTime;
    private Boolean autoSave;
    private Boolean enableTimestamp;
    private Integer commandExecuteIntervalSeconds;
    private TaskBundleType type;
    private TaskBundleState state;
    private String createdBy;
    private Date createdTime;
    private Boolean deleted;
}
