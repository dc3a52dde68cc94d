package com.prirarix.pctool.toolkit.medical.misc;

import java.io.File;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * 一台AC一次医疗零漫游巡检的结果（task-result.xml）：任务、设备、客户和用户信息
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
