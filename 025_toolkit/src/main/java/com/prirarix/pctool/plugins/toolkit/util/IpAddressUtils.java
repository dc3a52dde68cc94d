package com.prirarix.pctool.plugins.toolkit.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本机网卡地址
 */
public class IpAddressUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(IpAddressUtils.class);

    private IpAddressUtils() {
    }

    /**
     * 本机所有已启用网卡（回环除外）的 IPv4 地址，每项 {"name": 网卡名, "ip": 地址}
     */
    public static List<Map<String, String>> getIpAddress() {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        Map<String, String> item = new LinkedHashMap<>(4);
                        item.put("name", ni.getDisplayName());
                        item.put("ip", address.getHostAddress());
                        result.add(item);
                    }
                }
            }
        } catch (SocketException e) {
            LOGGER.error("获取本机IP地址失败", e);
        }
        return result;
    }
}
