package com.prirarix.pctool.crt.connection;

import com.prirarix.pctool.crt.io.RiipOutputStreamWriter;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * SocketOutputStreamWriter,
 * Rewrite isClosed method to provide more detailed judgment conditions for closing
 */
class SocketOutputStreamWriter extends RiipOutputStreamWriter {

    private final Socket socket;

    /**
     * Construction method without a socket
     *
     * @param out      output stream
     * @param encoding text encoding
     */
    public SocketOutputStreamWriter(OutputStream out, Charset encoding) {
        super(out, encoding);
        this.socket = null;
    }

    public SocketOutputStreamWriter(Socket socket, OutputStream out, Charset encoding) {
        super(out, encoding);
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Closed when the stream is closed or the socket is closed, was never connected, or has its
     * output shut down.
     */
    @Override
    public boolean isClosed() {
        // Without a socket, only the stream's own state counts.
        Socket scoket = this.socket;
        if (null == scoket) {
            return super.isClosed();
        }
        return super.isClosed() || scoket.isClosed()
            || !scoket.isConnected() ||
            scoket.isOutputShutdown();
    }
}
