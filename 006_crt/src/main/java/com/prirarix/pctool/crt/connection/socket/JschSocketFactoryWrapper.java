package com.prirarix.pctool.crt.connection.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Lets JSch open its sockets through a {@link SocketFactory} (a proxy factory or a {@link SocketExposure}).
 */
public class JschSocketFactoryWrapper implements com.jcraft.jsch.SocketFactory {

    private final SocketFactory socketFactory;

    public JschSocketFactoryWrapper(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return socketFactory.createSocket(host, port);
    }

    @Override
    public InputStream getInputStream(Socket socket) throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream(Socket socket) throws IOException {
        return socket.getOutputStream();
    }
}
