/*
 * Maps customer categories to an integer code and a display text, with static lookups by either
 * key alongside the IEnum accessors.
 */
package com.prirarix.pctool.basic.entity.enums;

import com.prirarix.pctool.common.domain.enums.IEnum;

import java.util.Arrays;

public enum CustomerType implements IEnum {
    EMPTY(0, ""),
    
    HIGH(1, "H客户"),
    
    NOT_HIGH(2, "非H客户"),
    
    OFFLIENT(3, "离线客户");

    private Integer value;

    private String text;

    CustomerType() {
    }

    CustomerType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Scans the constants in declaration order and returns the first whose value == the argument;
     * findFirst().get() throws NoSuchElementException when none matches.
     */
    public static CustomerType get(final Integer value) {
        CustomerType type = Arrays.asList(CustomerType.values()).stream().filter(p -> p.getValue() == value).findFirst().get();
        return type;
    }

    public static CustomerType get(final String text) {
        // Matches text with equals, so a null argument or an unknown text finds nothing and throws
        // NoSuchElementException.
        CustomerType type = Arrays.asList(CustomerType.values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
        return type;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public void setText(final String text) {
        // Each enum constant is a single shared instance, so this changes the text for every
        // holder and for later get(String) lookups.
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
