/*
 * OutputStream wrapper that passes each byte through ByteInverter.invert before handing it to the
 * inner stream. flush and close delegate directly.
 */
package com.prirarix.pctool.crt.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class InvertByteOutputStream extends OutputStream {

    private final OutputStream out;

    public InvertByteOutputStream(OutputStream out) {
        Objects.requireNonNull(out);
        this.out = out;
    }


    @Override
    public void write(int b) throws IOException {
        this.out.write(ByteInverter.invert(b));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }

        int maxIndex = off + len;

        // Transforms into a fresh copy so the caller's array stays unchanged. Each call allocates
        // len bytes and makes a single write to the inner stream.
        byte[] inverted = new byte[len];
        int p = 0;

        for (int i = off; i < maxIndex; ++i) {
            inverted[p] = ByteInverter.invert(b[i]);
            p++;
        }


        this.out.write(inverted, 0, len);
    }

    @Override
    public void flush() throws IOException {
        this.out.flush();
    }

    @Override
    public void close() throws IOException {
        this.out.close();
    }
}
