package com.prirarix.pctool.crt.extension.inspect.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceModelUtil {
    private DeviceModelUtil() {

    }

    // 通用型号变量 show version
    private static final Pattern systemPattern = Pattern.compile("System description\\s*:[^(]*\\((.*)\\) *By", Pattern.CASE_INSENSITIVE);
    // indoor 型号 show version
    private static final Pattern indoorPattern = Pattern.compile("System description\\s*:\\s*Prirarix\\s*indoor\\s*(\\S*)\\s*.* *By", Pattern.CASE_INSENSITIVE);
    // 带版本号的 ap 型号 show version
    private static final Pattern apVersionPattern = Pattern.compile("System description\\s*:.*((RG-AP|AP)\\S*\\s+V\\d\\s+).*By", Pattern.CASE_INSENSITIVE);
    // 特殊的 ap型号 show version
    private static final Pattern apPattern = Pattern.compile("System description\\s*:.*((RG-AP|AP)\\S*\\s+).*By", Pattern.CASE_INSENSITIVE);
    // 特殊的 am 型号 show version
    private static final Pattern amPattern = Pattern.compile("System description\\s*:.*((RG-AM|AM)\\S*).*By", Pattern.CASE_INSENSITIVE);
    // 特殊的 ibs型号 show version
    private static final Pattern ibsPattern = Pattern.compile("System description\\s*:.*(IBS\\S*).*By", Pattern.CASE_INSENSITIVE);

    /**
     * 从 show version 的输出中提取设备型号。
     * 依次按 indoor（不区分大小写）、AP（先带版本号，再不带）、IBS、AM 和通用正则匹配，
     * 没有 "System description" 或提取不到时返回 null。
     */
    public static String getDeviceModel(String showVerContent) {
        // The "System description" check is case-sensitive while every pattern is
        // case-insensitive, so output with a differently cased label is rejected here before any
        // regex runs.
        if (!showVerContent.contains("System description")) {
            return null;
        }
        String model = null;
        // Branch order matters: the test for "AP" is a plain substring check, so any text
        // containing "AP" anywhere takes the AP branch first; when no AP pattern matches, the
        // IBS, AM and generic patterns are still tried.
        if (showVerContent.toLowerCase().contains("indoor")) {
            model = findGroup(indoorPattern, showVerContent);
        } else if (showVerContent.contains("RG-AP") || showVerContent.contains("AP")) {
            // The versioned AP form is tried first so a trailing " V<digit>" stays part of the
            // model; apPattern alone would stop at the first whitespace after the model.
            model = findGroup(apVersionPattern, showVerContent);
            if (null == model) {
                model = findGroup(apPattern, showVerContent);
            }
        }
        if (null != model || showVerContent.toLowerCase().contains("indoor")) {
            return model;
        }
        if (showVerContent.contains("IBS")) {
            model = findGroup(ibsPattern, showVerContent);
        } else if (showVerContent.contains("RG-AM") || showVerContent.contains("AM")) {
            model = findGroup(amPattern, showVerContent);
        } else {
            // Generic case: the model is whatever sits inside the parentheses between "System
            // description:" and "By".
            model = findGroup(systemPattern, showVerContent);
        }

        return model;
    }

    /**
     * Returns group 1 of the first match, or null when nothing matches.
     */
    private static String findGroup(Pattern pattern, String showVerContent) {
        Matcher matcher = pattern.matcher(showVerContent);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
}
