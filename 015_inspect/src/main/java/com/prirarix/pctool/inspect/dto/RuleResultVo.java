package com.prirarix.pctool.inspect.dto;

import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;
import com.prirarix.pctool.crt.template.plugin.domain.enums.RuleType;

import lombok.Data;

/**
 * 规则结果展示对象（InspectService.showRuleResult 从 rule-result.xml 的结果项复制，结果表和规则详情显示）
 */
@Data
public class RuleResultVo {
    private RuleResultType ruleResultType;
    private String ruleId;
    private String ruleName;
    private RuleType ruleType;
    private String description;
    private String suggestion;
    private Integer scoreDeduction;
}
