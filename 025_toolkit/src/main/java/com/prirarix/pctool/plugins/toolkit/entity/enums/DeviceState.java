/*
 * Lists device states, each with a numeric code and a display text exposed through IEnum, and
 * looks a constant up by either; unmatched lookups throw instead of returning null.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

import com.prirarix.pctool.common.enums.IEnum;

import java.util.NoSuchElementException;
import java.util.Objects;

public enum DeviceState implements IEnum {
    ONLINE(1, "在线"),
    OFFLINE(2,"离线"),
    UNKNOWN(3, "未知"),
    TESTING(4, "测试中"),
    NO_COMPLETION(5, "账户密码未补全"),
    NOT_SUPPORT(6, "型号不支持");

    private final Integer value;

    private final String text;

    DeviceState(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Codes run from 1 to 6: get(4) returns TESTING, while get(7) or get(null) throw
     * NoSuchElementException, because Objects.equals handles null without failing.
     */
    public static DeviceState get(Integer value) {
        for (DeviceState p : values()) {
            if (Objects.equals(p.getValue(), value)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    /**
     * Needs the exact string that getText returns, which is a Chinese display label, so any other
     * wording or a null text throws.
     */
    public static DeviceState get(String text) {
        for (DeviceState p : values()) {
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
