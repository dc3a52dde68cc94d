/*
 * Holds the module's translatable strings as public static fields; the activator passes this class
 * to initializeMessages at bundle start, and the tray exit entry reads mainapp_extension_label.
 */
package com.prirarix.pctool.mainapp.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

/**
 * 主功能模块国际化
 */
public class MainappNLSMessages extends AbstractNlsMessage {
    public static String mainapp_extension_label;
    public static String mainapp_close_tips;
    public static String mainapp_warm_tips;
    public static String mainapp_warm_message;
    public static String mainapp_confirm;
    public static String mainapp_launcher_success;
}
