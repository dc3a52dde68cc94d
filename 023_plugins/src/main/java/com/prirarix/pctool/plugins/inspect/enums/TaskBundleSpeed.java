/*
 * Lists the three inspection task speeds, each pairing a numeric code, a localized label and a
 * double speed value (1.0, 0.6, 0.3). The get overloads resolve a constant from any one of those
 * three attributes by scanning values(), and throw NoSuchElementException if none matches.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.common.enums.IEnum;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * <strong>
 * 巡检任务的速度
 * </strong>
 */
public enum TaskBundleSpeed implements IEnum {
    HIGH_SPEED(1, InspectNLSMessage.inspect_high_speed, 1.0),
    MID_SPEED(2, InspectNLSMessage.inspect_medium_speed, 0.6),
    LOW_SPEED(3, InspectNLSMessage.inspect_low_speed, 0.3)
    ;

    private final Integer value;

    private final String text;

    private final Double speed;

    TaskBundleSpeed(Integer value, String text, Double speed) {
        this.value = value;
        this.text = text;
        this.speed = speed;
    }

    /**
     * A null code matches nothing and ends in NoSuchElementException.
     */
    public static TaskBundleSpeed get(Integer value) {
        for (TaskBundleSpeed p : values()) {
            if (Objects.equals(p.getValue(), value)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * Double.equals compares exact values, so only the very same doubles as the constants match:
     * 0.6 finds MID_SPEED, while a computed 0.1 * 6 (0.6000000000000001) throws.
     */
    public static TaskBundleSpeed get(Double speed) {
        for (TaskBundleSpeed p : values()) {
            if (p.getSpeed().equals(speed)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }


    public static TaskBundleSpeed get(String text) {
        for (TaskBundleSpeed p : values()) {
            if (p.getText().equals(text)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    public String getText() {
        return text;
    }

    public Integer getValue() {
        return value;
    }

    public Double getSpeed() {
        return speed;
    }

}
