package com.prirarix.pctool.crt.utils;

/**
 * Escaping helpers for text that is placed into a regular expression.
 */
public final class EscapeUtils {

    private static final String REGEX_SPECIAL = "\\^$.|?*+()[]{}";

    private EscapeUtils() {
    }

    /**
     * Puts a backslash before every regex special character, so the text matches itself literally
     * and each wildcard stays a separate escaped character ("a*.txt" gives "a\*\.txt").
     */
    public static String escapeRegex(String text) {
        StringBuilder sb = new StringBuilder(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (REGEX_SPECIAL.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Same as {@link #escapeRegex(String)} (the name the older callers use).
     */
    public static String escaperRegex(String text) {
        return escapeRegex(text);
    }
}
