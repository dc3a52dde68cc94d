/*
 * Holds this plugin's stat path prefix and its platform plugin URI prefix.
 */
package com.prirarix.pctool.toolkit.medical.util;

public class MedicalContants {
	public final static String STAT_PREFIX = "pctool/com.prirarix.pctool.toolkit.medical/";

	public final static String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.toolkit.medical";
}
