/*
 * Holds the platform plugin URI prefix used for log collection resources.
 */
package com.prirarix.pctool.toolkit.medical.util;

public class LogCollectContants {
	public final static String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.logcollect";
}
