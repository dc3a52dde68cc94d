/*
 * Five template types coded 0 to 4, whose display text is resolved through I18nUtils when the enum
 * is created. The two get overloads look a constant up by code or by text, and they throw
 * NoSuchElementException on a miss instead of returning null.
 */
package com.prirarix.pctool.crt.template.entity.enums;

import com.prirarix.pctool.crt.template.utils.I18nUtils;

import java.util.NoSuchElementException;

/**
 * 模板类型
 */
public enum TemplateTypeEnum {
    /** 标准: 标准模板 */
    STANDARD(0, I18nUtils.getMessage("pctool_riip_template_standard")),
    /** 场景: 场景模板 */
    SCENE(1, I18nUtils.getMessage("pctool_riip_template_scene")),
    /** 自定义: 自定义模板 */
    CUSTOM(2, I18nUtils.getMessage("pctool_riip_template_custom")),
    /** 应急: 应急模板 */
    EMERGENCY(3, I18nUtils.getMessage("pctool_riip_template_emergency")),
    /** 基础类: 基础类模板 */
    BASIC(4, I18nUtils.getMessage("pctool_riip_template_basic")),
    ;

    private final Integer value;

    private final String text;

    TemplateTypeEnum(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Compares Integer codes with equals. For example, get(4) returns BASIC, while get(5) and
     * get(null) both throw.
     */
    public static TemplateTypeEnum get(Integer value) {
        for (TemplateTypeEnum item : values()) {
            if (item.getValue().equals(value)) {
                return item;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    /**
     * Compares the given text exactly, case-sensitively, against the message stored when the
     * constants were created. Any other spelling throws NoSuchElementException.
     */
    public static TemplateTypeEnum get(String text) {
        for (TemplateTypeEnum item : values()) {
            if (item.getText().equals(text)) {
                return item;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    public Integer getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
