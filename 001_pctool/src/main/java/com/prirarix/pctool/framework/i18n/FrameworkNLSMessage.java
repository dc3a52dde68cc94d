/*
 * Holds the framework's localized message texts as public static String fields on a subclass of
 * AbstractNlsMessage. No field here has an initializer or a final modifier, so each stays null
 * until assigned at run time and can be reassigned by any code. Other classes read the fields
 * directly by name, as DefaultInternalDownloadHandler does for dialog titles and download
 * messages, so renaming or removing a field breaks those references at compile time.
 */
package com.prirarix.pctool.framework.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

/*
 * @description 客户端框架i18n消息包类
 */
public class FrameworkNLSMessage extends AbstractNlsMessage {

    public static String framework_convert_xml_error;

    public static String framework_parse_xml_error;

    public static String framework_load_xml_error;

    public static String framework_no_login_username;

    public static String framework_nothing;

    public static String framework_error_hmac_md5;

    public static String framework_error_file_downloading;

    public static String framework_error_file_download_exception;

    /**
     * Shown as the success text when a finished download has no save path; the var variant below
     * replaces it when a path exists.
     */
    public static String framework_error_file_download_success;

    /**
     * Used as a String.format template with exactly one argument, the saved file's name. A null
     * value makes String.format throw NullPointerException, and a second format specifier throws
     * MissingFormatArgumentException.
     */
    public static String framework_error_file_var_download_success;

    public static String framework_error_file_download_cancel;

    /**
     * Failure counterpart of the plain success text, shown when a failed download has no save
     * path.
     */
    public static String framework_error_file_download_fail;

    /**
     * Follows the same one-argument template rule as the success variant and receives the file
     * name of a failed download.
     */
    public static String framework_error_file_var_download_fail;

    public static String framework_error_file_not_empty;

    public static String framework_error_http_failed;

    public static String framework_error_handler_no_found;

    public static String framework_error_regedit_access_failed;

    public static String framework_error_regedit_operate_failed;

    public static String framework_error_convert_param;

    public static String framework_error_compile_with_cefparam;

    public static String framework_error_cefmethod_no_found;

    public static String framework_error_window_label_not_found;

    public static String framework_error_uri_no_valid;

    public static String framework_error_root_node_not_found;

    public static String framework_error_instance;

    public static String framework_error_uicomponents_generic;

    public static String framework_error_build_web_window_failed;

    public static String framework_error_handle_close_event_failed;

    public static String framework_error_result_not_null;

    public static String framework_error_already_set_msg_handler;

    public static String framework_error_no_set_window_handler;

    public static String framework_error_do_not_repeat;

    public static String framework_error_build_window_failed;

    public static String framework_error_unsupport_moretime_menu;

    public static String framework_error_set_menu_first;

    public static String framework_error_bind_window_handler_failed;

    public static String framework_error_bind_window_forbid_update;

    public static String framework_error_md5_verify_failed;

    public static String framework_error_close_stream_failed;

    public static String framework_error_send_pkg_count_zero;

    public static String framework_error_warn_tips;

    public static String framework_error_no_fx_thread;

    public static String framework_error_protocol_must_lowercase;

    public static String framework_error_memory_low;

    public static String framework_error_cpu_higher;

    public static String framework_msg_push_type_doc;

    public static String framework_msg_push_type_video;

    public static String framework_msg_push_type_href;

    public static String framework_msg_push_type_text;

    public static String framework_msg_push_type_point;

    public static String framework_msg_user_type_guest;

    public static String framework_msg_user_type_partner;

    public static String framework_msg_user_type_original_engineer;

    public static String framework_msg_user_type_xiao_rui;

    public static String framework_msg_user_type_extent;

    public static String framework_msg_download_state_standby;

    public static String framework_msg_download_state_downloading;

    public static String framework_msg_download_state_downloaded;

    public static String framework_msg_download_state_cancelling;

    public static String framework_msg_download_state_cancelled;

    public static String framework_msg_download_state_aborted;

    public static String framework_msg_download_state_filenotfound;

    public static String framework_msg_download_state_notnetwork;

    public static String framework_msg_download_type_range;

    public static String framework_msg_download_type_normal;

    public static String framework_login_event_login;

    public static String framework_login_event_logout;

    public static String framework_unknown;

    /**
     * Title of the dialog raised after a download finishes with state 1.
     */
    public static String framework_tips;

    /**
     * Title of the dialog raised for download states below -1, paired with the ERROR tip type.
     */
    public static String framework_error;

    public static String framework_warn;

    public static String framework_error_tips;

    public static String framework_setting_trigger_setting;

    public static String framework_setting_trigger_popover;

    public static String framework_program_has_no_exit_message;

    public static String framework_program_exclusive_message;

    public static String framework_error_user_empty;

    public static String framework_os_name;

    public static String framework_no_cpu_id_msg;

    public static String framework_application_name;

    public static String framework_network_error_tips;

    public static String framework_disconnect_network_tips;

    public static String framework_current;

    public static String framework_time;

    public static String framework_all_files;



}
