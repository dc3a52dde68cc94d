/*
 * Names the statistics categories for program start and end and for the main pages, each with an
 * integer code and a text key, and looks them up by either one.
 */
package com.prirarix.pctool.basic.entity.enums;

import com.prirarix.pctool.common.domain.enums.IEnum;

import java.util.Arrays;

public enum MonStatType implements IEnum {
    PROGRAM_START_TIME(1, "startTime"),
    
    HOME(2, "home"),
    
    DEVICE_MANAGER(3, "deviceManager"),
    
    INPSECT(4, "inspect"),
    
    LEARNING(5, "learning"),
    
    PROGRAM_START(6, "start"),
    
    PROGRAM_END(7, "end"),
    
    TOOLKIT(8, "toolVbox"),
    
    /**
     * TOOLKIT and KNOWLEDGE share code 8, and get(8) returns TOOLKIT because it is declared first,
     * so KNOWLEDGE can only be found with get("knowledge").
     */
    KNOWLEDGE(8, "knowledge");

    private Integer value;

    private String text;

    MonStatType(final Integer value, final String text) {
        this.value = value;
        this.text = text;
    }

    public static MonStatType get(final Integer value) {
        // Scans in declaration order and returns the first constant whose value == the argument;
        // no match throws NoSuchElementException from findFirst().get().
        MonStatType type = Arrays.asList(MonStatType.values()).stream().filter(p -> p.getValue() == value).findFirst().get();
        return type;
    }

    public static MonStatType get(final String text) {
        // Compares text with equals, e.g. get("home") gives HOME; an unknown or null text throws
        // NoSuchElementException.
        MonStatType type = Arrays.asList(MonStatType.values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
        return type;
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
