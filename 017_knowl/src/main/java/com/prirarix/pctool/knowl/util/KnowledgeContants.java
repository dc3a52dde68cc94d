package com.prirarix.pctool.knowl.util;

/**
 * 文档常量类
 *
 */

public class KnowledgeContants {

    // 文档统计日志前缀
    public static final String STAT_PREFIX       = "pctool/com.prirarix.pctool.knowledge/";
    // 模块bundle文件路径前缀
    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.knowledge";
}
