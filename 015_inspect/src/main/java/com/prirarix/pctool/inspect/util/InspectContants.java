/*
 * Holds fixed prefixes: a stat path for this plugin and platform:/plugin URIs for the inspect and
 * home bundles.
 */
package com.prirarix.pctool.inspect.util;

public class InspectContants {
	public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.inspect/";

	public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.inspect";

	public static final String HOME_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.home";

}
