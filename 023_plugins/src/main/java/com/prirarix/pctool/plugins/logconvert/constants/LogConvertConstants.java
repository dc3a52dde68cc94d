/*
 * Constants shared by log conversion. They hold the marker strings written into converted logs and
 * a regex that captures the command text after a marker. They also hold workspace folder names, a
 * configuration key for the worker pool size, and formatters for timestamps in file names, display
 * text and date folders.
 */
package com.prirarix.pctool.plugins.logconvert.constants;

import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

/**
 * @description: 命令结果转换常量
 */
public class LogConvertConstants {
    /**
     * The private constructor blocks instantiation, because the class only holds static values.
     */
    private LogConvertConstants(){}
    /**
     * 转换后的日志的分割线
     */
    public static final String FIRST_LINE = "splitter:!---cmd\n";
    /**
     * This is the header prefix written before a plugin identifier; the text after the colon is
     * supplied where the header is written.
     */
    public static final String SECOND_LINE = "!---mark _pluginId_:";
    /**
     * 转换后的日志中命令开始标签
     */
    public static final String CMD_MARKER = "!---cmd ";
    /**
     * 正则，用于分离命令
     */
    public static final Pattern CMD_PATTERN = Pattern.compile("!---cmd\\s(.*)");

    /**
     * 工作空间目录
     */
    public static final String WORKSPACE = "workspace";

    /**
     * 转换后的日志目录
     */
    public static final java.lang.String CONVERTED_LOG_DIR = "converted-logs";

    public static final String CONVERT = "convert";
    /**
     * This is a property key to look up, not the pool size itself.
     */
    public static final String CORE_POOL_SIZE = "pctool.log.convert.pool.size";

    /**
     * 时间格式化器：年月日-时分秒
     */
    public static final DateTimeFormatter FILE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");


    /**
     * 时间格式化器：年-月-日 时:分:秒
     */
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 目录时间格式化器：年月日
     */
    public static final DateTimeFormatter FILE_DIR_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
}
