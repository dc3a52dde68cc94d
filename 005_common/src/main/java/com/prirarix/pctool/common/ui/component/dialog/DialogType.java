/*
 * Fixed set of dialog kinds, each pairing an integer code with a Chinese display label, with
 * lookups from either one back to its constant.
 */
package com.prirarix.pctool.common.ui.component.dialog;

import java.util.Arrays;

/**
 * 对话框类型
 */
public enum DialogType {

    INFO(0, "提示"),

    WARN(1, "警告"),

    CONFIRM(2, "确认"),

    ERROR(3, "错误"),

    PROGRESS(4, "进度");

    private Integer value;

    private String text;

    DialogType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    public static DialogType get(Integer value) {
        return Arrays.asList(DialogType.values()).stream().filter(p -> p.getValue() == value).findFirst().get();
    }

    /**
     * Scans the constants in declaration order; findFirst().get() throws NoSuchElementException
     * when no label equals the argument, which includes a null argument.
     */
    public static DialogType get(String text) {
        return Arrays.asList(DialogType.values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
