package com.prirarix.pctool.inspect.dto.report;

import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 规则汇总报告中一台设备对某条规则的结果
 */
@Data
@AllArgsConstructor
public class H3cRuleResultInfo {
    private String deviceModel;
    private String deviceName;
    private String deviceIp;
    private String softwareVersion;
    private RuleResultType ruleResultType;
}
