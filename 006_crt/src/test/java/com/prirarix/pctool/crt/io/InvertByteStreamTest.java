package com.prirarix.pctool.crt.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class InvertByteStreamTest {

    @Test
    void invertedLogBytesReadBackAsWritten() throws Exception {
        byte[] text = "R1#show version\r\nRGOS 11.4 \u4e2d\u6587\r\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        try (InvertByteOutputStream out = new InvertByteOutputStream(stored)) {
            out.write(text, 0, 5);
            out.write(text[5]);
            out.write(text, 6, text.length - 6);
        }
        byte[] raw = stored.toByteArray();
        assertFalse(Arrays.equals(text, raw), "stored bytes must not be the plain text");

        byte[] back = new byte[text.length];
        try (InvertByteInputStream in = new InvertByteInputStream(new ByteArrayInputStream(raw))) {
            back[0] = (byte) in.read();
            int n = 1;
            int r;
            while (n < back.length && (r = in.read(back, n, back.length - n)) > 0) {
                n += r;
            }
        }
        assertArrayEquals(text, back);
        // the reader wrapper over a byte array gives the same bytes
        InvertByteRandomAccessByteReader reader = new InvertByteRandomAccessByteReader(RandomAccessByteReaderFactory.create(raw));
        byte[] viaReader = new byte[text.length];
        reader.get(viaReader, 0, viaReader.length);
        assertArrayEquals(text, viaReader);
    }
}
