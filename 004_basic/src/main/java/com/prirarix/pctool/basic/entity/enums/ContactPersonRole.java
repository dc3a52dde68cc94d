package com.prirarix.pctool.basic.entity.enums;

import com.prirarix.pctool.common.domain.enums.IEnum;

import java.util.Arrays;

/**
 * 客户联系人角色
 */
public enum ContactPersonRole implements IEnum {
    EMPTY(0, ""),

    IT_MANAGER(1, "IT负责人"),

    NETWORK_ADMIN(2, "网络管理员"),

    OTHER(3, "其他");

    private Integer value;

    private String text;

    ContactPersonRole(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * 按显示名称查找，无匹配时抛 NoSuchElementException
     */
    public static ContactPersonRole get(final String text) {
        return Arrays.stream(values()).filter(p -> p.getText().equals(text)).findFirst().get();
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public void setText(final String text) {
        this.text = text;
    }

    @Override
    public Integer getValue() {
        return this.value;
    }

    @Override
    public void setValue(final Integer value) {
        this.value = value;
    }
}
