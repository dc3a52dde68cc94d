package com.prirarix.pctool.crt.template.plugin.domain;

import com.prirarix.pctool.crt.extension.inspect.enums.DeviceType;
import com.prirarix.pctool.crt.template.plugin.domain.enums.PluginType;
import com.prirarix.pctool.crt.template.plugin.domain.i18n.I18nObject;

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
 * An inspection plugin package (plugin-info.xml): which devices it serves.
 */
@Data
@XmlRootElement(name = "plugin")
@XmlAccessorType(XmlAccessType.FIELD)
public class Plugin implements Serializable {
    private String id;
    private String name;
    private Integer version;
    private PluginType pluginType = PluginType.DEFAULT;
    private DeviceType supportedDeviceType = DeviceType.UNKNOWN;
    private String supportedVendor;
    @XmlElementWrapper(name = "supportedDevices")
    @XmlElement(name = "supportedDevice")
    private List<SupportedDevice> supportedDevices = new ArrayList<>();
    @XmlElementWrapper(name = "i18nObjects")
    @XmlElement(name = "i18nObject")
    private List<I18nObject> i18nObjects = new ArrayList<>();

    public static Plugin fromXml(String xml) throws JAXBException {
        return PluginXml.fromXml(xml, Plugin.class);
    }

    public String toXml() throws JAXBException {
        return PluginXml.toXml(this);
    }
}
