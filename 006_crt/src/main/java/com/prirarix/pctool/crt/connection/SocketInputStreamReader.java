package com.prirarix.pctool.crt.connection;

import com.prirarix.pctool.crt.io.RiipInputStreamReader;

import java.io.InputStream;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * SocketInputStreamReader,
 * Rewrite isClosed method to provide more detailed judgment conditions for closing
 */
class SocketInputStreamReader extends RiipInputStreamReader {

    private final Socket socket;

    /**
     * Construction method without a socket
     *
     * @param in       as the input stream
     * @param encoding text encoding
     */
    public SocketInputStreamReader(InputStream in, Charset encoding,
                                   Writer pipeWriter) {
        super(in, encoding, pipeWriter);
        this.socket = null;
    }

    public SocketInputStreamReader(Socket socket, InputStream is, Charset encoding,
                                   Writer pipeWriter) {
        super(is, encoding, pipeWriter);
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Closed when the stream is closed or the socket is closed, was never connected, or has its
     * input shut down.
     */
    @Override
    public boolean isClosed() {
        // Without a socket, only the stream's own state counts.
        Socket scoket = this.socket;
        if (null == scoket) {
            return super.isClosed();
        }
        return super.isClosed() || scoket.isClosed() ||
            !scoket.isConnected() ||
            scoket.isInputShutdown();
    }
}
