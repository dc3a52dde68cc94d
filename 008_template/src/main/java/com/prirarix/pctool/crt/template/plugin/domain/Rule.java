package com.prirarix.pctool.crt.template.plugin.domain;

import com.prirarix.pctool.crt.template.plugin.domain.enums.RuleType;
import com.prirarix.pctool.crt.template.plugin.domain.i18n.I18nObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.Data;

/**
 * One inspection rule of a plugin: a script that judges the collected output (see RuleService),
 * and what to report when it finds a risk or a problem.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class Rule implements Serializable {
    private String id;
    private String name;
    private RuleType ruleType;
    private String script;
    private ResultTreatment riskResultTreatment = new ResultTreatment();
    private ResultTreatment problemResultTreatment = new ResultTreatment();
    @XmlElementWrapper(name = "i18nObjects")
    @XmlElement(name = "i18nObject")
    private List<I18nObject> i18nObjects = new ArrayList<>();

    /**
     * Description, advice and score deduction reported for one kind of result.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ResultTreatment implements Serializable {
        private String description;
        private String suggestion;
        private int scoreDeduction;
    }
}
