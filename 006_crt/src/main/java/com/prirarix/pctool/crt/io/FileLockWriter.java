/*
 * Writer to a file that must first win an exclusive lock on it. The stream opens in append mode,
 * takes a non-blocking tryLock, and only then truncates the file to zero. Text is encoded with the
 * given charset, optionally through InvertByteOutputStream. Any setup failure closes both streams
 * and rethrows it as an IOException, and the lock lasts until close closes the stream.
 */
package com.prirarix.pctool.crt.io;

import cn.hutool.core.io.IoUtil;

import com.prirarix.pctool.crt.utils.I18nUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class FileLockWriter extends Writer {
    private FileOutputStream fos;
    private OutputStreamWriter writer;
    private boolean invertFileByte;

    public FileLockWriter(File file, Charset charset, boolean invert) throws IOException {

        IOException ioerr = null;

        try {
            // Opening the stream in append mode leaves the file intact until the lock is held.
            this.fos = new FileOutputStream(file, true);
            if (invert) {
                this.writer = new OutputStreamWriter(new InvertByteOutputStream(fos), charset);
            }
            else {
                this.writer = new OutputStreamWriter(fos, charset);
            }

            this.invertFileByte = invert;

            // tryLock returns null when another program holds the lock. An
            // OverlappingFileLockException, for a lock already held in this JVM, is wrapped by the
            // generic catch.
            if (this.fos.getChannel().tryLock() == null) {
                throw new IOException(I18nUtils.getMessage("pctool_riip_core_file_oneself_failed"));
            }
            // Runs only after the lock is held, so old content is dropped only by the lock owner.
            this.fos.getChannel().truncate(0);
        }
        catch (IOException e) {
            ioerr = e;
        }
        catch (Exception e) {
            ioerr = new IOException(e);
        }

        if (ioerr != null) {
            IoUtil.close(writer);
            IoUtil.close(fos);
            throw ioerr;
        }
    }

    public FileLockWriter(File file, Charset charset) throws IOException {
        this(file, charset, false);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        this.writer.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        this.writer.flush();
    }

    @Override
    public void close() throws IOException {
        // The writer is closed first so that buffered encoded chars reach fos before the file
        // stream closes.
        IoUtil.close(this.writer);
        IoUtil.close(this.fos);
    }

    public boolean isInvertFileByte() {
        return invertFileByte;
    }
}
