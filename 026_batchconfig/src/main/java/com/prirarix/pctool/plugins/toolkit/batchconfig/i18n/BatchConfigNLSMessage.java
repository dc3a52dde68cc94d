/*
 * Declares the localized message texts of the batch configuration plugin as public static String
 * fields on a subclass of AbstractNlsMessage. The fields carry no initial values, so each one
 * stays null until it is assigned, and any code that reads a field earlier gets null. The enums
 * TaskBundleState, TaskBundleType and TaskMatchType copy several of these fields into their
 * constants when they are first initialized, so those fields must be assigned before any of the
 * enums is touched. Because the fields are not final, reassigning one later changes what direct
 * readers see but not the labels already held by the enums.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

// Localized texts of the batch configuration plugin, filled in by field name.
public class BatchConfigNLSMessage extends AbstractNlsMessage {
    /**
     * The field name is the key the text is filled in by, so renaming a field changes which text
     * it receives and breaks every reference to it, including the enum constructors.
     */
    public static String batch_config_task_list;
    /**
     * Label of TaskBundleType.DEFAULT; it must stay distinct from batch_config_scheduled_task
     * below, since TaskBundleType.get(String) returns the first constant whose label is equal.
     */
    public static String batch_config_default;
    public static String batch_config_scheduled_task;
    public static String batch_config_task_name_format;
    public static String batch_config_task_details_page;
    public static String batch_config_cancel_and_close_page;
    public static String batch_config_task_execution;
    public static String batch_config_open_single_task_config;
    public static String batch_config_execute_task;
    public static String batch_config_cancel_task_package;
    public static String batch_config_delete_task_package;
    public static String batch_config_new_device_batch_configuration_task;
    public static String batch_config_export_task_list;
    public static String batch_config_data_exception;
    public static String batch_config_update_device_connection_info;
    public static String batch_config_task_creation_failed;
    public static String batch_config_device_info_update_failed_colon;
    public static String batch_config_failed_to_get_device_ip;
    public static String batch_config_build_serial_port_address_failed_colon;
    public static String batch_config_compatibility_data_failed;
    public static String batch_config_load_template_driver_exception;
    public static String batch_config_load_template_driver_failed;
    public static String batch_config_build_serial_port_address_failed;
    public static String batch_config_prompt;
    /**
     * Labels of TaskMatchType.BY_ORDER and BY_SN; if both held the same text, get(String) would
     * always return BY_ORDER.
     */
    public static String batch_config_sequential_distribution;
    public static String batch_config_exact_serial_number_match;
    public static String batch_config_already_executed;
    public static String batch_config_save_failed_check;
    public static String batch_config_task_execution_data_save_failed;
    /**
     * Used as the label of TaskBundleState.EXEC_WAITED, code 8.
     */
    public static String batch_config_pending_execution;
    public static String batch_config_task_execution_failed;
    public static String batch_config_delivery_operations_toolbox;
    public static String batch_config_device_batch_configuration_line;
    public static String batch_config_delivery_operations_toolbox_line;


    /**
     * Fields from here on serve the same role as those above; blank lines between blocks only
     * group them and change nothing at run time.
     */
    public static String batch_config_device;
    public static String batch_config_task_name_format_txt;
    public static String batch_config_view_command;
    public static String batch_config_view_config;
    public static String batch_config_view_log;
    public static String batch_config_task_details_real_time_status;
    public static String batch_config_task_execution_failed_colon;
    public static String batch_config_log_generation_failed;
    public static String batch_config_log_creation_failed;
    public static String batch_config_export_task_logs;
    public static String batch_config_task_details_view_commands;
    public static String batch_config_task_details_view_config;
    public static String batch_config_task_details_view_log;
    /**
     * Label of TaskBundleState.PROGRESS (code 1); the field names for the state labels do not
     * follow the constant names, so check the enum before renaming or reusing one.
     */
    public static String batch_config_inspection;
    public static String batch_config_pending_test_tasks;
    /**
     * The cancelled, completed-successfully and in-progress texts below label TaskBundleState
     * CANCEL (4), COMPLETED (2) and EXECUTING (10).
     */
    public static String batch_config_cancelled;
    public static String batch_config_completed_successfully;
    public static String batch_config_abnormal_termination;
    public static String batch_config_in_progress;
    public static String batch_config_page_select_scene;
    public static String batch_config_redistribute;
    public static String batch_config_connectivity_test;
    public static String batch_config_cancel_connectivity_test;
    public static String batch_config_view_config_comparison;
    public static String batch_config_archive;
    public static String batch_config_import_config_file;
    public static String batch_config_network_exception;
    public static String batch_config_device_info_format;
    public static String batch_config_device_connection_failed;
    public static String batch_config_task_name_ip_format_txt;
    public static String batch_config_view_config_modify_config;
    public static String batch_config_login_failed;
    /**
     * Label of TaskBundleState.TIMING (6); it is a different field from
     * batch_config_scheduled_task, which labels TaskBundleType.SCHEDULED, so the two enums do not
     * share a text field.
     */
    public static String batch_config_scheduled;
    public static String batch_config_save_failed;
    public static String batch_config_config_execution_page;
    public static String batch_config_file_not_exist;
    public static String batch_config_script_execute_task;
    public static String batch_config_device_batch_configuration;
    public static String batch_config_try_device_connection_failed;
    public static String batch_config_connecting_device;
    /**
     * Label of TaskBundleState.TIMING_COMPLETED (7).
     */
    public static String batch_config_scheduled_end;
    public static String batch_config_file_not_found;
    public static String batch_config_logs_generated_colon;
    public static String batch_config_logging_in;
    public static String batch_config_log_generation;
    public static String batch_config_all_devices_online;
    public static String batch_config_device_connection_failed_check;
    public static String batch_config_device_connected_configuring;
    public static String batch_config_device_login_failed;
    public static String batch_config_execution_failed;
    public static String batch_config_read_config_file_content;
    /**
     * Label of TaskBundleState.CANCELING (5); it must differ from batch_config_cancelled, or
     * TaskBundleState.get(String) would resolve both texts to CANCEL, which is declared earlier.
     */
    public static String batch_config_cancelling;
    public static String batch_config_open_config_script_window;
    public static String batch_config_config_file_generation_failed;
    public static String batch_config_export_task_as_zip;
    public static String batch_config_task_name_ip_format;
    public static String batch_config_task_name_customer_ip_format;
    public static String batch_config_task_not_found;
    public static String batch_config_task_name_ip_format_txt_1;
    public static String batch_config_file_upload_failed;
    public static String batch_config_task_details_view_config_comparison;
    public static String batch_config_open_config_command_window;
    public static String batch_config_open_command_parameters_folder;
    public static String batch_config_open_config_comparison_window;
    public static String batch_config_no_matching_config_files;
    public static String batch_config_view_config_failed;
    public static String batch_config_view_config_failed_file_not_found;
    public static String batch_config_open_view_modify_config_window;
    public static String batch_config_open_view_modify_config_window_new_task;
    public static String batch_config_open_scene_selection_page;
    public static String batch_config_modify_config_failed;
    public static String batch_config_timestamped_log;
    public static String batch_config_command_preview;
    public static String batch_config_command_execution_exception;

    public static String batch_config_default_password_set_failed;
    public static String batch_config_rollback_failed;
    public static String batch_config_load_scheduled_task_failed;
    public static String batch_config_config_reading_failed;
    public static String batch_config_serial_number_match_failed;
    public static String batch_config_write_config_failed;
    public static String batch_config_device_info_update_failed;
    public static String batch_config_command_empty;
    public static String batch_config_failure_count;
    public static String batch_config_logs_generated;
    public static String batch_config_import_script;
    public static String batch_config_write_config_failed_disk_space;
    public static String batch_config_save_as;
    public static String batch_config_device_already_configured;
    /**
     * Labels of TaskBundleState.COMPLETED_WITH_DIRTY (3) and FAILED (9); like every state label, a
     * null here at enum initialization leaves that constant with a null text, and get(String) then
     * throws NullPointerException on reaching it.
     */
    public static String batch_config_completed_with_exceptions;
    public static String batch_config_failure;
    public static String batch_config_open_log_path;
    public static String batch_config_log_file_creation_failed;
    public static String batch_config_open_log_file_failed;
    public static String batch_config_create_task_failed;
    public static String batch_config_unknown_exception;
    public static String batch_config_new_task;
    public static String batch_config_import_single_script;
    public static String batch_config_configuration_script;
    public static String batch_config_import_configuration_script;
    public static String batch_config_empty_command_files_ignored;
    public static String batch_config_log_creation_completed;
    public static String batch_config_upload_config_file;
    public static String batch_config_select_scene;
    public static String batch_config_local_buried_point_upload_failed;
    public static String batch_config_some_devices_offline;
    /**
     * Last field of the class; a new message needs its own public static String here under the
     * name its text is keyed by.
     */
    public static String batch_config_task_packaging_failed;
}
