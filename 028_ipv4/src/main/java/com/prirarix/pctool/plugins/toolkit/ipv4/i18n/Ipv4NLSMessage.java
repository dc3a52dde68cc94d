/*
 * Holds the localized text of the IPv4 subnet tool as public static String fields. The service
 * logs and returns these values, and the file task uses them as log messages, the worksheet name
 * and the column headers. The task copies some of them into static final fields when its class
 * initializes, so they must be set before then.
 */
package com.prirarix.pctool.plugins.toolkit.ipv4.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

public class Ipv4NLSMessage extends AbstractNlsMessage {
	public static String ipv4_subnet_data_file_generation_failed;
	
	public static String ipv4_select_download_path;
	
	public static String ipv4_serial_number;
	
	public static String ipv4_cancel_download;
	
	public static String ipv4_broadcast_address;
	
	public static String ipv4_subnet_data_download_failed;
	
	public static String ipv4_ipv4_subnet_calculation_record;
	
	public static String ipv4_subnet_data_generation_failed;
	
	public static String ipv4_first_available_address;
	
	public static String ipv4_available_address_count;
	
	public static String ipv4_subnet_data;
	
	public static String ipv4_ipv4_subnet_calculator;
	
	public static String ipv4_max_address_count;
	
	public static String ipv4_last_available_address;
	
	public static String ipv4_network_address;
	
	public static String ipv4_download_failed_folder_occupied;
}
