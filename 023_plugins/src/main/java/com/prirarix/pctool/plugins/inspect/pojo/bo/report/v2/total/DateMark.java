package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 报告日期（报告模板的 now.year / now.month / now.day）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DateMark {
    private int year;
    private int month;
    private int day;
}
