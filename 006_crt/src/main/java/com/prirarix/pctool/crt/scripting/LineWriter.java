/*
 * Buffered text writer for scripts; text reaches the file when the buffer fills or on close or
 * closeStream.
 */
package com.prirarix.pctool.crt.scripting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

class LineWriter implements AutoCloseable {

    private final BufferedWriter writer;

    /**
     * When append is false, the file is truncated on open.
     */
    LineWriter(File file, Charset charset, boolean append) throws IOException {
        writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file, append), charset));
    }

    public void write(String msg) throws IOException {
        writer.write(msg);
    }

    public void writeLine(String msg) throws IOException {
        writer.write(msg);
        // newLine writes the platform line separator.
        writer.newLine();
    }

    public boolean isClosed() {
        return false;
    }

    @Override
    public void close() throws Exception {
        writer.close();
    }

    public void closeStream() throws Exception {
        writer.close();
    }
}
