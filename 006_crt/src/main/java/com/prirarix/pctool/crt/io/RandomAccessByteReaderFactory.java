/*
 * Static factory that picks a RandomAccessByteReader implementation by source type:
 * RandomAccessFile, ByteBuffer or byte array. The private constructor prevents instantiation.
 */
package com.prirarix.pctool.crt.io;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class RandomAccessByteReaderFactory {

    private RandomAccessByteReaderFactory() {

    }

    public static RandomAccessByteReader create(RandomAccessFile raf) {
        return new FileByteReader(raf);
    }

    public static RandomAccessByteReader create(ByteBuffer b) {
        return new ByteBufferReader(b);
    }

    public static RandomAccessByteReader create(byte[] b) {
        return new ArrayByteReader(b);
    }
}
