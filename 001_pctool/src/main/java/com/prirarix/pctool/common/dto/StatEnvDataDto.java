/*
 * Holds a snapshot of machine, JVM, network and user details as plain fields, with Lombok
 * generating the accessors, and writes an instance to an XML file through JAXB. Field access means
 * every non-static field is bound directly, with no getters involved.
 */
package com.prirarix.pctool.common.dto;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * 运行环境信息，可导出为 xml 文件
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class StatEnvDataDto {
    private String totalMemory;
    private String freeMemory;
    private String usedMemory;
    private String memoryPer;

    private String jvmTotalMemory;
    private String jvmFreeMemory;
    private String jvmMaxMemory;
    private String jvmMemoryPer;
    private String osName;
    private int totalThread;
    private String cpuRatio;
    private String cpuFrequency;
    private String osBits;
    private int cpuCoreNum;
    private String pcIp;
    private String pcMac;
    private String motherBoardSn;
    private String csProduct;
    private String version;
    private String netIp;
    private String errMsg;

    private String loginName;
    private String pcName;
    private String username;
    private String userId;
    private String userType;
    private String diskDrive;

    private String cpuSer;
    private String cpuModel;
    private Integer cpuScore;
    private Long startupDuration;

    /**
     * Defaults to 0, so an instance that never sets it still exports a type value of 0.
     */
    private Integer type = 0;

    private String machineUuid;

    /**
     * A new JAXBContext is built on each call. Any JAXBException from context creation or
     * marshalling is rethrown as a new one that carries the localized message, with the original
     * as its cause.
     */
    public static void toXmlFile(StatEnvDataDto systemInfo, File xmlFile)
            throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(StatEnvDataDto.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            // Produces indented, line-broken XML instead of one continuous line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(systemInfo, xmlFile);
        } catch (JAXBException exp) {
            throw new JAXBException(FrameworkNLSMessage.framework_convert_xml_error, exp);
        }
    }
}
