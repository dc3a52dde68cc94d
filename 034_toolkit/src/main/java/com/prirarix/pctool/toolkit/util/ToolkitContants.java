/*
 * Holds the toolkit's statistics prefix and plugin bundle path prefixes. It also loads the
 * classpath resource /tools.json into a string once, when the class is first loaded.
 */
package com.prirarix.pctool.toolkit.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolkitContants {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolkitContants.class);

    public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.toolkit/";
    public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.toolkit";
    public static final String DIFF_BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.toolkit.diff";

    /**
     * Not final and set only by the static block; it stays null if the read fails.
     */
    public static String TOOL_INFO_ARR_STR;

    static {
        InputStream inputStream = ToolkitContants.class.getResourceAsStream("/tools.json");
        try {
            // Decoded as UTF-8.
            TOOL_INFO_ARR_STR = new String(ByteStreams.toByteArray(inputStream), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // On an IOException only the error is logged, and TOOL_INFO_ARR_STR keeps its null
            // value.
            LOGGER.error("", e);
        }
    }

}
