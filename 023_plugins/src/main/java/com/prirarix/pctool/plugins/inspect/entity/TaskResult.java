package com.prirarix.pctool.plugins.inspect.entity;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.beetl.sql.core.annotatoin.AutoID;
import org.beetl.sql.core.annotatoin.Column;
import org.beetl.sql.core.annotatoin.Table;

/**
 * 任务单项结果（表 INSPECT_TASK_RESULT）：一台设备在一个任务包中的一次巡检/采集；id 由数据库生成（insert(entity, true) 读回）
 */
@Getter
@Setter
@Table(name = "INSPECT_TASK_RESULT")
public class TaskResult {
    @AutoID
    private String id;
    private String taskId;
    private String taskPackageId;
    private TaskPackageType taskType;
    private String taskTypeAdditionalInfo;
    private Date taskCreatedDate;
    private BaseTask.State taskEndState;
    private String taskAbortReason;
    private long taskElapsedSeconds;
    private Date collectStartDate;
    private Date collectEndDate;
    private Date analysisStartDate;
    private Date analysisEndDate;

    private String deviceId;
    private String deviceIp;
    private String deviceName;
    private DeviceType deviceType;
    private String deviceModel;
    private String deviceRegion;
    private String deviceRole;
    private String deviceRoleName;
    private String serialNumber;
    private String softwareVersion;
    private String hardwareVersion;
    private String patchVersion;
    private String startTime;
    private String upTime;
    /**
     * 板卡信息（JSON）
     */
    private String slots;
    /**
     * 双机：主机 / 备机信息
     */
    private String master;
    private String slaves;

    private String customerId;
    private String customerName;
    private String groupId;
    private String groupName;
    private String userId;
    private String userName;
    private UserType userType;
    private String businessType;
    private String projectCode;

    private String appPluginId;
    private Integer appPluginVersion;

    private int ruleResultAllItemsCount;
    private int ruleResultScore;
    private int ruleResultOkItemsCount;
    private int ruleResultRiskItemsCount;
    private int ruleResultProblemItemsCount;
    @Column("rule_result_to_be_comfired_items_count")
    private Integer ruleResultToBeConfirmedItemsCount;

    /**
     * 日志上传状态：0 未上传，1 已上传
     */
    private int uploadState;
    /**
     * 报告上传状态：0 未上传，1 已上传，-1 上传失败
     */
    private int uploadStateReport;
    /**
     * 离线巡检导入的日志路径
     */
    private String importLogPath;
    /**
     * 日志时间戳标记
     */
    private int logTimestampMark;
}
