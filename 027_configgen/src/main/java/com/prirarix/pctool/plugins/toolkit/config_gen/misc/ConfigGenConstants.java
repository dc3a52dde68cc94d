/*
 * Holds fixed plugin values: an event module name, an export prompt copied once from
 * ConfigGenNLSMessage at class load, and a zip filename pattern.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.misc;

import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;

public class ConfigGenConstants{
    /**
     * 事件模块名称
     */
    public static final String EVENT_MODULE_NAME = "configGen";

    /**
     * 文件导出提示语
     */
    public static final String EXPORT_TIPS = ConfigGenNLSMessage.config_gen_select_export_path;

    public static final String EXPORT_ZIP_STR = "*.zip";
}
