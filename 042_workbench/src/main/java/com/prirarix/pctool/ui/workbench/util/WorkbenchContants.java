/*
 * Holds the platform URI prefix of the workbench plug-in bundle.
 */
package com.prirarix.pctool.ui.workbench.util;

public class WorkbenchContants {
    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.ui.workbench";
}
