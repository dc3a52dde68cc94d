package com.prirarix.pctool.crt.template.entity.enums;

/**
 * 模板所属平台
 */
public enum TemplatePlatformEnum {
    /** 巡检 */
    INSPECT(0, "INSPECT");

    private final Integer value;
    private final String text;

    TemplatePlatformEnum(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    public Integer getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
