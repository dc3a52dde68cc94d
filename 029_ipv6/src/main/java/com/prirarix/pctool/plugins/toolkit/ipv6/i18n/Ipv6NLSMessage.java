/*
 * Holds the localized text for the IPv6 subnet tool as public static String fields with no
 * initializers. The shown code reads them as sheet names, column headings and log and error
 * messages, so each must be filled before those uses.
 */
package com.prirarix.pctool.plugins.toolkit.ipv6.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

public class Ipv6NLSMessage extends AbstractNlsMessage {
    public static String ipv6_subnet_calculator;
    public static String ipv6_available_address_count;
    public static String ipv6_first_available_address;
    public static String ipv6_last_available_address;
    /**
     * These five fields, from here to ipv6_available_address_count, form the heading row of both
     * exported sheets, in the order the task lists them.
     */
    public static String ipv6_serial_number;
    public static String ipv6_new_subnet;
    public static String ipv6_extend_address;
    public static String ipv6_compress_address;
    public static String ipv6_subnet_calculator_subnet_calculation;
    public static String ipv6_subnet_calculator_subnet_division;
    public static String ipv6_select_download_path;
    public static String ipv6_subnet_calculation_record;
    public static String ipv6_subnet_data_download_failed;
    public static String ipv6_subnet_data_file_generation_failed;
    public static String ipv6_export_subnet_data_failed;
    public static String ipv6_cancel_download;
    public static String ipv6_download_failed_folder_occupied;
}
