/*
 * Holds constants for the elearning package: the statistics prefix, plugin paths and the API
 * address.
 */
package com.prirarix.pctool.setting.utils;

/**
 * elearning 硬编码
 */
public class ElearningContants {
	/**
	 * Private so the constants-only class cannot be instantiated.
	 */
	private ElearningContants() {
	}
	
	/**
	 * 百度统计第2位配置
	 */
	public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.elearning/";

	public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.elearning";

	/** home */
	public static final String HOME_BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.home";

	/**
	 * Fixed endpoint address; it uses plain http.
	 */
	public static final String EL_API = "http://learning.vendor.example/api/prosso.aspx";
}
