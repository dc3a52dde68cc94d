package com.prirarix.pctool.crt.template.plugin.misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The rule results of one task with their counts and the score (rule-result.xml).
 */
@Data
@XmlRootElement(name = "ruleResultSummary")
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleResultSummary {
    private int allItemsCount;
    private int score;
    private int okItemsCount;
    private int riskItemsCount;
    private int problemItemsCount;
    private int toBeComfiredItemsCount;
    @XmlElementWrapper(name = "resultItems")
    @XmlElement(name = "resultItem")
    private List<RuleResult> resultItems = new ArrayList<>();

    public static void toXmlFile(RuleResultSummary summary, File file) throws IOException {
        ResultXml.toXmlFile(summary, file);
    }

    public static RuleResultSummary fromXmlFile(File file) throws IOException {
        return ResultXml.fromXmlFile(file, RuleResultSummary.class);
    }
}
