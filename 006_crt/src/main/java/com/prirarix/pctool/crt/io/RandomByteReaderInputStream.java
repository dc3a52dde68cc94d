/*
 * InputStream over a window of a RandomAccessByteReader that keeps the same offset, length and
 * bytesRead bookkeeping as the file and buffer range streams. Reads move the reader's shared
 * position. close only sets a flag, after which every read and reset fails in checkClosed; the
 * underlying reader is never closed here.
 */
package com.prirarix.pctool.crt.io;

import com.prirarix.pctool.crt.utils.I18nUtils;

import java.io.IOException;
import java.io.InputStream;

public class RandomByteReaderInputStream extends InputStream {

    private final RandomAccessByteReader reader;
    private long length;
    private long offset;
    private long bytesRead = 0;
    /**
     * Set by close and checked at the start of each read and reset.
     */
    private boolean closed = false;

    public RandomByteReaderInputStream(RandomAccessByteReader reader, long offset, long length) {
        this.reader = reader;
        this.length = length;
        this.offset = offset;
        this.reader.position(0);
        if (reader.size() < offset || reader.size() < offset + length - 1) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_file_remaining_seek"));
        }

        this.reader.position(offset);
    }

    @Override
    public void reset() {
        checkClosed();
        this.bytesRead = 0;
        this.reader.position(this.offset);
    }

    /**
     * Moves to a new window of the same reader after the same size check as the constructor.
     */
    public void reset(int offset, int length) {
        checkClosed();
        this.bytesRead = 0;
        this.length = length;
        this.offset = offset;
        this.reader.position(0);
        if (reader.size() < offset || reader.size() < offset + length - 1) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_file_remaining_seek"));
        }
        this.reader.position(offset);
    }

    @Override
    public int read(byte[] b, int off, int len) {

        checkClosed();

        if (b == null) {
            throw new NullPointerException();
        }

        int readB;
        int read;
        int remaining;

        readB = len;

        // Capped at Integer.MAX_VALUE before the cast to int.
        remaining = (int) Math.min(this.length - this.bytesRead, Integer.MAX_VALUE);

        if (remaining <= 0) {
            return -1;
        }

        // For example, with length 20, bytesRead 15 and len 8, 5 bytes are read and the window is
        // marked used up.
        if (readB > remaining) {
            this.reader.get(b, off, remaining);
            this.bytesRead = this.length;
            read = remaining;
        }
        else {
            // The reader's get returns no count, so all len bytes are counted as read.
            this.reader.get(b, off, len);
            this.bytesRead += len;
            read = len;
        }

        return read;
    }

    @Override
    public int read() {

        checkClosed();

        if (this.bytesRead >= this.length) {
            return -1;
        }

        this.bytesRead++;
        // Masked to 0 to 255 so a byte of 0xFF is not taken as the end of the stream.
        return this.reader.get() & 0xFF;

    }

    @Override
    public void close() throws IOException {
        this.closed = true;
    }

    /**
     * An unchecked exception is used because read and reset here declare no IOException.
     */
    protected void checkClosed() {
        if (closed) {
            throw new NullPointerException(I18nUtils.getMessage("pctool_riip_core_file_closed"));
        }
    }
}
