package com.prirarix.pctool.plugins.device.common.util;

import java.util.regex.Pattern;

/**
 * 校验工具
 */
public class ValidatorUtils {
    private static final Pattern IP_PATTERN = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    private ValidatorUtils() {
    }

    /**
     * 校验 IPv4 地址
     */
    public static boolean validateIp(String ip) {
        return IP_PATTERN.matcher(ip).matches();
    }
}
