package com.prirarix.pctool.plugins.toolkit.entity.enums;

/**
 * 工具脚本文件的类型（TOOLKIT_SCRIPT_FILE.file_type 按名称不区分大小写匹配）
 */
public enum FileTypeEnum {
    SCRIPT("script"), TEMPLATE("template");

    private final String value;

    FileTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
