/*
 * Adapts a ByteBuffer to the reader interface by forwarding each call to the buffer's relative get
 * methods. The buffer's own position, limit and byte order therefore govern every read, and size()
 * is the buffer's limit.
 */
package com.prirarix.pctool.crt.io;

import java.nio.ByteBuffer;

class ByteBufferReader implements RandomAccessByteReader {

    private final ByteBuffer buffer;

    ByteBufferReader(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void position(long newPosition) {
        // ByteBuffer positions are int, so a larger value is rejected here before the cast could
        // truncate it; negative values are left for the buffer itself to reject.
        if (Integer.MAX_VALUE < newPosition) {
            throw new IllegalArgumentException("Integer.MAX_VALUE >= newPosition");
        }
        buffer.position((int) newPosition);
    }

    @Override
    public long position() {
        return buffer.position();
    }

    @Override
    public long size() {
        return buffer.limit();
    }

    @Override
    public byte get() {
        return buffer.get();
    }

    @Override
    public void get(byte[] data, int offset, int length) {
        buffer.get(data, offset, length);
    }

    @Override
    public void get(byte[] data) {
        buffer.get(data, 0, data.length);
    }

    @Override
    public char getChar() {
        return buffer.getChar();
    }

    @Override
    public short getShort() {
        return buffer.getShort();
    }

    @Override
    public int getInt() {
        return buffer.getInt();
    }

    @Override
    public long getLong() {
        return buffer.getLong();
    }

    @Override
    public float getFloat() {
        return buffer.getFloat();
    }

    @Override
    public double getDouble() {
        return buffer.getDouble();
    }
}
