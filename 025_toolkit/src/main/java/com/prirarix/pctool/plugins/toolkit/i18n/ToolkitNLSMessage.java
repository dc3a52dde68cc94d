/*
 * Declares localized message texts for the toolkit plugin as public static, non-final String
 * fields on a subclass of AbstractNlsMessage, read directly by field name. Nothing in this class
 * assigns them, so each holds null unless it is filled from outside this class, and a field's name
 * is its only link to its text.
 */
package com.prirarix.pctool.plugins.toolkit.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

public class ToolkitNLSMessage extends AbstractNlsMessage {


    // 本地网测工具

    public static String toolkit_speed_test_download_or_associate;
    /**
     * Texts for the local network speed test tool. They cover downloading and unzipping the tool,
     * local IP lookup, success and failure results, service start, icon updates and the progress
     * popup.
     */
    public static String toolkit_speed_test_download_url_fetch_failed;
    public static String toolkit_speed_test_downloading;
    public static String toolkit_speed_test_file_creation_failed;
    public static String toolkit_speed_test_unzip_failed;
    public static String toolkit_speed_test_fetch_local_ip;
    public static String toolkit_speed_test_fail;
    public static String toolkit_speed_test_success;
    public static String toolkit_speed_test_redownload_tool;
    public static String toolkit_speed_test_long_duration;
    public static String toolkit_speed_test_intranet_speed_test_tool;
    public static String toolkit_speed_test_intranet_speed_test_tool_destroyed;
    public static String toolkit_speed_test_error;
    public static String toolkit_speed_test_service_start_failed;
    public static String toolkit_speed_test_update_icon_failed;
    public static String toolkit_speed_test_popup_not_found_create;
    public static String toolkit_speed_test_task_not_found;
    public static String toolkit_speed_test_command_start_popup;
    public static String toolkit_speed_test_unzipping;


    //common
    public static String toolkit_common_download_complete;
    /**
     * Messages shared by toolkit features, covering file download, save-path selection, file
     * existence checks, and queueing or cancellation states.
     */
    public static String toolkit_common_open_file_location;
    public static String toolkit_common_toolbox;
    public static String toolkit_common_all_files;
    public static String toolkit_common_replace_file_failed;
    public static String toolkit_common_file_downloading;
    public static String toolkit_common_select_save_path;
    public static String toolkit_common_error_abort;
    public static String toolkit_common_error;
    public static String toolkit_common_cancellation_in_progress;
    public static String toolkit_common_no_network;
    public static String toolkit_common_download_exception;
    // 取消
    public static String toolkit_common_cancel;
    public static String toolkit_common_file_not_exists;
    public static String toolkit_common_queuing;
    public static String toolkit_common_file_exists;
    public static String toolkit_common_downloading;
    public static String toolkit_common_cancelling;

}
