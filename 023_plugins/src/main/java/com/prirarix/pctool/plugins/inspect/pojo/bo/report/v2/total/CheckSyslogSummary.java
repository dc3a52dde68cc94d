package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import lombok.Data;

/**
 * 巡检检测指标情况 - Syslog检查
 */
@Data
public class CheckSyslogSummary {
    //级别
    private Integer checkSyslogSummaryListLevel;
    //syslog级别
    private Integer syslogLevel;
    //关键字匹配
    private String keywordMatch;
    //错误原因
    private String errorReason;
    //建议
    private String advice;
    //日志示例
    private String logExample;
    //匹配设备数量
    private Integer deviceNum;
    //匹配的设备名称，比如[192.168.11.21 192.168.11.22]
    private String device;
}
