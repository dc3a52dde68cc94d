/*
 * Holds the touchpoint's log and status texts, one public static String per message, for
 * RunSqlTouchPoint to read. The code never assigns these fields directly, so each stays null until
 * the inherited NLS base class is initialized by the activator. Some texts are used as log
 * patterns that receive arguments, so their placeholders must match the calling code.
 */
package com.prirarix.pctool.touchpoint.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

public class TouchpointNLSMessage extends AbstractNlsMessage {

    /**
     * RunSqlTouchPoint copies this field into a static final constant when that class initializes,
     * so a value set afterwards is never seen there.
     */
    public static String touchpoint_db_version_table_create_failed;

    public static String touchpoint_get_sql_entry_failed;

    public static String touchpoint_module_id_empty;

    public static String touchpoint_check_table_exist_failed;

    public static String touchpoint_get_db_version_failed;

    public static String touchpoint_execute_sql_failed;

    public static String touchpoint_no_scripts_to_execute;

    public static String touchpoint_try_execute_sql;

    /**
     * Passed to an SLF4J logger together with the elapsed milliseconds, so the text needs one {}
     * placeholder for that number to appear.
     */
    public static String touchpoint_execute_sql_time;

    public static String touchpoint_execute_sql_success;

    public static String touchpoint_execute_sql_error;

    public static String touchpoint_extract_sql_failed;

    public static String touchpoint_execute_undo_script;

    public static String touchpoint_execute_undo_success;

    public static String touchpoint_execute_undo_failed;

    public static String touchpoint_execute_script_error;

    public static String touchpoint_latest_version;

    public static String touchpoint_get_db_version_info;

    public static String touchpoint_get_db_version_result;

    public static String touchpoint_get_db_version_error;

    public static String touchpoint_filter_version_result;

    public static String touchpoint_get_jar_sql_entries;

    public static String touchpoint_jar_sql_entries;

    public static String touchpoint_create_table_start;

    public static String touchpoint_create_table_success;

    public static String touchpoint_try_undo;

    public static String touchpoint_execute_subtask;
}
