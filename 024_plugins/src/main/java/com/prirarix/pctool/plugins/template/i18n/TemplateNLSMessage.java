/*
 * Declares the template plugin's message texts as public static String fields on an
 * AbstractNlsMessage subclass, one field per message, grouped roughly by task: details, import,
 * export, editing, validation and file import.
 */
package com.prirarix.pctool.plugins.template.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

/**
 * No field has an initializer, so each stays null until code outside this class assigns it; the
 * fields are also non-final, so any assignment changes the text for every caller.
 */
public class TemplateNLSMessage extends AbstractNlsMessage {
    public static String template_detail;
    public static String template_add;

    /**
     * Import, version-history and lookup messages, including checks for an empty driver, check
     * item or type and failures to fetch feature details.
     */
    public static String template_import_template_failed;
    public static String template_version_history;
    public static String template_driver_empty;
    public static String template_check_item_empty;
    public static String template_feature_no_exist;
    public static String template_get_feature_detail_failed;
    public static String template_cbg_config_feature;
    public static String template_cbg_keyword_match;
    public static String template_state_check_before;
    public static String template_cloud_desktop;
    public static String template_business_software;
    public static String template_smart_classroom;
    public static String template_type_empty;

    /**
     * Export texts: choosing a template, an incomplete template, saving, and the outcome of the
     * export.
     */
    public static String template_select_export_template;
    public static String template_is_not_complete;
    public static String template_save;

    public static String template_export_success;
    public static String template_export_failed;
    public static String template_all;

    public static String template_check_item;
    public static String template_online_product_data_empty;
    public static String template_online_get_product_url;
    public static String template_no_exists;
    public static String template_type_not_empty;

    /**
     * Editing outcomes and the preconditions checked before an edit, such as a missing id or a
     * custom template.
     */
    public static String template_edit_success;
    public static String template_edit_failed;
    public static String template_id_not_empty;
    public static String template_cannot_edit_custom;
    public static String template_no_select_feature;

    public static String template_max_feature_limit;
    public static String template_no_template;
    public static String template_parse_feature_failed;
    public static String template_parse_statistic_feature_failed;

    public static String template_msg_driver_empty;
    public static String template_msg_template_code_repeat;
    public static String template_add_template_failed;
    public static String template_add_template_success;

    /**
     * Validation of name, remark and code; the length-limit entries hold no number themselves, so
     * any limit must live in the message text or its caller.
     */
    public static String template_template_name_not_empty;
    public static String template_template_name_length_limit;
    public static String template_template_remark_length_limit;
    public static String template_template_code_not_empty;
    public static String template_template_code_length_limit;
    public static String template_delete_failed;
    public static String template_custom_template;
    public static String template_some_rules;
    public static String template_rule_no_change;
    public static String template_sync_failed;
    public static String template_exist_no_sync;

    public static String template_update_template_and_cache_driver;
    public static String template_net_offline;
    public static String template_info_empty_create_failed;

    public static String template_exist_no_repeat;
    public static String template_create_error;

    /**
     * Texts for importing template files, including whether an existing template is overwritten
     * and the need to log in first.
     */
    public static String template_file;
    public static String template_import_custom_file;
    public static String template_exist_is_cover;
    public static String template_template_data_roam;
    public static String template_import_need_login;
    public static String template_support_standard_custom;
}
