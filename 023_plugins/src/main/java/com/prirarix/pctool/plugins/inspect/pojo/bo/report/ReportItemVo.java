package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import lombok.Data;

/**
 * 报告中的一条检查项结果（规则编码、名称、故障类型、扣分、描述、建议和严重级别）
 */
@Data
public class ReportItemVo {
    private String ruleCode;
    private String name;
    private String type;
    private int riskScore;
    private String description;
    private String suggest;
    private String severityLevel;
}
