package com.prirarix.pctool.plugins.toolkit.batchconfig.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.beetl.sql.core.annotatoin.AssignID;
import org.beetl.sql.core.annotatoin.Column;
import org.beetl.sql.core.annotatoin.Table;

/**
 * 开局（入网）任务导入的一个配置文件（表 batch_config_opening_config_file）：下发到哪台设备（序列号、
 * 名称、IP、型号在下发时写入）、是否已下发、状态文本（TaskBundleState 的文本）与异常原因。
 * index 为导入顺序（从 1 起），也是其工作目录 tasks/&lt;index&gt; 的名称。
 */
@Getter
@Setter
@Table(name = "batch_config_opening_config_file")
public class BatchConfigOpeningConfigFile {

    @AssignID("SnowflakeIdStr")
    private String id;

    private String taskId; // 开局任务 id
    @Column("idx")
    private Integer index;
    private String fileName; // 文件名（不含扩展名）
    private String filePath;
    private String taskState;
    private Boolean isExecuted;
    private String deviceName;
    private String deviceIp;
    private String deviceModel;
    private String deviceSerialNumber;
    private String exceptionReason;
    private Date createTime;
    private Date updateTime;
    private Boolean isDelete;
}
