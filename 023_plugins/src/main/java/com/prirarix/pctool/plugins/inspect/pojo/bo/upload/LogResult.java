package com.prirarix.pctool.plugins.inspect.pojo.bo.upload;

import java.util.Date;

import lombok.Data;

/**
 * 上传到云端的巡检日志信息（与日志压缩包一起提交）：任务、设备、客户、用户、模板和检查项统计
 */
@Data
public class LogResult {
    // 日志创建时间
    private Date taskCreatedDate;
    // 任务结束状态
    private String taskEndState;
    // 任务中断原因
    private String taskAbortReason;
    // 任务类型
    private String taskType;
    // 任务类型的附加信息
    private String taskTypeAdditionalInfo;
    // 任务耗费时间，秒
    private long taskElapsedSeconds;
    // 连接方式
    private String connectType;
    // 连接端口
    private Integer connectPort;
    // 设备
    private String deviceId;
    private String deviceName;
    private String deviceIp;
    private String deviceType;
    private String deviceModel;
    private String deviceRegion;
    private String deviceGroupName;
    private String deviceSerialNumber;
    private String deviceSoftwareVersion;
    private String deviceHardwareVersion;
    private String devicePatchVersion;
    private String deviceStartTime;
    private String deviceUpTime;
    private String deviceRole;
    private String deviceRoleName;
    private String isNetNode;
    // show clock 的输出
    private String showClock;
    // 客户
    private String customerName;
    private String customerContactPerson;
    private String customerContactPhone;
    // 用户
    private String userId;
    private String userName;
    // App版本
    private String appVersion;
    // 模板
    private String appPluginId;
    private Integer appPluginVersion;
    private String templateName;
    private Integer templateProtocol;
    private Integer templatePlatform;
    private Integer templateType;
    private String businessType;
    private String projectCode;
    // 检查项
    private int ruleResultScore;
    private int ruleResultOkItemsCount;
    private int ruleResultProblemItemsCount;
    private int ruleResultRiskItemsCount;
    private Integer ruleResultToBeConfirmedItemsCount;
    private int ruleResultAllItemsCount;
    // 使用的规则、命中的规则
    private String inspectUseRules;
    private String inspectHitRules;
    // 客户端日志文件路径
    private String clientLogPath;
}
