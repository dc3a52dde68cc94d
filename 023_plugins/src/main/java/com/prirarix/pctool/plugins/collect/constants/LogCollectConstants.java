/*
 * Holds shared log-collect strings: the prefix that listCommands extends into statistics event
 * IDs, and a platform bundle path prefix.
 */
package com.prirarix.pctool.plugins.collect.constants;

/**
 * 
 * Description: 日志采集常量类
 * 
 */
public class LogCollectConstants {
    
    private LogCollectConstants() {
    }
    /**
     * 统计数据前缀
     */
    public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.logcollect/";

    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.logcollect";
}
