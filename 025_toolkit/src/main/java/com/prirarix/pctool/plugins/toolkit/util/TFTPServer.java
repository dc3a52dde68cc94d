package com.prirarix.pctool.plugins.toolkit.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.apache.commons.net.io.FromNetASCIIOutputStream;
import org.apache.commons.net.io.ToNetASCIIInputStream;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TFTP 服务（RFC 1350，基于 commons-net 的 TFTP 报文）：构造时绑定端口，run() 接收请求，
 * 每个读/写请求在自己的线程里从新端口传输；文件只在读、写目录之内。
 */
public class TFTPServer implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TFTPServer.class);

    public enum ServerMode {GET_ONLY, PUT_ONLY, GET_AND_PUT}

    private final File serverReadDirectory;
    private final File serverWriteDirectory;
    private final ServerMode mode;
    private final TFTP serverTftp;
    private volatile boolean shutdown;
    private int maxTimeoutRetries = 3;
    private int socketTimeout = TFTP.DEFAULT_TIMEOUT;

    public TFTPServer(File serverReadDirectory, File serverWriteDirectory, int port, ServerMode mode) throws IOException {
        this.serverReadDirectory = serverReadDirectory.getCanonicalFile();
        this.serverWriteDirectory = serverWriteDirectory.getCanonicalFile();
        this.mode = mode;
        serverTftp = new TFTP();
        // 等待请求时定期醒来，以便看到 shutdown
        serverTftp.setDefaultTimeout(1000);
        serverTftp.open(port);
    }

    public void setMaxTimeoutRetries(int retries) {
        this.maxTimeoutRetries = retries;
    }

    public void setSocketTimeout(int timeout) {
        this.socketTimeout = timeout;
    }

    public int getPort() {
        return serverTftp.getLocalPort();
    }

    @Override
    public void run() {
        while (!shutdown) {
            try {
                TFTPPacket packet = serverTftp.receive();
                Thread transfer = new Thread(() -> handle(packet), "tftp-transfer");
                transfer.setDaemon(true);
                transfer.start();
            } catch (SocketTimeoutException e) {
                // 继续等待
            } catch (Exception e) {
                if (!shutdown) {
                    LOGGER.error("tftp接收请求失败", e);
                }
            }
        }
    }

    public void shutdown() {
        shutdown = true;
        serverTftp.close();
    }

    private void handle(TFTPPacket packet) {
        TFTP tftp = new TFTP();
        try {
            tftp.setDefaultTimeout(socketTimeout);
            tftp.open();
            if (packet instanceof TFTPReadRequestPacket && mode != ServerMode.PUT_ONLY) {
                sendFile(tftp, (TFTPReadRequestPacket) packet);
            } else if (packet instanceof TFTPWriteRequestPacket && mode != ServerMode.GET_ONLY) {
                receiveFile(tftp, (TFTPWriteRequestPacket) packet);
            } else {
                tftp.send(error(packet, TFTPErrorPacket.ILLEGAL_OPERATION, "Unsupported request"));
            }
        } catch (Exception e) {
            LOGGER.error("tftp传输失败", e);
        } finally {
            tftp.close();
        }
    }

    private void sendFile(TFTP tftp, TFTPReadRequestPacket request) throws IOException {
        File file = resolve(serverReadDirectory, request.getFilename());
        if (file == null || !file.isFile()) {
            tftp.send(error(request, TFTPErrorPacket.FILE_NOT_FOUND, "File not found"));
            return;
        }
        InetAddress address = request.getAddress();
        int port = request.getPort();
        try (InputStream in = open(file, request.getMode())) {
            byte[] buffer = new byte[TFTPDataPacket.MAX_DATA_LENGTH];
            int block = 1;
            int length;
            do {
                length = in.readNBytes(buffer, 0, buffer.length);
                TFTPDataPacket data = new TFTPDataPacket(address, port, block, buffer, 0, length);
                if (!sendUntilAck(tftp, data, block)) {
                    return;
                }
                block = (block + 1) & 0xFFFF;
            } while (length == TFTPDataPacket.MAX_DATA_LENGTH);
        }
    }

    private boolean sendUntilAck(TFTP tftp, TFTPDataPacket data, int block) throws IOException {
        for (int retry = 0; retry <= maxTimeoutRetries; retry++) {
            tftp.send(data);
            try {
                while (true) {
                    TFTPPacket reply = tftp.receive();
                    if (!fromPeer(reply, data.getAddress(), data.getPort())) {
                        tftp.send(error(reply, TFTPErrorPacket.UNKNOWN_TID, "Unexpected host or port"));
                        continue;
                    }
                    if (reply instanceof TFTPErrorPacket) {
                        return false;
                    }
                    if (reply instanceof TFTPAckPacket && ((TFTPAckPacket) reply).getBlockNumber() == block) {
                        return true;
                    }
                }
            } catch (SocketTimeoutException e) {
                // 重发
            } catch (Exception e) {
                LOGGER.debug("tftp忽略无效报文", e);
            }
        }
        return false;
    }

    private void receiveFile(TFTP tftp, TFTPWriteRequestPacket request) throws IOException {
        File file = resolve(serverWriteDirectory, request.getFilename());
        if (file == null) {
            tftp.send(error(request, TFTPErrorPacket.ACCESS_VIOLATION, "Access violation"));
            return;
        }
        if (file.exists()) {
            tftp.send(error(request, TFTPErrorPacket.FILE_EXISTS, "File already exists"));
            return;
        }
        InetAddress address = request.getAddress();
        int port = request.getPort();
        file.getParentFile().mkdirs();
        try (OutputStream out = create(file, request.getMode())) {
            TFTPAckPacket ack = new TFTPAckPacket(address, port, 0);
            int expected = 1;
            int retry = 0;
            tftp.send(ack);
            while (true) {
                TFTPPacket packet;
                try {
                    packet = tftp.receive();
                } catch (SocketTimeoutException e) {
                    if (++retry > maxTimeoutRetries) {
                        break;
                    }
                    tftp.send(ack);
                    continue;
                } catch (Exception e) {
                    continue;
                }
                if (!fromPeer(packet, address, port)) {
                    tftp.send(error(packet, TFTPErrorPacket.UNKNOWN_TID, "Unexpected host or port"));
                    continue;
                }
                if (packet instanceof TFTPErrorPacket) {
                    break;
                }
                if (!(packet instanceof TFTPDataPacket)) {
                    continue;
                }
                TFTPDataPacket data = (TFTPDataPacket) packet;
                if (data.getBlockNumber() == expected) {
                    out.write(data.getData(), data.getDataOffset(), data.getDataLength());
                    boolean last = data.getDataLength() < TFTPDataPacket.MAX_DATA_LENGTH;
                    if (last) {
                        // the file is complete on disk before the sender hears the last ACK
                        out.flush();
                    }
                    ack = new TFTPAckPacket(address, port, expected);
                    expected = (expected + 1) & 0xFFFF;
                    retry = 0;
                    tftp.send(ack);
                    if (last) {
                        return;
                    }
                } else {
                    // 重复的数据块：再确认一次
                    tftp.send(ack);
                }
            }
        }
        file.delete();
    }

    private static boolean fromPeer(TFTPPacket packet, InetAddress address, int port) {
        return packet.getAddress().equals(address) && packet.getPort() == port;
    }

    private static TFTPErrorPacket error(TFTPPacket to, int code, String message) {
        return new TFTPErrorPacket(to.getAddress(), to.getPort(), code, message);
    }

    /**
     * 目录内的文件；名字指向目录之外时为 null
     */
    private static File resolve(File dir, String name) throws IOException {
        File file = new File(dir, name).getCanonicalFile();
        return file.toPath().startsWith(dir.toPath()) && !file.equals(dir) ? file : null;
    }

    private static InputStream open(File file, int mode) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        return mode == TFTP.NETASCII_MODE ? new ToNetASCIIInputStream(in) : in;
    }

    private static OutputStream create(File file, int mode) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        return mode == TFTP.NETASCII_MODE ? new FromNetASCIIOutputStream(out) : out;
    }
}
