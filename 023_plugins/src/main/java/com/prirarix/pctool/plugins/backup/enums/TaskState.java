/*
 * Lists the states a backup task passes through, each with an integer code and a text label, and
 * looks a state up by either one.
 */
package com.prirarix.pctool.plugins.backup.enums;

import java.util.NoSuchElementException;

public enum TaskState {
    STANDBY(1, "就绪"),
    ACTIVE(2, "执行中"),
    CANCELLING(3, "取消中..."),
    COMPLETED(10, "正常完成"),
    ABORTED(11, "异常中止"),
    CANCELED(12, "已取消"),
    ;

    /**
     * Scans every constant; a code with no match, null included, throws NoSuchElementException
     * instead of returning null.
     */
    public static TaskState get(Integer value) {
        for (TaskState p : TaskState.values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * Needs the label to match exactly; an unknown or null text also throws.
     */
    public static TaskState get(String text) {
        for (TaskState p : TaskState.values()) {
            if (p.getText().equals(text)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    private final Integer value;
    private final String text;

    TaskState(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Integer getValue() {
        return value;
    }
}
