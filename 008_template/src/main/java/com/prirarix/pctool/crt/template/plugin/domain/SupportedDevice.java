package com.prirarix.pctool.crt.template.plugin.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * A device model a plugin supports, with the hardware and software versions it was made for.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class SupportedDevice {
    private String model;
    private String hardware;
    private String software;
    private String lowestVersion;
    private String recommendVersion;
}
