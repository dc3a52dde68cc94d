/*
 * Three SNMP reachability states keyed by the numbers 1 to 3 and by localized texts. Lookups go in
 * both directions and throw instead of falling back to a default.
 */
package com.prirarix.pctool.plugins.device.enums;

import com.prirarix.pctool.common.enums.IEnum;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * snmp设备连接状态
 *
 */
public enum DeviceSnmpStatus implements IEnum {
    ACCESSIBLE(1, DeviceNLSMessage.device_reachable),
    UNREACHABLE(2, DeviceNLSMessage.device_no_reachable),
    UNKNOWN(3, DeviceNLSMessage.device_unknown);

    private final Integer value;
    private final String text;

    DeviceSnmpStatus(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Objects.equals allows a null argument, which matches nothing and ends in
     * NoSuchElementException. For example, get(2) gives UNREACHABLE and get(0) throws.
     */
    public static DeviceSnmpStatus get(Integer value) {
        for (DeviceSnmpStatus p : values()) {
            if (Objects.equals(p.getValue(), value)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    /**
     * Matches the exact localized text, so a string from another locale finds nothing and throws
     * NoSuchElementException.
     */
    public static DeviceSnmpStatus get(String text) {
        for (DeviceSnmpStatus p : values()) {
            if (p.getText().equals(text)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    public String getText() {
        return text;
    }

    public Integer getValue() {
        return value;
    }
}
