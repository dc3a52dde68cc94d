package com.prirarix.pctool.inspect.dto.report;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 规则汇总报告中一类正常检查项：规则名和结果正常的设备数
 */
@Data
@AllArgsConstructor
public class H3cRule {
    private String ruleName;
    private int count;
}
