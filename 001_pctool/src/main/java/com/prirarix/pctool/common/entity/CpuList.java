/*
 * Reads an XML stream into a CpuList of CpuInfo entries, using JAXB on top of a StAX reader with
 * DTD and external-entity support turned off. Both JAXB and stream errors leave as a JAXBException
 * that carries the framework's load-error message, with the original exception as its cause.
 */
package com.prirarix.pctool.common.entity;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * cpu信息列表实体
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CpuList {
    /**
     * With field access, JAXB binds repeated child elements named cupInfoList to this list,
     * filling each CpuInfo from its field names.
     */
    private List<CpuInfo> cupInfoList;

    public List<CpuInfo> getCupInfoList() {
        return cupInfoList;
    }

    public void setCupInfoList(List<CpuInfo> cupInfoList) {
        this.cupInfoList = cupInfoList;
    }

    /**
     * 加载xml文件数据至对象
     * @param xmlInputStream xml输入流
     * @return bean实例
     */
    public static CpuList fromXmlFile(InputStream xmlInputStream) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(CpuList.class);
            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            // 禁用 DTD 与外部实体解析
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // Set on the factory before the reader is created, so the reader made below uses them.
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(xmlInputStream);
            // The input stream is not closed here, so the caller keeps ownership of it.
            return (CpuList) marshaller.unmarshal(xmlStreamReader);
        }catch (JAXBException exp){
            throw new JAXBException(FrameworkNLSMessage.framework_load_xml_error,exp);
        }catch (XMLStreamException exp){
            // A malformed or unreadable stream raises XMLStreamException; it is rewrapped so
            // callers handle one exception type.
            throw new JAXBException(FrameworkNLSMessage.framework_load_xml_error,exp);
        }
    }
}
