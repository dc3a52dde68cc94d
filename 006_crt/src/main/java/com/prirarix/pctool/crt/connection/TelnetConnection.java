/*
 * Opens a Telnet session with Apache Commons Net's TelnetClient and wraps its streams in a
 * socket-aware reader and writer. It uses the same socket factory order as SshConnection. The
 * client's own reader thread is enabled, and isBanReadThread returns true so Connection adds no
 * StreamGobbler on top. Every failure in open() surfaces as one connection error, with the cause
 * kept.
 */
package com.prirarix.pctool.crt.connection;

import com.prirarix.pctool.crt.connection.socket.SocketExposure;
import com.prirarix.pctool.crt.exception.RiipConnectionException;
import com.prirarix.pctool.crt.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.function.Consumer;

import javax.net.SocketFactory;

import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Telnet connection class
 */
public class TelnetConnection extends Connection {

    private final static Logger logger = LoggerFactory.getLogger(TelnetConnection.class);


    private final TelnetClient telnetClient = new TelnetClient();

    public TelnetConnection(URI uri) {
        super(uri);
    }

    public TelnetConnection(URI uri, Writer pipeWriter) {
        super(uri, pipeWriter);
    }

    @Override
    public void open() throws RiipConnectionException {
        try {

            // Set before connect, in milliseconds: 15000 with the default 15 seconds.
            telnetClient.setConnectTimeout(CONNECT_TIMEOUT * 1000);
            SocketExposure sockerExposure;
            // SocketExposure is handed to TelnetClient directly as its SocketFactory, so the
            // socket it exposes after connect can be passed to the reader and writer.
            if (null != this.socketFactory) {
                sockerExposure = new SocketExposure(this.socketFactory);
                telnetClient.setSocketFactory(sockerExposure);
            } else {
                SocketFactory
                    socketProxyFactory = ConnectionFactory.getDefaultSocketFactory();
                if (null != socketProxyFactory) {
                    sockerExposure = new SocketExposure(socketProxyFactory);
                    telnetClient.setSocketFactory(sockerExposure);
                } else {
                    sockerExposure = new SocketExposure();
                    telnetClient.setSocketFactory(sockerExposure);
                }

            }
            // With this on, Commons Net reads the socket on its own thread and feeds what it reads
            // to getInputStream.
            telnetClient.setReaderThread(true);
            telnetClient.connect(uri.getHost(), uri.getPort());
            Charset encoding = URIUtil.getEncoding(uri);
            // reader and writer are constructed
            super.buildReader(
                sockerExposure.getLastSocket(),
                telnetClient.getInputStream(), encoding);
            super.buildWriter(
                sockerExposure.getLastSocket(),
                telnetClient.getOutputStream(), encoding);

            Consumer<Connection> connectedEvent = this.connectedEvent;
            if (null != connectedEvent) {
                connectedEvent.accept(this);
            }
            logger.info("TELNET connection successful");
        } catch (Exception e) {
            throw new RiipConnectionException(
                I18nUtils.getMessage("pctool_riip_core_telnet_connect_failed"), e);
        }
    }

    @Override
    public void close() {
        // Errors from closing the reader or writer are logged, not thrown, so disconnect below
        // still runs.
        try {
            super.close();
        } catch (Exception e) {
            logger.error(I18nUtils.getMessage("pctool_riip_core_telnet_close_failed"), e);
        }

        try {
            // An IOException from disconnect is logged rather than thrown.
            telnetClient.disconnect();
        } catch (IOException e) {
            logger.error(I18nUtils.getMessage("pctool_riip_core_telnet_close_failed"), e);
        }
    }

    @Override
    protected boolean isBanReadThread() {
        return true;
    }

}
