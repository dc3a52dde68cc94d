package com.prirarix.pctool.crt.io;

/**
 * Reverses the bit order inside a byte (bit 0 becomes bit 7 ...). Applying it twice gives the byte
 * back, so the same call writes and reads the inverted-byte log files. The transform is the one
 * the log map's inverted magic number records: "RJIL" is stored as {74, 82, -110, 50}.
 */
public final class ByteInverter {

    private ByteInverter() {
    }

    /**
     * @param b an unsigned byte value, 0 to 255
     * @return the inverted value, 0 to 255
     */
    public static int invert(int b) {
        return Integer.reverse(b & 0xFF) >>> 24;
    }

    public static byte invert(byte b) {
        return (byte) invert(b & 0xFF);
    }
}
