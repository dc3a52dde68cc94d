package com.prirarix.pctool.plugins.inspect.util;

import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.plugins.inspect.constants.EngineerReportConstants;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>工程报告使用工具类</p>
 *
 */
public class EngineerReportUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(EngineerReportUtils.class);
    // System start time在不同设备上可能会有不同,以空格隔开: 如：System start time : MON MAY 02 13:31:56 2022
    private static final Pattern START_TIME_PATTERN = Pattern.compile("System start time\\s*:(.*)",
            Pattern.CASE_INSENSITIVE);
    // 匹配 System patch number 后的补丁版本
    private static final Pattern PATCH_VERSION_PATTERN = Pattern.compile("System patch number\\s*:(.*)",
            Pattern.CASE_INSENSITIVE);

    // System up time在不同设备上可能会有不同,以空格隔开
    private static final Pattern UP_TIME_PATTERN = Pattern.compile("System up time\\s*:(.*)", Pattern.CASE_INSENSITIVE);

    // 匹配任务描述中的slot字样
    private static final Pattern SLOT_PATTERN = Pattern.compile("(\\d+)\\.\\d+");

    private EngineerReportUtils() {
    }

    public static Pattern getStartTimePattern() {
        return START_TIME_PATTERN;
    }

    public static Pattern getUpTimePattern() {
        return UP_TIME_PATTERN;
    }

    public static Pattern getPatchVersionPattern() {
        return PATCH_VERSION_PATTERN;
    }

    public static Pattern getSlotPattern() {
        return SLOT_PATTERN;
    }


    /**
     * 处理空值
     *
     * @param value 值
     * @return 处理后的值
     */
    public static String replaceBlankVal(String value) {
        // Null, empty and whitespace-only values all become "--".
        return StringUtils.isBlank(value) ? "--" : value;
    }

    /**
     * 判断是否为槽位信息
     *
     * @param taskId 任务ID
     * @return 是否槽位信息
     */
    public static boolean isSlotTaskId(String taskId) {
        return getSlotPattern().matcher(taskId).matches();
    }

    /**
     * 获取检查项实行信息存放文件名称
     *
     * @param ruleId    检查项ID
     * @param ruleTitle 检查项标题
     * @return 检查项结果存放文件的名称
     */
    public static String getCheckedItemSummaryAddress(String ruleId, String ruleTitle) {
        String excelName = CharSequenceUtil.format("{}_{}", ruleId, filterSpecialCharacter(ruleTitle));
        // Example: "R001" and "CPU usage/high" give "R001_CPU-usage-high". Names longer than 28
        // characters keep only that prefix, so two rules sharing it map to the same file.
        return CharSequenceUtil.format("{}/{}.xlsx", EngineerReportConstants.CHECKED_ITEM_DETAIL, getEllipsisStr(excelName));
    }

    /**
     * 文件名称超长时需要用ellipsis处理
     *
     * @param str 待检查字符串
     * @return 文件名称超长时需要用ellipsis处理
     */
    public static String getEllipsisStr(String str) {
        // The result is at most 31 characters, the ellipsis included.
        return str.length() > 28 ? str.substring(0, 28) + "..." : str;
    }

    /**
     * 过滤文件名称中的特殊字符
     *
     * @param str 待过滤字符串
     * @return 过滤文件名称中的特殊字符
     */
    public static String filterSpecialCharacter(String str) {
        // Inside the class, "\\s+" means whitespace or a literal '+'. Each character is replaced
        // singly, so "a  b" becomes "a--b".
        return str.replaceAll("[\\\\/:*?\"<>|\\s+]", "-");
    }

    /**
     * 获取路由交换机内容结果存放路径
     *
     * @param address     日志信息
     * @param placeholder 路径格式模板
     * @return 文件存放路径
     */
    public static String getMessageEchoLogAddress(String address, String placeholder) {
        // The placeholder needs two {} slots, filled first with MESSAGE_ECHO and then with
        // address.
        return CharSequenceUtil.format(placeholder, EngineerReportConstants.MESSAGE_ECHO, address);
    }

    /**
     * <p>switch 日志切分</p>
     *
     * @param str 待切分的字符串
     * @return 切分完成的字符串数据
     */
    public static String[] splitString(String str) {
        // 确定分割后的部分数量
        int n = (int) Math.ceil(str.length() / 16383.0);
        // Example: 40000 characters give 3 parts of 16383, 16383 and 7234. An empty string gives
        // an empty array. Cuts fall on UTF-16 units, so a surrogate pair can be split.
        String[] substrings = new String[n];
        // 分割字符串
        int startIndex = 0;
        for (int i = 0; i < n; i++) {
            int endIndex = Math.min(startIndex + 16383, str.length());
            substrings[i] = str.substring(startIndex, endIndex);
            startIndex = endIndex;
        }
        return substrings;
    }
}
