/*
 * InputStream wrapper that passes every data byte from the inner stream through
 * ByteInverter.invert, as the read-side match of InvertByteOutputStream. skip, available, mark,
 * reset and close delegate directly, so counts and positions are in the inner stream's bytes, one
 * for one.
 */
package com.prirarix.pctool.crt.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class InvertByteInputStream extends InputStream {
    private final InputStream in;

    public InvertByteInputStream(InputStream in) {
        Objects.requireNonNull(in);
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        int b = this.in.read();

        // -1 is returned unchanged so that callers still see the end of the stream.
        if (b < 0) {
            return b;
        }
        else {
            return ByteInverter.invert(b);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = this.in.read(b, off, len);
        if (n < 0) {
            return n;
        }
        else {
            // Only the n bytes actually read, starting at off, are transformed; the rest of b is
            // left as it was.
            for (int i = off, m = i + n; i < m; ++i) {
                b[i]  = ByteInverter.invert(b[i]);
            }

            return n;
        }
    }

    @Override
    public void close() throws IOException {
        this.in.close();
    }

    @Override
    public long skip(long n) throws IOException {
        return this.in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return this.in.available();
    }

    @Override
    public synchronized void mark(int readlimit) {
        this.in.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        this.in.reset();
    }

    @Override
    public boolean markSupported() {
        return this.in.markSupported();
    }
}
