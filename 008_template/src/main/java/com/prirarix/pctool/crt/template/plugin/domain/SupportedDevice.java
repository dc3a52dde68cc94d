package com.prirarix.pctool.crt.template.plugin.domain;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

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
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private transient PropertyChangeSupport propertyChangeSupport;

    /**
     * Tells the listeners of a bean property that it changed (riip's bean base; 024 SupportedDeviceDTO's
     * setters call it).
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
