/*
 * InputStream over the window [offset, offset + length) of a mapped buffer that reads straight
 * from the buffer and moves its position. bytesRead tracks progress within the window. reset()
 * rewinds to the window start, and reset(offset, length) moves to a new window. The buffer's
 * position is shared state, so any other use of the same buffer shifts where the next read
 * continues.
 */
package com.prirarix.pctool.crt.io;

import com.prirarix.pctool.crt.utils.I18nUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public class MappedByteBufferRangeInputStream extends InputStream {

    private final ByteBuffer buffer;
    private int length;
    private int offset;
    private int bytesRead = 0;

    public MappedByteBufferRangeInputStream(MappedByteBuffer buffer, int offset, int length) {
        this.buffer = buffer;
        this.length = length;
        this.offset = offset;
        // The position is set to 0 first so that remaining() equals the limit, which lets the
        // window check compare against the whole readable size.
        this.buffer.position(0);
        if (buffer.remaining() < offset || buffer.remaining() < offset + length - 1) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_file_remaining_seek"));
        }
        this.buffer.position(offset);
    }

    @Override
    public void reset() {
        this.bytesRead = 0;
        this.buffer.position(this.offset);
    }

    /**
     * Reuses the stream for a different window and checks it the same way as the constructor.
     */
    public void reset(int offset, int length) {
        this.bytesRead = 0;
        this.length = length;
        this.offset = offset;
        this.buffer.position(0);
        if (buffer.remaining() < offset || buffer.remaining() < offset + length - 1) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_file_remaining_seek"));
        }
        this.buffer.position(offset);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        }

        // Bounded both by what the buffer holds and by what is left of the window. For example,
        // with length 10, bytesRead 7 and len 5, 3 bytes are read and the window is marked used
        // up.
        int readB = Math.min(this.buffer.remaining(), this.length - this.bytesRead);

        if (readB == 0) {
            return -1;
        }

        if (len > readB) {
            this.buffer.get(b, off, readB);
            this.bytesRead = length;
        }
        else {
            this.buffer.get(b, off, len);
            readB = len;
            this.bytesRead += len;
        }

        return readB;

    }

    @Override
    public int read() {
        if (this.bytesRead >= this.length) {
            return -1;
        }
        this.bytesRead++;
        // Masking to 0 to 255 keeps a byte of 0xFF from being read as the end of the stream.
        return this.buffer.get() & 0xFF;
    }

}
