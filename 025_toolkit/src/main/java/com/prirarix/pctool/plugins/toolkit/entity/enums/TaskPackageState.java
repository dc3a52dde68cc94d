/*
 * Gives the status of a task package run, from in progress through completed, cancelled, partly
 * cancelled and timed states, with lookups by code or text that throw when nothing matches.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

import java.util.NoSuchElementException;

public enum TaskPackageState {
    PROGRESS(1, "巡检中..."),
    COMPLETED(2,"正常完成"),
    COMPLETED_WITH_DIRTY(3, "完成(有异常设备)"),
    CANCEL(4,"已取消"),
    CANCELING(5,"取消中..."),
    TIMING(6, "定时中"),
    TIMING_COMPLETED(7, "定时结束"),
    SOME_CANCEL(8, "部分取消"),
    UNKNOWN(9, "未知");
    private final Integer value;

    private final String text;

    TaskPackageState(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Calls equals on each stored code: get(7) yields TIMING_COMPLETED, while get(null) or any
     * code outside 1 to 9 throws NoSuchElementException.
     */
    public static TaskPackageState get(Integer value) {
        for (TaskPackageState p : values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    /**
     * Needs the exact display text, including the trailing ellipsis on the in-progress labels; any
     * other text throws.
     */
    public static TaskPackageState get(String text) {
        for (TaskPackageState p : values()) {
            if (p.getText().equals(text)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    public String getText() {
        return text;
    }

    public Integer getValue() {
        return value;
    }
}
