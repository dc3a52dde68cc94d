/*
 * Loads the shared script header once, at class initialisation, from a bundled resource, and falls
 * back to the SDK default on any load error; getCommonHeader returns that cached text.
 */
package com.prirarix.pctool.plugins.device.inspect.core.util;

import com.prirarix.pctool.framework.util.io.IOStreamUtils;
import com.prirarix.pctool.crt.extension.inspect.common.CollectJSHeaders;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 读取通用脚本头，读取失败时使用SDK提供的默认值
 */
public class CommonHeaderUtils {
    private static String header;

    static {
        String headerScript = "";
        // The resource is read as UTF-8 through CollectJSHeaders' class, and try-with-resources
        // closes the stream.
        try (InputStream in = CollectJSHeaders.class.getResourceAsStream("/com/prirarix/riip/core/common-header.js")) {
            assert in != null;
            headerScript = new String(IOStreamUtils.readAllBytes(in), StandardCharsets.UTF_8);
        } catch (Exception exp) {
            headerScript = CollectJSHeaders.getCommomHeader();
        }
        header = headerScript;
    }

    private CommonHeaderUtils() {
    }

    public static String getCommonHeader() {
        return header;
    }
}
