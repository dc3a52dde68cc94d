package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import lombok.Data;

/**
 * 关键配置检查 / 配置命令检查表的一行（报告模板的 criticalConfigCheckList、configCommandCheckList）
 */
@Data
public class CriticalConfigCheck {
    private int index;
    /**
     * 设备名称
     */
    private String name;
    private String description;
    private String suggestion;
}
