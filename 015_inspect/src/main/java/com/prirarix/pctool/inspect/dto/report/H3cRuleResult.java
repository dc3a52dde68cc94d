package com.prirarix.pctool.inspect.dto.report;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 规则汇总报告中的一条非正常检查项：规则名、描述、建议和报告该规则的每台设备
 */
@Data
public class H3cRuleResult {
    private String ruleName;
    private String description;
    private String suggestion;
    private List<H3cRuleResultInfo> ruleResultInfos = new ArrayList<>();

    public H3cRuleResult(String ruleName, String description, String suggestion, H3cRuleResultInfo ruleResultInfo) {
        this.ruleName = ruleName;
        this.description = description;
        this.suggestion = suggestion;
        ruleResultInfos.add(ruleResultInfo);
    }
}
