/*
 * Maps device categories to fixed integer codes and back, and derives a display text from each
 * constant's name.
 */
package com.prirarix.pctool.crt.extension.inspect.enums;

import java.util.Arrays;

public enum DeviceType {
    UNKNOWN(0),
    ROUTER(1),
    SWITCHER(2),
    WIRELESS(3),
    GATEWAY(4),
    SECURITY(5),
    APPLICATION_DELIVERY(6),
    DCN_SWITCHER(7),
    INC(8),
    IDENTITY_MANAGEMENT(9);

    private final Integer value;

    DeviceType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * A readable name of the type ("Router", "Dcn switcher"), e.g. for file names.
     */
    public String getText() {
        // APPLICATION_DELIVERY gives "Application delivery" and INC gives "Inc".
        return name().charAt(0) + name().substring(1).toLowerCase().replace('_', ' ');
    }

    /**
     * Scans the constants for one whose code equals the argument; an unknown code or null yields
     * null rather than an exception.
     */
    public static DeviceType get(Integer value) {
        return Arrays.stream(values())
                .filter(x -> x.getValue().equals(value))
                .findFirst()
                .orElse(null);
    }
}
