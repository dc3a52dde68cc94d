package com.prirarix.pctool.crt.template.plugin.domain;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * A device model a plugin supports, with the hardware and software versions it was made for.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class SupportedDevice implements Serializable {
    private String model;
    private String hardware;
    private String software;
    private String lowestVersion;
    private String recommendVersion;

    /**
     * Tells the listeners of a bean property that it changed (riip's bean base; 024 SupportedDeviceDTO's
     * setters call it).
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        new PropertyChangeSupport(this).firePropertyChange(propertyName, oldValue, newValue);
    }
}
