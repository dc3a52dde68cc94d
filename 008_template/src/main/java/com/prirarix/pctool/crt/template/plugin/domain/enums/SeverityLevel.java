package com.prirarix.pctool.crt.template.plugin.domain.enums;

/**
 * Severity of a finding, ONE the most severe.
 */
public enum SeverityLevel {
    ONE(1),
    TWO(2),
    THREE(3),
    FOUR(4);

    private final int value;

    SeverityLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
