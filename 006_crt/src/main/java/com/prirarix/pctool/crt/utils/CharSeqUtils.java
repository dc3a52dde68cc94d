/*
 * Substring search over any CharSequence with optional case folding, plus whitespace-blank checks.
 */
package com.prirarix.pctool.crt.utils;

public class CharSeqUtils {

    private CharSeqUtils() {
    }

    /**
     * Tries candidates in array order and returns the first one that occurs anywhere, not the
     * earliest hit. For example, "disk error" with {"fail", "err"} gives number 1 and index 5; if
     * nothing is found, the result is null.
     */
    public static <T extends CharSequence> Position findStrings(CharSequence data, T[] contains, boolean ignoreCase) {
        for (int i = 0, len = contains.length; i < len; i++) {
            int index = indexOf(data, contains[i], ignoreCase);
            if (index > -1) {
                return new Position(i, index);
            }
        }
        return null;
    }

    /**
     * Scans every start offset. A null or too-long contain gives -1, and an empty one gives 0.
     */
    public static int indexOf(CharSequence data, CharSequence contain, boolean ignoreCase) {
        if (data == null || contain == null) {
            return -1;
        }
        if (contain.length() > data.length()) {
            return -1;
        }
        int cCount = contain.length();
        int lastIndex = data.length() - cCount;
        for (int start = 0; start <= lastIndex; ++start) {
            if (matchesAt(data, ignoreCase, start, contain, 0, cCount)) {
                return start;
            }
        }
        return -1;
    }

    private static boolean matchesAt(CharSequence data, boolean ignoreCase, int dStart,
                                     CharSequence contain, int cStart, int cCount) {
        if (cStart < 0 || dStart < 0
                || dStart > (long) data.length() - cCount
                || cStart > (long) contain.length() - cCount) {
            return false;
        }
        while (cCount-- > 0) {
            char c1 = data.charAt(dStart++);
            char c2 = contain.charAt(cStart++);
            if (c1 == c2) {
                continue;
            }
            // Compares the upper-case forms first and then the lower-case forms of those. So 'a'
            // and 'A' match at the first step, and letters with uneven case mappings get a second
            // chance.
            if (ignoreCase) {
                char u1 = Character.toUpperCase(c1);
                char u2 = Character.toUpperCase(c2);
                if (u1 == u2) {
                    continue;
                }
                if (Character.toLowerCase(u1) == Character.toLowerCase(u2)) {
                    continue;
                }
            }
            return false;
        }
        return true;
    }

    public static boolean isBlank(final CharSequence cs) {
        int strLen;
        // Whitespace follows Character.isWhitespace, so " \t\n" is blank but a no-break space is
        // not.
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(final CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * number is the position in the contains array and index is the offset in data; only
     * findStrings creates one.
     */
    public static class Position {
        public final int number;
        public final int index;

        private Position(int number, int index) {
            this.number = number;
            this.index = index;
        }
    }
}
