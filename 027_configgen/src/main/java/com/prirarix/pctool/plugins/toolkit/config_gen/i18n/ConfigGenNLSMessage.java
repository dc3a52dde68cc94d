/*
 * Declares the plugin's user-facing message strings as public static String fields on a subclass
 * of AbstractNlsMessage. The class has no methods, and nothing declared here assigns the fields,
 * so each reads null until it is set elsewhere. The two enums and ConfigGenConstants copy some
 * fields into their own final fields during class initialization. Those copies keep whatever the
 * source field held at that moment and do not follow later reassignment.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

@SuppressWarnings("all")
/**
 * 配置生成器i18n文案
 *
 */
public class ConfigGenNLSMessage extends AbstractNlsMessage {
    /**
     * No field has an initializer or is final. A reader sees null until the field is assigned, and
     * any class may overwrite it afterwards.
     */
    public static String config_gen_file_generation_exception;
    public static String config_gen_invalid_task_parameters;
    public static String config_gen_modify_success;
    public static String config_gen_invalid_config_template;
    public static String config_gen_config_file_not_found;
    public static String config_gen_duplicate_columns_in_variable_file;
    public static String config_gen_invalid_task_name;
    /**
     * Separate from config_gen_exception_reading_task_config, which is declared further down. The
     * two are set and read independently.
     */
    public static String config_gen_exception_reading_task_config_colon;
    public static String config_gen_invalid_variable_data_file;
    public static String config_gen_failed_to_get_cloud_template_command;
    public static String config_gen_client_not_connected;
    public static String config_gen_failed_to_get_cloud_template;
    public static String config_gen_no_data_modified;
    public static String config_gen_edit_variable_template;
    public static String config_gen_import_config_batch_task;
    public static String config_gen_exception_syncing_cloud_template_data;
    public static String config_gen_exception_exporting_data;
    public static String config_gen_error_exporting_task_config;
    public static String config_gen_error_exporting_task;
    public static String config_gen_suggest_fill_device_info;
    public static String config_gen_config_file;
    public static String config_gen_invalid_variable_data_file_format;
    public static String config_gen_string_to_clob_conversion_failed;
    /**
     * Text for VariableExcelTypeEnum.ROWS, copied when that enum first initializes.
     */
    public static String config_gen_horizontal;
    /**
     * Separate from config_gen_exception_modifying_task_config, which is declared later. Changing
     * one does not change the other.
     */
    public static String config_gen_exception_modifying_task_config_colon;
    public static String config_gen_error_exporting_data;
    public static String config_gen_excel_file_not_found;
    public static String config_gen_config_template;
    public static String config_gen_error_exporting_data_contact_dev;
    public static String config_gen_variable_template;
    public static String config_gen_error_uploading_variable_file;
    /**
     * Read by ExportFileTypeEnum.SN as its text. It is unrelated to config_gen_device_sn below,
     * which that enum does not read.
     */
    public static String config_gen_by_device_sn;
    /**
     * A distinct field from config_gen_vertical. VariableExcelTypeEnum.COLS reads only the latter.
     */
    public static String config_gen_vertical_template_generation_failed;
    public static String config_gen_config_file_batch_generator;
    public static String config_gen_generate_config_file;
    /**
     * Copied into ConfigGenConstants.EXPORT_TIPS when that class loads. A later assignment to this
     * field does not reach EXPORT_TIPS, and a null here at that moment leaves EXPORT_TIPS null.
     */
    public static String config_gen_select_export_path;
    public static String config_gen_not_logged_in;
    public static String config_gen_empty_config_template_command;
    public static String config_gen_template;
    public static String config_gen_variable_file_not_found;
    public static String config_gen_exception_uploading_config_task;
    public static String config_gen_error_exporting_data_no_variable_info;
    public static String config_gen_exception_getting_variable_data;
    public static String config_gen_fill_actual_parameter_values;
    public static String config_gen_share_success;
    public static String config_gen_suggest_fill_device_info_for_matching;
    public static String config_gen_error_exporting_variables;
    public static String config_gen_device_location;
    public static String config_gen_exception_generating_config_file;
    public static String config_gen_exception_getting_data;
    public static String config_gen_cloud_sync;
    public static String config_gen_new_config_batch_task;
    public static String config_gen_suggest_fill_device_info_by_name;
    /**
     * Text for ExportFileTypeEnum.POSITION. The enum uses this by_ key, not
     * config_gen_device_location.
     */
    public static String config_gen_by_device_location;
    public static String config_gen_error_exporting_data_file_exists;
    public static String config_gen_prompt;
    public static String config_gen_import_failed;
    public static String config_gen_variable_data_content;
    public static String config_gen_task_details_data_not_found;
    public static String config_gen_exception_uploading_to_cloud;
    public static String config_gen_download_template;
    public static String config_gen_suggest_fill_device_info_by_sn;
    public static String config_gen_new_task;
    public static String config_gen_variable_data;
    public static String config_gen_exception_generating_config_preview;
    public static String config_gen_copy_config_batch_task;
    public static String config_gen_device_identifier;
    public static String config_gen_exception_uploading_variable_file_reason;
    public static String config_gen_error_exporting_task_config_file_exists;
    public static String config_gen_excel_reader_empty;
    public static String config_gen_error_saving_config_template_info;
    public static String config_gen_customer_name;
    /**
     * Not read by ExportFileTypeEnum.IP, which takes config_gen_by_device_ip_address instead.
     */
    public static String config_gen_device_ip_address;
    public static String config_gen_device_name;
    public static String config_gen_syncing_cloud_template_data_page;
    public static String config_gen_invalid_variable_data_file_format_error;
    public static String config_gen_task_details_bson_file_not_found;
    public static String config_gen_exception_saving_config_template;
    public static String config_gen_invalid_shared_config_template_info;
    /**
     * Text for ExportFileTypeEnum.NAME, captured on the enum's first use. config_gen_device_name
     * is a different field.
     */
    public static String config_gen_by_device_name;
    /**
     * A distinct field from config_gen_horizontal. VariableExcelTypeEnum.ROWS reads only the
     * latter.
     */
    public static String config_gen_horizontal_template_generation_failed;
    public static String config_gen_import_task;
    public static String config_gen_invalid_request_parameters;
    public static String config_gen_clob_to_string_conversion_failed;
    public static String config_gen_local_save;
    public static String config_gen_exception_uploading_variable_file;
    /**
     * Text for ExportFileTypeEnum.CUSTOM, captured when that enum initializes.
     */
    public static String config_gen_custom;
    public static String config_gen_config_template_format;
    public static String config_gen_empty_variable_file_data;
    public static String config_gen_exception_reading_task_config;
    public static String config_gen_cancel_export;
    public static String config_gen_task_details_config_file_not_found;
    public static String config_gen_task_config_bson_file_not_found;
    public static String config_gen_no_matching_command_found;
    public static String config_gen_exception_syncing_cloud_data;
    public static String config_gen_generate_multiple_config_files;
    public static String config_gen_upload_success;
    public static String config_gen_exception_exporting_multiple_config_info;
    public static String config_gen_config_task_info_not_found;
    public static String config_gen_error_saving_my_config_template_info;
    public static String config_gen_no_variable_data_uploaded;
    public static String config_gen_exception_modifying_task_config;
    public static String config_gen_invalid_downloaded_variable_template_type;
    public static String config_gen_config_template_content;
    public static String config_gen_config_batch_variable_format;
    /**
     * Text for ExportFileTypeEnum.IP. If it is still null when the enum initializes, IP's text
     * stays null even after this field is later set.
     */
    public static String config_gen_by_device_ip_address;
    public static String config_gen_exception_exporting_task_config_template;
    public static String config_gen_file_to_import;
    public static String config_gen_task_name;
    public static String config_gen_import_failed_data_exception;
    public static String config_gen_online_edit_exception;
    public static String config_gen_config_generation_success;
    public static String config_gen_upload_variable_data;
    public static String config_gen_exception_sharing_config_template;
    public static String config_gen_exception_exporting_single_config_info;
    public static String config_gen_select_import_file;
    public static String config_gen_variable_name;
    /**
     * Text for VariableExcelTypeEnum.COLS, copied when that enum first initializes.
     */
    public static String config_gen_vertical;
    public static String config_gen_exception_generating_config_file_fail;
    public static String config_gen_config_batch_format;
    public static String config_gen_device_sn;
    public static String config_gen_task_details_data_not_exist;
    public static String config_gen_data;
    public static String config_gen_write_identify_device_ip_file_name;
}
