/*
 * Finds a byte sequence inside a byte array by checking every start offset in turn.
 */
package com.prirarix.pctool.crt.utils;

public class ByteArrayUtils {
    private ByteArrayUtils() {

    }

    /**
     * Returns the first offset, or -1 for null or oversized input. For example, {2,3} in
     * {1,2,3,2,3} gives 1, and an empty contain gives 0.
     */
    public static int indexOf(byte[] data, byte[] contain) {
        if (data == null || contain == null) {
            return -1;
        }
        if (contain.length > data.length) {
            return -1;
        }
        int cCount = contain.length;
        int lastIndex = data.length - cCount;
        for (int start = 0; start <= lastIndex; ++start) {
            if (matchesAt(data, start, contain, 0, cCount)) {
                return start;
            }
        }
        return -1;
    }

    private static boolean matchesAt(byte[] data, int dStart,
                                     byte[] contain, int cStart, int cCount) {
        // Bounds are compared as long so that length minus cCount cannot wrap.
        if (cStart < 0 || dStart < 0
                || dStart > (long) data.length - cCount
                || cStart > (long) contain.length - cCount) {
            return false;
        }
        while (cCount-- > 0) {
            byte c1 = data[dStart++];
            byte c2 = contain[cStart++];
            if (c1 != c2) {
                return false;
            }
        }
        return true;
    }
}
