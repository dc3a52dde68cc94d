/*
 * Holds two shared string prefixes: one ends in a slash, and the platform:/plugin one does not.
 */
package com.prirarix.pctool.logcollect.util;

public class LogCollectContants {
    public static final String  STAT_PREFIX = "pctool/com.prirarix.pctool.logcollect/";
    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.logcollect";

}
