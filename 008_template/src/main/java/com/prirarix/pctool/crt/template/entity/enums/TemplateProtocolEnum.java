/*
 * Four template protocols with codes 0, 1, 2 and 4; no constant uses code 3, which DriverTypeEnum
 * assigns to SCRIPT_FILE. Static helpers convert between code and text, and another returns every
 * constant as a list.
 */
package com.prirarix.pctool.crt.template.entity.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板协议枚举
 */
public enum TemplateProtocolEnum {
    /** CLI */
    CLI(0, "CLI"),
    /** RESTFUL */
    RESTFUL(1, "RESTFUL"),
    /** INC */
    INC(2, "INC"),
    /** JDBC */
    JDBC(4, "JDBC");
    private final Integer value;
    private final String text;

    TemplateProtocolEnum(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    public Integer getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    /**
     * 值转换
     */
    public static String getText(Integer value) {
        // A miss returns an empty string here, while getValue(String) returns null. For example,
        // getText(3) is "" and getValue("SCRIPT_FILE") is null.
        for (TemplateProtocolEnum type : TemplateProtocolEnum.values()) {
            if (type.getValue().equals(value)) {
                return type.getText();
            }
        }
        return "";
    }

    /**
     * 获取值
     */
    public static Integer getValue(String text) {
        // Matching is exact and case-sensitive, so "restful" returns null and "RESTFUL" returns 1.
        for (TemplateProtocolEnum type : TemplateProtocolEnum.values()) {
            if (type.getText().equals(text)) {
                return type.getValue();
            }
        }
        return null;
    }

    /**
     * 获取模板协议类型
     *
     * @return 枚举列表
     */
    public static List<TemplateProtocolEnum> getTemplateProtocol() {
        // Returns a new mutable list in declaration order: CLI, RESTFUL, INC, JDBC.
        List<TemplateProtocolEnum> list = new ArrayList<>();
        for (TemplateProtocolEnum protocol : TemplateProtocolEnum.values()) {
            list.add(protocol);
        }
        return list;
    }
}
