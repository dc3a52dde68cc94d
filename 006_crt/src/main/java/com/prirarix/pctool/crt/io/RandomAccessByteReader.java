/*
 * Positioned byte source. Implementations supply position, size and single-byte get. The defaults
 * build bulk reads and big-endian numbers from repeated get calls, made in order.
 */
package com.prirarix.pctool.crt.io;

public interface RandomAccessByteReader {

    void position(long pos);

    long position();

    long size();

    byte get();

    /**
     * Masks to 0 to 255 so that the shifts below do not carry a sign extension.
     */
    default int getUnsigned() {
        return get() & 0xFF;
    }

    default void get(byte[] dest, int offset, int length) {

        // Validates the range before reading, so a bad range throws before any byte is taken.
        checkBounds(offset, length, dest.length);

        final int max = offset + length;
        for (int i = offset; i < max; ++i) {
            dest[i] = get();
        }
    }

    default void get(byte[] dest) {
        get(dest, 0, dest.length);
    }

    // big-endian byte order

    default char getChar() {
        // The first byte is the high one, so bytes 0x12 and 0x34 give 0x1234.
        return (char) ((getUnsigned() << 8) + getUnsigned());
    }

    default short getShort() {
        return (short) ((getUnsigned() << 8) + getUnsigned());
    }

    default int getInt() {
        // Java evaluates operands left to right, so the first byte read lands in the top 8 bits.
        return (getUnsigned() << 24) + (getUnsigned() << 16) + (getUnsigned() << 8) + getUnsigned();
    }

    default long getLong() {
        // The low int is masked so its sign bit does not subtract from the high half. For example,
        // high 1 and low -1 give 0x1_FFFF_FFFF.
        return (((long) getInt()) << 32) + (getInt() & 0xFFFF_FFFFL);
    }

    default float getFloat() {
        return Float.intBitsToFloat(getInt());
    }

    default double getDouble() {
        return Double.longBitsToDouble(getLong());
    }

    default void checkBounds(int offset, int length, int size) {
        // Negative when any value is negative or the range overflows size
        if ((offset | length | (offset + length) | (size - (offset + length))) < 0)
            throw new IndexOutOfBoundsException("offset=" + offset + ", length=" + length + ", size=" + size);
    }

    default void checkBounds(long offset, long length, long size) {
        // Negative when any value is negative or the range overflows size
        if ((offset | length | (offset + length) | (size - (offset + length))) < 0)
            throw new IndexOutOfBoundsException("offset=" + offset + ", length=" + length + ", size=" + size);
    }

}
