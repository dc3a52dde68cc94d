/*
 * Monitoring statistics categories, each a number and a text key, with lookups in both directions
 * that throw NoSuchElementException when nothing matches.
 */
package com.prirarix.pctool.plugins.device.enums;

import com.prirarix.pctool.common.enums.IEnum;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * @Description 监控的统计枚举
 */
public enum MonStatType implements IEnum {

    PROGRAM_START_TIME(1,"startTime"),
    HOME(2,"home"),
    DEVICE_MANAGER(3,"deviceManager"),
    INPSECT(4,"inspect"),
    LEARNING(5,"learning"),

    PROGRAM_START(6,"start"),

    PROGRAM_END(7,"end"),

    /**
     * TOOLKIT and KNOWLEDGE both carry 8, and get(Integer) returns the first declared match. So
     * get(8) always yields TOOLKIT, and KNOWLEDGE can only be reached through get("knowledge").
     */
    TOOLKIT(8,"toolVbox"),

    KNOWLEDGE(8,"knowledge"),
    ;

    private final Integer value;
    private final String text;

    MonStatType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * A null value goes through Objects.equals without error, matches nothing and throws.
     */
    public static MonStatType get(Integer value){
        for (MonStatType p : values()){
            if(Objects.equals(p.getValue(), value)){
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    /**
     * Case-sensitive exact match on the text key, e.g. get("home") gives HOME.
     */
    public static MonStatType get(String text){
        for (MonStatType p : values()){
            if(p.getText().equals(text)){
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Integer getValue() {
        return this.value;
    }
}
