/*
 * Turns a character Reader into a byte InputStream that re-encodes the text in another charset.
 * Chars are read in blocks of up to 4096 into charBuffer. Each block is encoded as a whole, and
 * its bytes are queued in byteQueue. Both read methods hand out queued bytes before pulling more
 * text through readChunk.
 */
package com.prirarix.pctool.crt.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;

/**
 * 用于将从字节流里获取到的字节从一个字符集转换为另一个字符集
 */
public class ReEncodingInputStream extends InputStream {
    private final Reader reader;
    private final boolean closeReader;
    private final Charset charset;
    /**
     * FIFO of encoded bytes not yet returned: add appends at the tail and pop removes from the
     * head; 8192 is only an initial capacity.
     */
    private final ArrayDeque<Byte> byteQueue;
    private final char[] charBuffer;

    public ReEncodingInputStream(Reader reader, boolean closeReader, Charset charset) {
        this.reader = reader;
        this.closeReader = closeReader;
        this.charset = charset;
        this.byteQueue = new ArrayDeque<>(8192);
        this.charBuffer = new char[4096];
    }

    /**
     * Decodes inputStream with sourceCharset through a new InputStreamReader, so with closeReader
     * true, close() also closes the wrapped stream.
     */
    public ReEncodingInputStream(InputStream inputStream, Charset sourceCharset, boolean closeReader, Charset charset) {
        this.reader = new InputStreamReader(inputStream, sourceCharset);
        this.closeReader = closeReader;
        this.charset = charset;
        this.byteQueue = new ArrayDeque<>(8192);
        this.charBuffer = new char[4096];
    }


    @Override
    public int read() throws IOException {
        if (byteQueue.isEmpty()) {
            int len = reader.read(charBuffer);
            if (len > 0) {
                // Each fill encodes up to 4096 chars at once. A surrogate pair split across two
                // reader calls is completed before encoding.
                for (byte b : readChunk(len).getBytes(charset)) {
                    byteQueue.add(b);
                }
            } else {
                return len;
            }
        }
        // Masking maps the signed byte to 0..255, so a byte 0xFF comes back as 255 and is never
        // mistaken for end of stream (-1).
        return byteQueue.pop() & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (buffer == null) {
            throw new NullPointerException();
        } else if (offset < 0 || length < 0 || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            return 0;
        }
        int size = byteQueue.size();
        // Queued bytes are served without touching the reader. A short queue returns only what it
        // holds: 3 queued bytes for a request of 10 return 3, and the reader is used on the next
        // call.
        if (size >= length) {
            for (int i = offset; i < offset + length; i++) {
                buffer[i] = byteQueue.pop();
            }
            return length;
        } else if (size > 0) {
            for (int i = offset; i < offset + size; i++) {
                buffer[i] = byteQueue.pop();
            }
            return size;
        }

        int len = reader.read(charBuffer);
        if (len > 0) {
            for (byte b : readChunk(len).getBytes(charset)) {
                byteQueue.add(b);
            }
            return read(buffer, offset, length);
        }
        return len;
    }

    private String readChunk(int len) throws IOException {
        String chunk = new String(charBuffer, 0, len);
        // At end of stream a lone high surrogate stays in the chunk, and String.getBytes(Charset)
        // writes the charset's replacement bytes for it.
        if (Character.isHighSurrogate(charBuffer[len - 1])) {
            int next = reader.read();
            if (next != -1) {
                chunk += (char) next;
            }
        }
        return chunk;
    }

    @Override
    public void close() throws IOException {
        // The reader is closed only when closeReader was true; otherwise the caller keeps
        // ownership of it.
        if (closeReader) {
            reader.close();
        }
        super.close();
    }
}
