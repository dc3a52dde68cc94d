package com.prirarix.pctool.plugins.toolkit.entity;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * What one batch upgrade task did on one device, kept as task-result.xml in the task's directory:
 * task ids (local and on the management server), device, customer, user, progress and end state.
 */
@Data
@XmlRootElement(name = "taskResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskResult {

    private String taskId;

    private String taskPackageId;

    private Integer upgradeTaskId;

    private String taskEndState;

    private Integer progress;

    private String progressText;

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

    public static void toXmlFile(TaskResult taskResult, File file) throws IOException {
        try {
            Marshaller marshaller = JAXBContext.newInstance(TaskResult.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.marshal(taskResult, file);
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }
}
