/*
 * Creates sockets that reach a target host through a SOCKS5 proxy, using the sockslib client. The
 * two connected createSocket overloads build a Socks5 whose buildConnection runs connectViaProxy.
 * That opens TCP to the proxy and negotiates and runs authentication. They then send a CONNECT
 * request and return the proxy socket, which now carries the tunnelled stream. The no-arg overload
 * instead returns an unconnected ProxySocket that does the same handshake inside connect.
 * Overloads with a local bind address are unsupported.
 */
package com.prirarix.pctool.crt.connection.socket;

import com.prirarix.pctool.crt.utils.I18nUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;

import sockslib.client.CommandReplyMessage;
import sockslib.client.Socks5;
import sockslib.common.methods.GssApiMethod;
import sockslib.common.methods.NoAuthenticationRequiredMethod;
import sockslib.common.methods.SocksMethod;
import sockslib.common.methods.SocksMethodRegistry;
import sockslib.common.methods.UsernamePasswordMethod;

/**
 * 该类的要求就是，要连接到一个远程机器，通过socks5类型的代理。
 * 这个类的构造器是配置代理的ip、端口、用户名和密码。用于创建到指定主机指定端口的连接。
 *
 * <p> Socks5最后只是提供一个socket实例，之后通信都在socket
 */
public class Socks5ProxySocketClientFactory extends SocketFactory {

    static {
        // The sockslib method registry is global, so loading this class replaces whatever methods
        // were registered before with these three, for every Socks5 in the JVM.
        List<SocksMethod> methodList = new ArrayList<>();
        methodList.add(new NoAuthenticationRequiredMethod());
        methodList.add(new GssApiMethod());
        methodList.add(new UsernamePasswordMethod());

        SocksMethodRegistry.overWriteRegistry(methodList);
    }

    private final String proxyHost;
    private final int proxyPort;
    private final String username;
    private final String password;

    /**
     * Messages are resolved once, when the class loads, so the locale in effect at that moment is
     * used.
     */
    private static final String errorMessage = I18nUtils.getMessage("pctool_riip_core_socks5_error_msg");
    private static final String connectErrorMessage = I18nUtils.getMessage("pctool_riip_core_socks5_connect_error_msg");    

    /**
     * Credentials are used only when both username and password are non-null; if either is null,
     * createSocks5 and ProxySocket build a Socks5 without them.
     */
    public Socks5ProxySocketClientFactory(String proxyHost, int proxyPort, String username, String password) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.username = username;
        this.password = password;
    }

    /**
     * Replaces the library's connection step: dial the proxy with the given timeout, then
     * negotiate and perform authentication on that socket.
     */
    private static void connectViaProxy(Socks5 socks, int timeout) throws IOException {
        InetAddress proxyRemoteInetAddress = socks.getInetAddress();
        // A null address from getInetAddress raises IllegalArgumentException rather than an
        // IOException.
        if (proxyRemoteInetAddress == null) {
            throw new IllegalArgumentException(connectErrorMessage);
        }
        Socket proxySocket = socks.getProxySocket();
        // A new socket is registered on socks before connecting, so the negotiation and later
        // requests use it; an existing socket is connected only if it is not already.
        if (proxySocket == null) {
            proxySocket = socks.createProxySocket();
            socks.setProxySocket(proxySocket);
            proxySocket.connect(
                new InetSocketAddress(proxyRemoteInetAddress, socks.getPort()), timeout);
        } else if (!proxySocket.isConnected()) {
            proxySocket.connect(
                new InetSocketAddress(proxyRemoteInetAddress, socks.getPort()), timeout);
        }
        // 与代理服务器协商认证方式，然后执行该认证
        SocksMethod method = socks.getSocksMethodRequester().doRequest(
            socks.getAcceptableMethods(), proxySocket, 5);
        // Runs the negotiated method, such as the username/password exchange, against socks.
        method.doMethod(socks);
    }

    /**
     * Returns an anonymous Socks5 subclass so that buildConnection goes through connectViaProxy
     * with connectTimeout; with 0, as the createSocket methods pass, Socket.connect waits without
     * limit.
     */
    public Socks5 createSocks5(
            InetSocketAddress socksServerAddress, String username, String password, int connectTimeout) {
        if (username != null && password != null) {
            return new Socks5(socksServerAddress, username, password) {
                @Override
                public void buildConnection() throws IOException {
                    connectViaProxy(this, connectTimeout);
                }
            };
        } else {
            return new Socks5(socksServerAddress) {
                @Override
                public void buildConnection() throws IOException {
                   connectViaProxy(this, connectTimeout);
                }
            };
        }
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Each call builds a fresh Socks5 and a new connection to the proxy, and nothing is
        // pooled.
        Socks5 socks5 = createSocks5(new InetSocketAddress(proxyHost, proxyPort), username, password, 0);
        socks5.buildConnection();
        CommandReplyMessage replyMessage = socks5.requestConnect(host, port);
        // On success the returned socket is the one connected to the proxy, and reads and writes
        // on it reach host:port through the tunnel.
        if( replyMessage.isSuccess()) {
            return socks5.getProxySocket();
        }
        // The proxy's raw reply bytes are appended as a decimal list by Arrays.toString.
        throw new SocketException(errorMessage + Arrays.toString(replyMessage.getReplyBytes()));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socks5 socks5 = createSocks5(new InetSocketAddress(proxyHost, proxyPort), username, password, 0);
        socks5.buildConnection();
        // Same flow as the String overload, with an already-resolved target address sent to the
        // proxy.
        CommandReplyMessage replyMessage = socks5.requestConnect(host,port);
        if( replyMessage.isSuccess()) {
            return socks5.getProxySocket();
        }
        throw new SocketException(errorMessage + Arrays.toString(replyMessage.getReplyBytes()));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
        // Binding to a local address is not supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Socket createSocket() {
        // The returned socket is unconnected; the caller's connect(endpoint, timeout) dials the
        // proxy and tunnels to endpoint.
        return new ProxySocket(new InetSocketAddress(proxyHost, proxyPort), username, password);
    }


    /**
     * A socket that is itself the connection to the proxy: connect dials the proxy, not the
     * endpoint, then asks the proxy to reach the endpoint.
     */
    private static class ProxySocket extends Socket {

        private final Socks5 socks5;

        ProxySocket(InetSocketAddress socksServerAddress, String username, String password) {
            if (username != null && password != null) {
                socks5 = new Socks5(socksServerAddress, username, password);
            } else {
                socks5 = new Socks5(socksServerAddress);
            }
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            InetAddress proxyRemoteInetAddress = socks5.getInetAddress();
            if (proxyRemoteInetAddress == null) {
                throw new IllegalArgumentException(connectErrorMessage);
            }
            if (socks5.getProxySocket() == null) {
                // Registers itself as the proxy socket so that negotiation and the CONNECT request
                // go over this socket.
                socks5.setProxySocket(this);
                super.connect(
                    new InetSocketAddress(proxyRemoteInetAddress, socks5.getPort()), timeout);
            } else if (!isConnected()) {
                super.connect(
                    new InetSocketAddress(proxyRemoteInetAddress, socks5.getPort()), timeout);
            }
            // Negotiates the authentication method and performs it in one chain.
            socks5.getSocksMethodRequester().doRequest(
                socks5.getAcceptableMethods(), this, 5).doMethod(socks5);
            CommandReplyMessage replyMessage =  socks5.requestConnect(endpoint);
            // On success the socket now carries traffic to endpoint.
            if( replyMessage.isSuccess()) { return; }

            throw new SocketException(errorMessage + Arrays.toString(replyMessage.getReplyBytes()));
        }
    }
}
