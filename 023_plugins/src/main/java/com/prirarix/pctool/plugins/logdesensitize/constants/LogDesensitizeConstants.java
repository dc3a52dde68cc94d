/*
 * Holds the shared constants for log desensitization: the pattern and marker strings for command
 * lines, the folder names used to build output paths, the property key for pool size, and
 * date-time formatters for file names, timestamps and per-day folders.
 */
package com.prirarix.pctool.plugins.logdesensitize.constants;

import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

public class LogDesensitizeConstants {
    private LogDesensitizeConstants() {
    }

    /**
     * Group 1 captures everything after the marker and one whitespace character, so "!---cmd show
     * version" yields "show version".
     */
    public static final Pattern CMD_PATTERN = Pattern.compile("!---cmd\\s(.*)");

    public static final String WORKSPACE = "workspace";
    public static final String DESENSITIZE_LOG_DIR = "desensitize-logs";
    public static final String DESENSITIZE = "desensitize";
    public static final String DESENSITIZE_DECRYPTION_LOG_DIR = "desensitize-decryption-logs";

    public static final String CORE_POOL_SIZE = "pctool.log.desensitize.pool.size";
    public static final DateTimeFormatter FILE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter FILE_DIR_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    public static final String FIRST_LINE = "splitter:!---cmd\n";
    public static final String SECOND_LINE = "!---mark _pluginId_:";
    public static final String CMD_MARKER = "!---cmd ";

}
