/*
 * Lombok @Data bean for one syslog report row: levels, matched keyword, reason, advice and
 * example.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.single;

import lombok.Data;

@Data
public class CheckSyslogReport {
    private Integer checkSyslogSummaryListLevel;
    private Integer syslogLevel;
    private String keywordMatch;
    private String errorReason;
    private String advice;
    private String logExample;
}
