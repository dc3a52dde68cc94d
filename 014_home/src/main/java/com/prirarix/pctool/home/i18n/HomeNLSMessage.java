/*
 * Declares the home module's localized strings as public static String fields that other code
 * reads; nothing in this class assigns them.
 */
package com.prirarix.pctool.home.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

/**
 * @explain 此类生成的i18n参数与home模块properties中的key存在对应关系，
 */
public class HomeNLSMessage extends AbstractNlsMessage {
    public static String home_module_text;
    public static String home_module_device;
    public static String home_module_inspect;
    public static String home_module_toolkit;
    public static String home_module_document;
    public static String home_module_elearning;
    public static String home_text__common_tool_configurations;
}
