package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import lombok.Data;

/**
 * 设备中高风险问题汇总的一行：同一功能项、同一结果的最高级问题，count 为命中的设备数
 */
@Data
public class FaultHighestProblemSummary {
    private int index;
    private String name;
    private String faultLevel;
    private String faultType;
    private int faultResult;
    private String resultType;
    private String description;
    private String suggestion;
    private int count;
}
