package com.prirarix.pctool.plugins.inspect.constants;

/**
 * 工程师报告：工作表名称、目录名称和报告生成步骤的名称（步骤名也是 ReportBuildTask 耗时预估表的键）
 */
public final class EngineerReportConstants {

    private EngineerReportConstants() {
    }

    /**
     * 工程师报告文件名中的名称
     */
    public static final String ENGINEER_REPORT_NAME = "工程师报告";

    /**
     * 汇总报告（Word/FTL）步骤
     */
    public static final String SUMMARY_REPORT = "汇总报告";

    /**
     * 首页工作表
     */
    public static final String HOME_PAGE = "首页";

    /**
     * 首页的基本信息标题
     */
    public static final String BASIC_INFO = "基本信息";

    /**
     * 设备版本信息工作表
     */
    public static final String DEVICE_VERSION_INFO = "设备版本信息";

    /**
     * 问题汇总工作表
     */
    public static final String PROBLEM_SUMMARY = "问题汇总";

    /**
     * 消息回显目录
     */
    public static final String MESSAGE_ECHO = "消息回显";

    /**
     * 消息回显链接的单元格文字
     */
    public static final String MESSAGE_LINK = "消息回显";

    /**
     * 问题项汇总工作表
     */
    public static final String PROBLEM_ITEM_SUMMARY = "问题项汇总";

    /**
     * 检查项说明工作表
     */
    public static final String CHECKED_ITEM_DESC = "检查项说明";

    /**
     * 检查项明细目录
     */
    public static final String CHECKED_ITEM_DETAIL = "检查项明细";

    /**
     * 配置问题汇总工作表
     */
    public static final String CONFIG_PROBLEM_SUMMARY = "配置问题汇总";

    /**
     * 配置异常汇总工作表
     */
    public static final String CONFIG_EXCEPTION_SUMMARY = "配置异常汇总";

    /**
     * 设备异常汇总工作表
     */
    public static final String DEVICE_EXCEPTION_SUMMARY = "设备异常汇总";

    /**
     * Syslog 风险汇总工作表
     */
    public static final String SYSLOG_REPORT_SUMMARY = "Syslog风险汇总";

    /**
     * 统计报告步骤
     */
    public static final String STATISTIC_REPORT = "统计报告";

    /**
     * 单设备独立报告步骤
     */
    public static final String EACH_DEVICE_REPORT = "单设备报告";

    /**
     * 任务明细 CSV 步骤
     */
    public static final String CSV = "CSV";
}
