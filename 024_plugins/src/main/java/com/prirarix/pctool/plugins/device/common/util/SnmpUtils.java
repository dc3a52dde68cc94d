package com.prirarix.pctool.plugins.device.common.util;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SNMP 连通性检测：向设备 161 端口发 SNMPv2c GET sysDescr.0，收到同一请求号的应答即为可达
 */
public class SnmpUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnmpUtils.class);

    private static final int SNMP_PORT = 161;
    private static final int TIMEOUT = 2000;
    private static final int RETRIES = 2;
    /**
     * sysDescr.0 = 1.3.6.1.2.1.1.1.0
     */
    private static final byte[] SYS_DESCR_OID = {0x2b, 6, 1, 2, 1, 1, 1, 0};

    private SnmpUtils() {
    }

    /**
     * @param community 团体名
     * @param ip        设备 IP
     * @return 设备用该团体名应答则为 true
     */
    public static boolean testConnect(String community, String ip) {
        int requestId = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        byte[] request = getRequest(community, requestId);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT);
            InetAddress address = InetAddress.getByName(ip);
            for (int i = 0; i < RETRIES; i++) {
                socket.send(new DatagramPacket(request, request.length, address, SNMP_PORT));
                byte[] buf = new byte[4096];
                DatagramPacket response = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(response);
                    if (requestId == readRequestId(buf, response.getLength())) {
                        return true;
                    }
                } catch (SocketTimeoutException e) {
                    LOGGER.debug("snmp no response, ip:{}, try:{}", ip, i + 1);
                }
            }
        } catch (Exception e) {
            LOGGER.error("snmp test connect error, ip:{}", ip, e);
        }
        return false;
    }

    private static byte[] getRequest(String community, int requestId) {
        byte[] varBind = tlv(0x30, concat(tlv(0x06, SYS_DESCR_OID), new byte[] {0x05, 0x00}));
        byte[] pdu = tlv(0xa0, concat(integer(requestId), integer(0), integer(0), tlv(0x30, varBind)));
        // version 1 = SNMPv2c
        return tlv(0x30, concat(integer(1), tlv(0x04, community.getBytes(StandardCharsets.UTF_8)), pdu));
    }

    /**
     * 读应答 PDU 中的 request-id，格式不符返回 -1
     */
    private static int readRequestId(byte[] data, int length) {
        int[] pos = {0};
        if (!enter(data, length, pos, 0x30)) {
            return -1;
        }
        skip(data, pos);
        skip(data, pos);
        if (pos[0] >= length || (data[pos[0]] & 0xff) != 0xa2) {
            return -1;
        }
        enter(data, length, pos, 0xa2);
        if (data[pos[0]] != 0x02) {
            return -1;
        }
        pos[0]++;
        int len = readLength(data, pos);
        int value = 0;
        for (int i = 0; i < len; i++) {
            value = (value << 8) | (data[pos[0]++] & 0xff);
        }
        return value;
    }

    private static boolean enter(byte[] data, int length, int[] pos, int tag) {
        if (pos[0] >= length || (data[pos[0]] & 0xff) != tag) {
            return false;
        }
        pos[0]++;
        readLength(data, pos);
        return true;
    }

    private static void skip(byte[] data, int[] pos) {
        pos[0]++;
        int len = readLength(data, pos);
        pos[0] += len;
    }

    private static int readLength(byte[] data, int[] pos) {
        int first = data[pos[0]++] & 0xff;
        if (first < 0x80) {
            return first;
        }
        int len = 0;
        for (int i = 0; i < (first & 0x7f); i++) {
            len = (len << 8) | (data[pos[0]++] & 0xff);
        }
        return len;
    }

    private static byte[] integer(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int start = 3;
        while (start > 0 && ((value >> (start * 8)) & 0xff) == 0 && ((value >> ((start - 1) * 8)) & 0x80) == 0) {
            start--;
        }
        for (int i = start; i >= 0; i--) {
            out.write((value >> (i * 8)) & 0xff);
        }
        return tlv(0x02, out.toByteArray());
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length < 0x100) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length & 0xff);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
