/*
 * Decorator that changes every byte read from the wrapped reader with ByteInverter.invert, while
 * position and size pass straight through.
 */
package com.prirarix.pctool.crt.io;

/**
 * 将每个字节进行取反进行读取
 *
 */
public class InvertByteRandomAccessByteReader implements RandomAccessByteReader {
    private final RandomAccessByteReader reader;

    public InvertByteRandomAccessByteReader(RandomAccessByteReader reader) {
        this.reader = reader;
    }

    @Override
    public void position(long pos) {
        reader.position(pos);
    }

    @Override
    public long position() {
        return reader.position();
    }

    @Override
    public long size() {
        return reader.size();
    }

    @Override
    public byte get() {
        // getUnsigned passes 0 to 255 to invert, and the result is narrowed back to a byte.
        return (byte) ByteInverter.invert(reader.getUnsigned());
    }

    @Override
    public void get(byte[] b, int off, int len) {
        // Bulk-reads first, then transforms just the filled range in place.
        reader.get(b, off, len);
        int max = off + len;
        for (int i = off; i < max; ++i) {
            b[i] = ByteInverter.invert(b[i]);
        }
    }
}
