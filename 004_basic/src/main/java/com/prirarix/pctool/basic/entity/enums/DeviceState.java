/*
 * Lists device connection states, each with an integer code and a display text, and looks them up
 * by either one.
 */
package com.prirarix.pctool.basic.entity.enums;

import com.prirarix.pctool.common.domain.enums.IEnum;

import java.util.Arrays;

public enum DeviceState implements IEnum {
    ONLINE(1, "在线"),
    
    OFFLINE(2, "离线"),
    
    UNKNOWN(3, "未知"),
    
    TESTING(4, "测试中"),

    /**
     * NO_COMPLETION has its own value 5, so get(4) returns TESTING and get(5) returns
     * NO_COMPLETION.
     */
    NO_COMPLETION(5, "账户密码未补全");
    
    private Integer value;
    
    private String text;
    
    DeviceState(final Integer value, final String text) {
        this.value = value;
        this.text = text;
    }
    
    public static DeviceState get(final Integer value) {
        // Returns the first constant in declaration order whose value == the argument, e.g. get(2)
        // gives OFFLINE; a code outside 1 to 5 makes findFirst().get() throw
        // NoSuchElementException.
        DeviceState type = Arrays.asList(values()).stream().filter(p -> p.getValue() == value).findFirst().get();
        return type;
    }

    public static DeviceState get(final String text) {
        // The text must equal a constant's text exactly; any other text, including null, throws
        // NoSuchElementException.
        DeviceState type = Arrays.asList(values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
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
        // This changes the shared constant, so later get(Integer) calls match against the new
        // value.
        this.value = value;
    }

}
