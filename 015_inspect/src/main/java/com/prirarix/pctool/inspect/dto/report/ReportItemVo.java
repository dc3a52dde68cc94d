package com.prirarix.pctool.inspect.dto.report;

import lombok.Data;

/**
 * 报告中的一条检查项（ReportService 填充，report-template.ftl / summary-report-template.ftl 显示）
 */
@Data
public class ReportItemVo {
    // 规则编号
    private String ruleCode;
    // 检查项名称
    private String name;
    // 规则类型
    private String type;
    // 扣分
    private int riskScore;
    // 处理建议
    private String suggest;
}
