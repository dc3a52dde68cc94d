package com.prirarix.pctool.toolkit.util;

/**
 * 版本号比较
 */
public class CompareUtils {

    /**
     * Compares dotted versions part by part as numbers (a missing or non-numeric part counts as 0),
     * e.g. "1.2" against "1.10" gives -1.
     *
     * @return -1 when v1 is older than v2, 0 when equal, 1 when newer
     */
    public static int compareVersion(String v1, String v2) {
        String[] a = v1 == null ? new String[0] : v1.trim().split("\\.");
        String[] b = v2 == null ? new String[0] : v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? part(a[i]) : 0;
            long y = i < b.length ? part(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long part(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
