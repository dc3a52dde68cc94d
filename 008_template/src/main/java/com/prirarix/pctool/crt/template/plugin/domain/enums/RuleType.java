package com.prirarix.pctool.crt.template.plugin.domain.enums;

/**
 * What a plugin rule checks.
 */
public enum RuleType {
    SOFTWARE_STATUS("软件状态"),
    HARDWARE_STATUS("硬件状态"),
    RUNNING_STATUS("运行状态"),
    RELIABILITY("可靠性"),
    DEBUG("调试");

    private final String text;

    RuleType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
