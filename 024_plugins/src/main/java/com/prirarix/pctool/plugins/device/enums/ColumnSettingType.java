package com.prirarix.pctool.plugins.device.enums;

/**
 * 表格列设置所属的表格
 */
public enum ColumnSettingType {
    DEVICE(1);

    private final Integer value;

    ColumnSettingType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
