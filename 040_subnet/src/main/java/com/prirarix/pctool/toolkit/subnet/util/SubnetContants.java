/*
 * Holds the plugin URL prefix that the image and web resource paths are built on.
 */
package com.prirarix.pctool.toolkit.subnet.util;

public class SubnetContants
{
    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.toolkit.subnet";

    public SubnetContants()
    {
    }
}
