/*
 * Holds a device connection's URI plus the reader and writer built over its streams, and leaves
 * opening the link to subclasses. A subclass's open() gets the raw input and output streams, then
 * calls buildReader and buildWriter. These store the reader and writer fields that close(), the
 * log pause calls and the getters use afterwards. The optional pipe writer and screen simulation
 * are handed to the reader. Socket-based subclasses use the Socket overloads so the reader and
 * writer also watch the socket's state.
 */
package com.prirarix.pctool.crt.connection;

import com.prirarix.pctool.crt.base.LogRecorder;
import com.prirarix.pctool.crt.io.RiipInputStreamReader;
import com.prirarix.pctool.crt.io.RiipOutputStreamWriter;
import com.prirarix.pctool.crt.io.StreamGobbler;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.function.Consumer;

import javax.net.SocketFactory;

/**
 * Provide connection management, encapsulate the underlying device I/O:
 * Manage the "open" and "close" operations of the connection;
 * Create and retain reader and writer to perform read and write operations on the device;
 * If the screenSimulation class is passed, it is handed to the reader.
 */
public abstract class Connection implements LogRecorder {

    /**
     * Connect timeout in seconds from the connect.timeout system property, default 15; subclasses
     * multiply it by 1000, so 15 gives 15000 ms.
     */
    public static final int CONNECT_TIMEOUT =
        Integer.getInteger("connect.timeout", 15);

    /**
     * When true (the default), buildReader wraps the input stream in a StreamGobbler unless the
     * subclass bans it through isBanReadThread.
     */
    public final static boolean ENABLE_READ_THREAD = Boolean.parseBoolean(
        System.getProperty("riip-crt.stream.read-thread.enable", "true"));

    /**
     * When true (the default), a pipe writer that is not already a BufferedWriter is wrapped in
     * one before it reaches the reader.
     */
    public final static boolean ENABLE_LOG_BUFFER = Boolean.parseBoolean(
        System.getProperty("riip-crt.log-file.buffer.enable", "true")
    );

    protected URI uri;

    private Writer pipeWriter;

    protected ScreenSimulate screenSimulate;

    protected RiipInputStreamReader reader;

    protected RiipOutputStreamWriter writer;

    protected Consumer<Connection> connectedEvent;

    protected SocketFactory socketFactory;

    protected Connection(URI uri) {
        this.uri = uri;
    }

    protected Connection(URI uri, Writer pipeWriter) {
        this.uri = uri;
        this.pipeWriter = pipeWriter;
    }

    /**
     * Must run before pauseLogWriting or resumeLogWriting, which call the stored reader directly;
     * a null pipe writer gives the reader a null third argument.
     */
    protected void buildReader(InputStream is, Charset encoding) {
        InputStream newIs = is;
        if (ENABLE_READ_THREAD && !isBanReadThread()) {// ssh，serial
            newIs = new StreamGobbler(is);
        }
        if (pipeWriter == null) {
            reader = new RiipInputStreamReader(newIs, encoding, null);
            reader.setScreenSimulate(screenSimulate);
            return;
        }
        // A pipe writer that is already a BufferedWriter is passed as is, so it is never wrapped
        // twice; with ENABLE_LOG_BUFFER false any writer passes unwrapped.
        if (ENABLE_LOG_BUFFER && (!(pipeWriter instanceof BufferedWriter))) {
            reader = new RiipInputStreamReader(newIs, encoding,
                new BufferedWriter(pipeWriter));
        } else {
            reader = new RiipInputStreamReader(newIs, encoding,
                pipeWriter);
        }
        reader.setScreenSimulate(screenSimulate);
    }

    /**
     * Same steps as the stream-only overload, but builds a SocketInputStreamReader, whose isClosed
     * also reports closed when the socket is closed, unconnected or input-shut; a null socket
     * falls back to the plain check.
     */
    protected void buildReader(Socket socket, InputStream is, Charset encoding) {
        InputStream newIs = is;
        if (ENABLE_READ_THREAD && !isBanReadThread()) {// ssh，serial
            newIs = new StreamGobbler(is);
        }
        if (pipeWriter == null) {
            reader = new SocketInputStreamReader(socket, newIs, encoding, null);
            reader.setScreenSimulate(screenSimulate);
            return;
        }
        if (ENABLE_LOG_BUFFER && (!(pipeWriter instanceof BufferedWriter))) {
            reader = new SocketInputStreamReader(socket, newIs, encoding,
                new BufferedWriter(pipeWriter));
        } else {
            reader = new SocketInputStreamReader(socket, newIs, encoding,
                pipeWriter);
        }
        reader.setScreenSimulate(screenSimulate);
    }

    protected void buildWriter(OutputStream os, Charset encoding) {
        writer = new RiipOutputStreamWriter(os, encoding);
    }

    protected void buildWriter(Socket socket, OutputStream os, Charset encoding) {
        writer = new SocketOutputStreamWriter(socket, os, encoding);
    }

    public abstract void open() throws IOException;

    /**
     * Closes the reader, then the writer, each in its own try so a failure in one still lets the
     * other close; null checks let this run before open().
     */
    public void close() {
        try {
            if (null != reader) {
                reader.close();
            }
        } catch (Exception ignore) {
        }
        try {
            if (null != writer) {
                writer.close();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void pauseLogWriting() {
        reader.pauseLogWriting();
    }

    @Override
    public void resumeLogWriting() {
        reader.resumeLogWriting();
    }

    public URI getUri() {
        return uri;
    }

    public RiipOutputStreamWriter getWriter() {
        return writer;
    }

    public RiipInputStreamReader getReader() {
        return reader;
    }

    public Writer getPipeWriter() {
        return pipeWriter;
    }

    public ScreenSimulate getScreenSimulate() {
        return screenSimulate;
    }

    /**
     * Works before or after open(): an existing reader gets the new screen at once, otherwise
     * buildReader passes it on later; with a writer present, its last command is copied to the
     * screen.
     */
    public void setScreenSimulate(ScreenSimulate screenSimulate) {
        this.screenSimulate = screenSimulate;
        if (reader != null) {
            reader.setScreenSimulate(screenSimulate);
        }
        if (writer != null) {
            screenSimulate.setLastCommand(
                writer.getLastCommand());
        }
    }

    public Consumer<Connection> getConnectedEvent() {
        return connectedEvent;
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }

    /**
     * Subclasses return true to keep buildReader from adding a StreamGobbler.
     */
    protected boolean isBanReadThread() {
        return false;
    }

    public void setConnectedEvent(Consumer<Connection> connectedEvent) {
        this.connectedEvent = connectedEvent;
    }

    /**
     * Sets the socket factory.
     * The specified socket factory will be used to build the SSH/Telnet socket connections.
     *
     * @param socketFactory the socket factory
     */
    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }
}
