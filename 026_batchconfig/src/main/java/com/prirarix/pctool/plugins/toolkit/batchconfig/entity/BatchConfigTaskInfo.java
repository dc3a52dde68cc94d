package com.prirarix.pctool.plugins.toolkit.batchconfig.entity;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.beetl.sql.core.annotatoin.AssignID;
import org.beetl.sql.core.annotatoin.Column;
import org.beetl.sql.core.annotatoin.Table;

/**
 * 批量配置任务包中一台设备的任务（表 BATCH_CONFIG_TASK）。index 为设备在任务包中的序号（从 1 起），
 * 也是其工作目录 tasks/&lt;index&gt; 的名称；状态按 BaseTask.State 的名称存取。
 */
@Getter
@Setter
@Table(name = "BATCH_CONFIG_TASK")
public class BatchConfigTaskInfo {

    @AssignID("SnowflakeIdStr")
    private String id;

    private String bundleId;
    @Column("idx")
    private Integer index;
    private String deviceId;
    private String deviceName;
    private String deviceModel;
    private String deviceIp;
    private String deviceSerialNumber;
    private String errorMsg;
    private BaseTask.State state;
    private String createdBy;
    private Date createdTime;
    private Boolean deleted;
}
