/*
 * Holds the setting module's localized texts as public static String fields that other classes
 * read directly, such as the entry labels in the extension points and the compress progress
 * messages in SoftwareLogTask.
 */
package com.prirarix.pctool.setting.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

/**
 * setting模块国际化配置类
 */
public class SettingNLSMessage extends AbstractNlsMessage {

    /**
     * No field has an initializer, so each reads as null until assigned; none is final, so any
     * assignment is seen by every later reader.
     */
    public static String setting_message_open_page;
    public static String setting_video_play;
    public static String setting_general_compress_log;
    /**
     * Used as a prefix: SoftwareLogTask appends the zip file's absolute path right after this
     * text, adding no separator.
     */
    public static String setting_general_compress_log_success;
    public static String setting_general_compress_log_fail;
    public static String setting_help_doc;
    public static String setting_select_save_path;
    public static String setting_select_all_file;
    public static String setting_downloading;
    public static String setting_download_failed;
    public static String setting_cert_upload_failed;
    public static String setting_extension_point_not_found;
    public static String setting_select_save_log_path;
    public static String setting_open_dir;
    public static String setting_export_logs;
    public static String setting_tips;
    public static String setting_improve_plan;
    public static String setting_user_protocol;
    public static String setting_privacy_policy;
    public static String setting_open_system_preference_page;
    public static String setting_version_history;
    public static String setting_about_us;
    public static String setting_customer_service;
    public static String setting_help;
    public static String setting_message;
    public static String setting_software_log;
    public static String setting_system_preference;
    public static String setting_check_update;

}
