/*
 * Holds a list of CpuInfo entries that JAXB fills straight from the XML, since field access is
 * used, and builds one from an input stream. The loader reads through a StAX reader with DTD and
 * external entity support off, then unmarshals. Any JAXB or stream error is rethrown as one
 * JAXBException carrying the cause.
 */
package com.prirarix.pctool.home.entity;

import com.prirarix.pctool.common.entity.CpuInfo;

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

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CpuList {

    /**
     * With field access, the XML child elements bind by this field's name, cupInfoList, so
     * renaming it changes the expected XML.
     */
    private List<CpuInfo> cupInfoList;

    public List<CpuInfo> getCupInfoList() {
        return cupInfoList;
    }

    public void setCupInfoList(List<CpuInfo> cupInfoList) {
        this.cupInfoList = cupInfoList;
    }

    public static CpuList fromXmlFile(InputStream xmlInputStream) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(CpuList.class);

            // DTDs and external entities are not resolved
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(xmlInputStream);

            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // unmarshal returns Object, so the cast expects the document's root element to map to
            // CpuList.
            return (CpuList)unmarshaller.unmarshal(reader);
        } catch (JAXBException | XMLStreamException exp) {
            throw new JAXBException("从xml文件加载失败", exp);
        }
    }
}
