/*
 * Gives the status of an upgrade task package, with lookups by code or by text that throw when
 * nothing matches. It has no timing-completed state, so its codes 7 and 8 stand for partly
 * cancelled and unknown, which differs from TaskPackageState.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

import java.util.NoSuchElementException;

public enum UpgradeTaskPackageState {
    PROGRESS(1, "进行中..."),
    COMPLETED(2,"正常完成"),
    COMPLETED_WITH_DIRTY(3, "完成(有异常设备)"),
    CANCEL(4,"已取消"),
    CANCELING(5,"取消中..."),
    TIMING(6, "定时中"),
    SOME_CANCEL(7, "部分取消"),
    UNKNOWN(8, "未知");
    private final Integer value;

    private final String text;

    UpgradeTaskPackageState(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Calls equals on each stored code: get(7) yields SOME_CANCEL, while get(null) or any code
     * outside 1 to 8 throws NoSuchElementException.
     */
    public static UpgradeTaskPackageState get(Integer value) {
        for (UpgradeTaskPackageState p : values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    /**
     * Needs the exact display text, ellipsis included; any other text throws.
     */
    public static UpgradeTaskPackageState get(String text) {
        for (UpgradeTaskPackageState p : values()) {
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
