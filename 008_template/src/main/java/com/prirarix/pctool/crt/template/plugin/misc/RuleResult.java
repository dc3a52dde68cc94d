package com.prirarix.pctool.crt.template.plugin.misc;

import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;
import com.prirarix.pctool.crt.template.plugin.domain.enums.RuleType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of one plugin rule on one device.
 */
@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleResult {
    private RuleResultType ruleResultType;
    private String ruleId;
    private String ruleName;
    private RuleType ruleType;
    private String description;
    private String suggestion;
    private int scoreDeduction;

    public RuleResult(RuleResultType ruleResultType) {
        this.ruleResultType = ruleResultType;
    }
}
