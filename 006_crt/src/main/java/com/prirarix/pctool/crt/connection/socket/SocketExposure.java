/*
 * Wraps a SocketFactory, or the JVM default factory when none is given, and records the socket
 * from each successful creation. Callers can hand this factory to code that opens sockets out of
 * sight and then fetch that socket with getLastSocket. All five createSocket overloads resolve the
 * factory, forward the call, and store the result in one shared atomic reference. Only the latest
 * socket is kept.
 */
package com.prirarix.pctool.crt.connection.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;

/**
 * 将SocketFactory创建的Socket返回并暴露
 */
public class SocketExposure extends SocketFactory {

    /**
     * With no delegate, getSocketFactory0 falls back to SocketFactory.getDefault() on every call.
     */
    public SocketExposure() {
        delegate = null;
    }

    public SocketExposure(SocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Picks the factory per call: the delegate if one was given, otherwise the JVM default.
     */
    private SocketFactory getSocketFactory0() {
        SocketFactory delegate = this.delegate;
        return delegate == null ? getDefault() : delegate;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = getSocketFactory0().createSocket(host, port);
        // The socket is stored only after creation succeeds, so if the delegate throws, the socket
        // recorded earlier stays.
        lastSocket.set(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = getSocketFactory0().createSocket(host, port, localHost, localPort);
        lastSocket.set(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = getSocketFactory0().createSocket(host, port);
        lastSocket.set(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = getSocketFactory0().createSocket(address, port, localAddress, localPort);
        lastSocket.set(socket);
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket socket = getSocketFactory0().createSocket();
        lastSocket.set(socket);
        return socket;
    }

    /**
     * 得到最近一次创建的Socket对象
     *
     * @return Socket
     */
    public Socket getLastSocket() {
        // Returns null until some createSocket call has succeeded.
        return lastSocket.get();
    }

    /**
     * 得到当前被包装的SocketFactory
     *
     * @return SocketFactory
     */
    public SocketFactory getSocketFactory() {
        // Returns null for the no-arg constructor, not the default factory that is actually used.
        return delegate;
    }

    /**
     * Shared by all overloads, and each successful creation replaces the previous value.
     */
    private final AtomicReference<Socket> lastSocket = new AtomicReference<>();

    private final SocketFactory delegate;
}
