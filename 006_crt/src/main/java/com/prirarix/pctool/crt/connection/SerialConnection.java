/*
 * Opens a serial port named in the URI through PureJavaComm and sets its line parameters from the
 * URI's baud rate. It then builds the reader and writer over the port's streams without socket
 * checks. The connected event fires only after both exist, and close() shuts the reader and writer
 * before releasing the port.
 */
package com.prirarix.pctool.crt.connection;

import com.prirarix.pctool.crt.exception.RiipConnectionException;
import com.prirarix.pctool.crt.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;

/**
 * Serial connection
 */
public class SerialConnection extends Connection {

    private final static Logger logger = LoggerFactory.getLogger(SerialConnection.class);

    private SerialPort serialPort;

    public SerialConnection(URI uri) {
        super(uri);
    }

    public SerialConnection(URI uri, Writer pipeWriter) {
        super(uri, pipeWriter);
    }

    @Override
    public void open() throws RiipConnectionException {
        try {
            String comport = URIUtil.getComPort(uri);
            Integer baudrate = URIUtil.getBaudRate(uri);

            // Waits up to 3000 ms for the port, registering RIIP_CRT as its owner; an unknown name
            // or a busy port raises the exceptions mapped below.
            serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(comport)
                                                        .open("RIIP_CRT", 3000);
            serialPort.setFlowControlMode(0);
            // 8 data bits, 1 stop bit and no parity, with flow control turned off just before; a
            // baud rate of 9600 from the URI gives 9600 8N1.
            serialPort.setSerialPortParams(baudrate, 8, 1, 0);
            Charset encoding = URIUtil.getEncoding(uri);
            // reader and writer are constructed
            super.buildReader(serialPort.getInputStream(), encoding);
            super.buildWriter(serialPort.getOutputStream(), encoding);

            // Read once into a local so the null check and the call use the same listener.
            Consumer<Connection> connectedEvent = this.connectedEvent;
            if (null != connectedEvent) {
                connectedEvent.accept(this);
            }
            logger.info("Serial port connection successful，COM: {}，baudRate: {}：", comport,
                baudrate);
        } catch (NoSuchPortException e) {
            throw new RiipConnectionException(
                I18nUtils.getMessage("pctool_riip_core_no_such_com_error"), e);
        } catch (PortInUseException e) {
            throw new RiipConnectionException(
                I18nUtils.getMessage("pctool_riip_core_com_is_used"), e);
        } catch (Exception e) {
            // Every other exception becomes the generic init error; each mapping keeps the
            // original cause.
            throw new RiipConnectionException(
                I18nUtils.getMessage("pctool_riip_core_com_init_error"), e);
        }
    }

    @Override
    public void close() {
        // Reader and writer are closed first, then the port, if open() got as far as opening it.
        super.close();
        if (null != serialPort) {
            serialPort.close();
            logger.info("Serial port connection disconnected, COM: {}", serialPort);
        }
    }
}
