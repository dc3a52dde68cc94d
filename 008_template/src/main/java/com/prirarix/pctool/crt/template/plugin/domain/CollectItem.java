package com.prirarix.pctool.crt.template.plugin.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * One collect step of a plugin: a script run on the device session.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectItem implements Serializable {
    private String id;
    private String name;
    private String script;
}
