/*
 * Holds one shared string constant: the platform:/plugin/ URL prefix for this webjar bundle.
 */
package com.prirarix.pctool.webjar.util;

public class WebjarContants {

	/**
	 *  平台插件的路径前缀信息
	 */
	public final static String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.webjar";
}
