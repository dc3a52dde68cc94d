/*
 * Enumerates SNMP reachability states, each with a numeric code and a display text exposed through
 * IEnum, and resolves either the code or the text back to a constant.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

import com.prirarix.pctool.common.enums.IEnum;

import java.util.NoSuchElementException;
import java.util.Objects;

public enum DeviceSnmpStatus implements IEnum {
    ACCESSIBLE(1, "可达"),
    UNREACHABLE(2,"不可达"),
    UNKNOWN(3, "未知");

    private final Integer value;

    private final String text;

    DeviceSnmpStatus(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Scans all three constants in declaration order. Objects.equals makes a null argument simply
     * match nothing, so get(null) and any code outside 1 to 3 end in NoSuchElementException.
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
     * Exact, case-sensitive match against the display text; a null or unknown text also throws
     * rather than returning null.
     */
    public static DeviceSnmpStatus get(String text) {
        for (DeviceSnmpStatus p : values()) {
            if (p.getText().equals(text)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
