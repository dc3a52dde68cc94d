/*
 * Five driver types with codes 0 to 4, whose texts equal their constant names. Static helpers
 * convert a code to its text and a text to its code, returning null when nothing matches. Another
 * helper returns all constants as a list.
 */
package com.prirarix.pctool.crt.template.entity.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 驱动类型枚举
 */
public enum DriverTypeEnum {
    /** CLI */
    CLI(0, "CLI"),
    /** RESTFUL */
    RESTFUL(1, "RESTFUL"),
    /** 软件增量 */
    INC(2, "INC"),
    /** 脚本文件 */
    SCRIPT_FILE(3, "SCRIPT_FILE"),
    /** Jdbc */
    JDBC(4, "JDBC"),
    ;
    private final Integer value;
    private final String text;

    DriverTypeEnum(Integer value, String text) {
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
        // Scans values() linearly and compares the Integer codes with equals. An unknown code or a
        // null argument matches nothing and returns null.
        for (DriverTypeEnum type : DriverTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type.getText();
            }
        }
        return null;
    }

    /**
     * 获取值
     */
    public static Integer getValue(String text) {
        for (DriverTypeEnum type : DriverTypeEnum.values()) {
            // The text comparison is exact and case-sensitive. For example, "JDBC" yields 4, while
            // "jdbc" yields null.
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
    public static List<DriverTypeEnum> getTemplateProtocol() {
        // Builds a new mutable list in declaration order, so callers can change it without
        // affecting later calls.
        List<DriverTypeEnum> list = new ArrayList<>();
        Collections.addAll(list, DriverTypeEnum.values());
        return list;
    }
}
