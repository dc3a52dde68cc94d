package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import lombok.Data;

/**
 * 设备巡检检测指标情况
 */
@Data
public class CheckIndexSummary {
    //设备检测等级
    private Integer deviceCheckLevel;
    //检测点
    private String description;
    //说明
    private String explain;
    //故障等级
    private String faultLevel;
    //错误信息(错误码)
    private String errorMessage;
    //建议
    private String suggestion;
    //有检测点的设备
    private String deckPoint;
    //没有检测点的设备
    private String device;
}
