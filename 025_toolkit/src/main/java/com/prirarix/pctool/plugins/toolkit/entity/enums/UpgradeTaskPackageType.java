/*
 * Maps each upgrade task package kind to a fixed integer code and a display label, and resolves a
 * constant back from either one by a linear scan over values().
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

import com.prirarix.pctool.common.enums.IEnum;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * 升级任务包类型
 **/
public enum UpgradeTaskPackageType implements IEnum {
    UPLOAD_PATCH(1, "上传补丁"),
    INSTALL_ACTIVATE(2, "安装激活"),
    DEACTIVATE(3, "取消激活"),
    DELETE_PATCH(4, "删除补丁");

    private final Integer value;
    private final String text;

    UpgradeTaskPackageType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Uses Objects.equals, so a null code matches no constant and ends in NoSuchElementException
     * rather than a NullPointerException; for example get(3) returns DEACTIVATE and get(5) throws.
     */
    public static UpgradeTaskPackageType get(Integer value) {
        for (UpgradeTaskPackageType p : values()) {
            if (Objects.equals(p.getValue(), value)) { return p; }
        }

        throw new NoSuchElementException("No value present");
    }

    /**
     * Calls equals on each constant's label, so the lookup is exact and case-sensitive, and an
     * unknown or null text throws NoSuchElementException.
     */
    public static UpgradeTaskPackageType get(String text) {
        for (UpgradeTaskPackageType p : values()) {
            if (p.getText().equals(text)) { return p; }
        }

        throw new NoSuchElementException("No value present");
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
