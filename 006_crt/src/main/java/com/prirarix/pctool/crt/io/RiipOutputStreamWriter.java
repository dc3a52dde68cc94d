/*
 * Wraps an OutputStream in a charset-encoding writer. Every write path first rejects a closed
 * writer with IOException, then a cancelled task with CancellationException, in that order.
 * println and print flush and record the sent text in lastCommand. write(byte[]) sends raw bytes
 * straight to the stream, and the other Writer paths keep OutputStreamWriter's buffering until a
 * flush.
 */
package com.prirarix.pctool.crt.io;

import com.prirarix.pctool.crt.base.Interrupt;
import com.prirarix.pctool.crt.utils.I18nUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.concurrent.CancellationException;

/**
 * 用于将字符按指定字符集转换为字节并写入下层的OutputStream，写入前检查流是否关闭或任务是否被中断，并记录最后发送的命令
 */
public class RiipOutputStreamWriter extends OutputStreamWriter implements Interrupt {
    private static final String cancelTaskMessage = I18nUtils.getMessage("pctool_riip_core_cancel_task");
    private static final String streamClosedMessage = I18nUtils.getMessage("pctool_riip_core_stream_closed");

    /**
     * Kept so write(byte[]) can bypass the encoder; it is the same stream the superclass encodes
     * into.
     */
    private final OutputStream outputStream;

    private volatile boolean closed = false;

    private String lastCommand;

    /**
     * Set by interrupt() and never cleared here, so afterwards every write on an open writer
     * throws CancellationException.
     */
    private volatile boolean isInterrupted = false;

    public RiipOutputStreamWriter(OutputStream outputStream, Charset charset) {
        super(outputStream, charset);
        this.outputStream = outputStream;
    }

    /**
     * 向外部写入字符串然后换行
     */
    public void println(String command) throws IOException {
        if (isClosed()) {
            throw new IOException(streamClosedMessage);
        }
        if (isInterrupted) {
            throw new CancellationException(cancelTaskMessage);
        }
        super.write(command);
        // The command ends with a carriage return only, no line feed. It is flushed so it leaves
        // at once, and lastCommand changes only after the flush succeeds.
        super.write("\r");
        super.flush();
        setLastCommand(command);
    }

    /**
     * 向外部写入字符串
     * <p>Note: 与{@link #println(String)} 方法不同的是，该方法不会在字符串输出时换行</p>
     */
    public void print(String command) throws IOException {
        if (isClosed()) {
            throw new IOException(streamClosedMessage);
        }
        if (isInterrupted) {
            throw new CancellationException(cancelTaskMessage);
        }
        super.write(command);
        super.flush();
        setLastCommand(command);
    }

    /**
     * 向外部写入字节，该方法并不经过字符转换，而是直接输出到下层的OutputStream
     */
    public void write(byte[] b) throws IOException {
        if (isClosed()) {
            throw new IOException(streamClosedMessage);
        }
        if (isInterrupted) {
            throw new CancellationException(cancelTaskMessage);
        }
        // Bytes skip the charset encoder and are flushed straight away; lastCommand is not
        // updated.
        outputStream.write(b);
        outputStream.flush();
    }

    @Override
    public void write(int c) throws IOException {
        if (isClosed()) {
            throw new IOException(streamClosedMessage);
        }
        if (isInterrupted) {
            throw new CancellationException(cancelTaskMessage);
        }
        // Unlike println and print, this method and the overrides below do not flush, so their
        // encoded output may wait in the writer's buffer until flush or close.
        super.write(c);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (isClosed()) {
            throw new IOException(streamClosedMessage);
        }
        if (isInterrupted) {
            throw new CancellationException(cancelTaskMessage);
        }
        super.write(cbuf, off, len);
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        if (isClosed()) {
            throw new IOException(streamClosedMessage);
        }
        if (isInterrupted) {
            throw new CancellationException(cancelTaskMessage);
        }
        super.write(str, off, len);
    }

    @Override
    public void write(char[] cbuf) throws IOException {
        if (isClosed()) {
            throw new IOException(streamClosedMessage);
        }
        if (isInterrupted) {
            throw new CancellationException(cancelTaskMessage);
        }
        super.write(cbuf);
    }

    @Override
    public void write(String str) throws IOException {
        if (isClosed()) {
            throw new IOException(streamClosedMessage);
        }
        if (isInterrupted) {
            throw new CancellationException(cancelTaskMessage);
        }
        super.write(str);
    }

    @Override
    public Writer append(CharSequence csq) throws IOException {
        if (isClosed()) {
            throw new IOException(streamClosedMessage);
        }
        if (isInterrupted) {
            throw new CancellationException(cancelTaskMessage);
        }
        return super.append(csq);
    }

    @Override
    public Writer append(CharSequence csq, int start, int end) throws IOException {
        if (isClosed()) {
            throw new IOException(streamClosedMessage);
        }
        if (isInterrupted) {
            throw new CancellationException(cancelTaskMessage);
        }
        return super.append(csq, start, end);
    }

    @Override
    public Writer append(char c) throws IOException {
        if (isClosed()) {
            throw new IOException(streamClosedMessage);
        }
        if (isInterrupted) {
            throw new CancellationException(cancelTaskMessage);
        }
        return super.append(c);
    }

    /**
     * 关闭流
     */
    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // Set in finally, so the writer reports closed even when closing the stream throws.
            closed = true;
        }
    }

    /**
     * 判断流是否关闭
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * 记录最后执行的命令
     */
    private void setLastCommand(String lastCommand) {
        if (lastCommand == null) {
            this.lastCommand = null;
        } else {
            // 将特殊字符转换为字面量
            this.lastCommand = lastCommand.replace("\r", "\\r")
                    .replace("\n", "\\n");
        }
    }

    @Override
    public void interrupt() {
        isInterrupted = true;
    }

    public String getLastCommand() {
        // Text of the last println or print call with line breaks escaped, without the carriage
        // return println adds; null before any such call.
        return lastCommand;
    }
}
