package com.prirarix.pctool.common.ui.component.table;

import java.util.Comparator;

/**
 * Sorts IPv4 addresses by their numeric value, so 10.0.0.9 comes before 10.0.0.10. Values that
 * are not addresses (blank, host names) come after all addresses, in text order.
 */
public class Ipv4Comparator implements Comparator<String> {

    @Override
    public int compare(String ip1, String ip2) {
        long value1 = toLong(ip1);
        long value2 = toLong(ip2);
        if (value1 >= 0 && value2 >= 0) {
            return Long.compare(value1, value2);
        }
        if (value1 >= 0 || value2 >= 0) {
            return value1 >= 0 ? -1 : 1;
        }
        return String.valueOf(ip1).compareTo(String.valueOf(ip2));
    }

    /**
     * The address as a number, or -1 when the text is not a dotted IPv4 address.
     */
    private static long toLong(String ip) {
        if (ip == null) {
            return -1;
        }
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) {
                return -1;
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                return -1;
            }
            value = value * 256 + octet;
        }
        return value;
    }
}
