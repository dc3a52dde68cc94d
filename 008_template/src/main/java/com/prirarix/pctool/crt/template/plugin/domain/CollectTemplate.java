package com.prirarix.pctool.crt.template.plugin.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The collect steps of a plugin (collect-template.xml).
 */
@Data
@XmlRootElement(name = "collectTemplate")
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectTemplate implements Serializable {
    @XmlElementWrapper(name = "collectItems")
    @XmlElement(name = "collectItem")
    private List<CollectItem> collectItems = new ArrayList<>();

    public static CollectTemplate fromXml(String xml) throws JAXBException {
        return PluginXml.fromXml(xml, CollectTemplate.class);
    }
}
