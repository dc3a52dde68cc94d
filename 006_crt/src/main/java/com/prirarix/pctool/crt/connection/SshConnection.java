/*
 * Opens an SSH shell through JSch with the user name, password, host and port from the URI, then
 * wraps the shell channel's streams in a socket-aware reader and writer. The TCP socket is made
 * through a SocketExposure wrapped for JSch, and the socket it exposes is passed to the reader and
 * writer for their closed checks. close() tears down the reader and writer, then the channel, then
 * the session.
 */
package com.prirarix.pctool.crt.connection;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.prirarix.pctool.crt.connection.socket.JschSocketFactoryWrapper;
import com.prirarix.pctool.crt.connection.socket.SocketExposure;
import com.prirarix.pctool.crt.exception.RiipConnectionException;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Objects;
import java.util.function.Consumer;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH connection,
 */
public class SshConnection extends Connection {

    private final static Logger logger = LoggerFactory.getLogger(SshConnection.class);

    private final JSch jsch = new JSch();

    private Session session = null;

    private ChannelShell channel = null;

    public SshConnection(URI uri) {
        super(uri);
    }

    public SshConnection(URI uri, Writer pipeWriter) {
        super(uri, pipeWriter);
    }

    @Override
    public void open() throws IOException {
        try {
            session = jsch.getSession(
                URIUtil.getUsername(this.uri),
                uri.getHost(),
                uri.getPort()
            );
            SocketExposure sockerExposure;
            // Factory priority: this connection's own, then the factory-wide default, then a
            // SocketExposure built without one.
            if (null != this.socketFactory) {
                sockerExposure = new SocketExposure(this.socketFactory);
                session.setSocketFactory(new JschSocketFactoryWrapper(sockerExposure));
            } else {
                SocketFactory
                    socketProxyFactory = ConnectionFactory.getDefaultSocketFactory();
                if (null != socketProxyFactory) {
                    sockerExposure = new SocketExposure(socketProxyFactory);
                    session.setSocketFactory(new JschSocketFactoryWrapper(sockerExposure));
                } else {
                    sockerExposure = new SocketExposure();
                    session.setSocketFactory(new JschSocketFactoryWrapper(sockerExposure));
                }

            }
            session.setPassword(URIUtil.getPassword(this.uri));
            session.setConfig("StrictHostKeyChecking", "no");
            // The session and the channel connects each wait CONNECT_TIMEOUT seconds, 15000 ms
            // with the default.
            session.connect(CONNECT_TIMEOUT * 1000);
            channel = (ChannelShell) session.openChannel("shell");
            // JSch PTY size: 160 columns by 24 rows, 1280 by 192 pixels.
            channel.setPtySize(160, 24, 1280, 192);
            Charset encoding = URIUtil.getEncoding(uri);
            // reader and writer are constructed
            super.buildReader(sockerExposure.getLastSocket(), channel.getInputStream(), encoding);
            super.buildWriter(sockerExposure.getLastSocket(), channel.getOutputStream(), encoding);
            channel.connect(CONNECT_TIMEOUT * 1000);
            // Fires only after the reader, writer and channel are all in place, so a listener can
            // use getReader and getWriter.
            Consumer<Connection> connectedEvent = this.connectedEvent;
            if (null != connectedEvent) {
                connectedEvent.accept(this);
            }
            logger.info("SSH connection successful");
        } catch (JSchException e) {
            // Only a JSchException whose message is exactly Auth fail becomes a login error; other
            // JSch errors and any other exception become connection errors.
            if (Objects.equals(e.getMessage(), "Auth fail")) {
                throw new RiipLoginException(
                    I18nUtils.getMessage("pctool_riip_core_ssh_auth_failed"), e);
            } else {
                throw new RiipConnectionException(
                    I18nUtils.getMessage("pctool_riip_core_ssh_connect_failed"), e);
            }
        } catch (Exception e) {
            throw new RiipConnectionException(
                I18nUtils.getMessage("pctool_riip_core_ssh_connect_failed"), e);
        }
    }

    @Override
    public void close() {
        super.close();
        // The channel is disconnected before its session; either may still be null if open()
        // failed early.
        if (null != channel) {
            channel.disconnect();
        }
        if (null != session) {
            session.disconnect();
        }
    }

}
