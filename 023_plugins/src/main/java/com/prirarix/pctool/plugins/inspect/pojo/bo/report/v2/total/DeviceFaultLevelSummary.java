package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import lombok.Data;

/**
 * 某一单品的设备总数和不同等级的故障设备数
 */
@Data
public class DeviceFaultLevelSummary {
    //设备总数
    private int deviceCount;
    //异常的设备数
    private int abnormal;
    //问题-紧急故障设备数
    private int problemHighest;
    //问题-严重故障设备数
    private int problemMedium;
    //问题-一般故障设备数
    private int problemMinor;
    //问题-正常设备数
    private int problemLowest;
    //风险-紧急风险
    private int riskHighest;
    //风险-严重风险
    private int riskMedium;
    //风险-一般风险
    private int riskMinor;
    //风险-无风险
    private int riskLowest;
}
