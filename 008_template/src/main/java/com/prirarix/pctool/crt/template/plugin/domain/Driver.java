package com.prirarix.pctool.crt.template.plugin.domain;

import com.prirarix.pctool.crt.template.plugin.domain.i18n.I18nObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The login and device-information script of a plugin (driver.xml).
 */
@Data
@XmlRootElement(name = "driver")
@XmlAccessorType(XmlAccessType.FIELD)
public class Driver implements Serializable, Comparable<Driver> {
    private String id;
    private String name;
    private String script;
    private String supportedVendor;
    @XmlElementWrapper(name = "i18nObjects")
    @XmlElement(name = "i18nObject")
    private List<I18nObject> i18nObjects = new ArrayList<>();

    /**
     * Drivers are listed by name.
     */
    @Override
    public int compareTo(Driver other) {
        return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(name, other.name);
    }

    public static Driver fromXml(String xml) throws JAXBException {
        return PluginXml.fromXml(xml, Driver.class);
    }
}
