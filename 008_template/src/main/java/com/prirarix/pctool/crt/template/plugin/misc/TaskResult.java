package com.prirarix.pctool.crt.template.plugin.misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * What one collect/inspect task did on one device (task-result.xml): task, device, customer, user,
 * plugin, rule counts and the scripts that failed.
 */
@Data
@XmlRootElement(name = "taskResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskResult {
    private String taskId;
    private String taskPackageId;
    private String taskType;
    private String taskTypeAdditionalInfo;
    private Date taskCreatedDate;
    private String taskEndState;
    private String taskAbortReason;
    private long taskElapsedSeconds;

    private String deviceId;
    private String deviceIp;
    private String deviceName;
    private String deviceType;
    private String deviceModel;
    private String deviceRegion;
    private String serialNumber;
    private String softwareVersion;
    private String hardwareVersion;

    private String customerId;
    private String customerName;
    private String userId;
    private String userName;

    private String appVersion;
    private String appPluginId;
    private String appPluginVersion;

    private int ruleResultAllItemsCount;
    private int ruleResultScore;
    private int ruleResultOkItemsCount;
    private int ruleResultRiskItemsCount;
    private int ruleResultProblemItemsCount;
    private int ruleResultToBeComfiredItemsCount;

    @XmlElementWrapper(name = "taskErrorList")
    @XmlElement(name = "errorRule")
    private List<ErrorRule> taskErrorList = new ArrayList<>();

    /**
     * 采集执行的命令（日志收集、配置备份）
     */
    @XmlElementWrapper(name = "commandList")
    @XmlElement(name = "command")
    private List<String> commandList;

    public static void toXmlFile(TaskResult taskResult, File file) throws IOException {
        ResultXml.toXmlFile(taskResult, file);
    }

    public static TaskResult fromXmlFile(File file) throws IOException {
        return ResultXml.fromXmlFile(file, TaskResult.class);
    }
}
