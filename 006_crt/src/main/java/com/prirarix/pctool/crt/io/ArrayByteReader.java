/*
 * Reads bytes from an in-memory array through a long cursor that position() sets and get()
 * advances by one; size() returns the limit passed in, which the one-argument constructor sets to
 * the array length.
 */
package com.prirarix.pctool.crt.io;

class ArrayByteReader implements RandomAccessByteReader {

    private final byte[] data;
    private final long limit;

    private long cursor;

    public ArrayByteReader(byte[] data) {
        this(data, 0, data.length);
    }

    public ArrayByteReader(byte[] data, long index, long limit) {
        checkBounds(index, limit, data.length);
        this.data = data;
        this.cursor = index;
        this.limit = limit;
    }

    @Override
    public void position(long newPosition) {
        checkBounds(newPosition, 1, data.length);
        this.cursor = newPosition;
    }

    @Override
    public long position() {
        return this.cursor;
    }

    @Override
    public long size() {
        return limit;
    }

    @Override
    public byte get() {
        assert cursor < Integer.MAX_VALUE;
        // The cursor is cast to int to index the array; the assert checks beforehand that it fits.
        return data[(int) cursor++];
    }
}
