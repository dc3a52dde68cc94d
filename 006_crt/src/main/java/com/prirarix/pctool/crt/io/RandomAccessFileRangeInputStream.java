/*
 * InputStream limited to length bytes starting at offset in a RandomAccessFile, reading through
 * the file's own pointer. bytesRead tracks progress. reset() seeks back to the window start, and
 * reset(offset, length) selects a new window. The file pointer is shared with any other user of
 * the same RandomAccessFile, so interleaved use moves where this stream reads.
 */
package com.prirarix.pctool.crt.io;

import com.prirarix.pctool.crt.utils.I18nUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileRangeInputStream extends InputStream {

    private final RandomAccessFile file;
    private long length;
    private long offset;
    private long bytesRead = 0;

    public RandomAccessFileRangeInputStream(RandomAccessFile file, long offset, long length) throws IOException {
        this.file = file;
        this.length = length;
        this.offset = offset;
        if (file.length() < offset || file.length() < offset + length - 1) {
            throw new IOException(I18nUtils.getMessage("pctool_riip_core_file_length_seek"));
        }

        this.file.seek(offset);
    }

    @Override
    public void reset() throws IOException {
        this.bytesRead = 0;
        this.file.seek(this.offset);
    }

    /**
     * Switches to a new window and checks it against the file length before seeking there.
     */
    public void reset(long offset, long length) throws IOException {
        this.bytesRead = 0;
        this.length = length;
        this.offset = offset;
        if (file.length() < offset || file.length() < offset + length - 1) {
            throw new IOException(I18nUtils.getMessage("pctool_riip_core_file_length_seek"));
        }
        this.file.seek(offset);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        if (b == null) {
            throw new NullPointerException();
        }

        long readB;
        int read;
        long remaining;

        readB = len;

        // For example, with length 100, bytesRead 96 and len 10, at most 4 bytes are read and the
        // window is marked used up, so the next call returns -1.
        remaining = this.length - this.bytesRead;

        if (remaining <= 0) {
            return -1;
        }

        if (readB > remaining) {
            read = this.file.read(b, off, (int) remaining);
            this.bytesRead = this.length;
        }
        else {
            read = this.file.read(b, off, len);
            // Adds the number of bytes the file actually returned.
            this.bytesRead += read;
        }

        return read;
    }

    @Override
    public int read() throws IOException {

        if (this.bytesRead == this.length) {
            return -1;
        }

        this.bytesRead++;
        // RandomAccessFile.read already returns 0 to 255, or -1 at end of file, so no masking is
        // needed.
        return this.file.read();

    }
}
