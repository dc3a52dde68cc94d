package com.prirarix.pctool.toolkit.config.misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * 一台设备一次批量配置的结果（task-result.xml）：任务、设备、客户、用户信息和下发的命令
 */
@Data
@XmlRootElement(name = "taskResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskResult {
    private String taskId;
    private String taskPackageId;
    private Date taskCreatedDate;
    private String taskEndState;
    private String taskAbortReason;
    private long taskElapsedSeconds;

    private String deviceId;
    private String deviceIp;
    private String deviceName;
    private String deviceType;
    private String deviceModel;
    private String serialNumber;
    private String softwareVersion;
    private String hardwareVersion;

    private String customerId;
    private String customerName;
    private String userId;
    private String userName;

    private String appVersion;

    // 下发的配置命令
    @XmlElementWrapper(name = "commandList")
    @XmlElement(name = "command")
    private List<String> commandList = new ArrayList<>();

    public static void toXmlFile(TaskResult taskResult, File file) throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(TaskResult.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.marshal(taskResult, file);
    }

    public static TaskResult fromXmlFile(File file) throws JAXBException {
        return (TaskResult) JAXBContext.newInstance(TaskResult.class).createUnmarshaller().unmarshal(file);
    }
}
