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
 * The rules of a plugin (rule-template.xml).
 */
@Data
@XmlRootElement(name = "ruleTemplate")
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleTemplate implements Serializable {
    @XmlElementWrapper(name = "rules")
    @XmlElement(name = "rule")
    private List<Rule> rules = new ArrayList<>();

    public static RuleTemplate fromXml(String xml) throws JAXBException {
        return PluginXml.fromXml(xml, RuleTemplate.class);
    }
}
