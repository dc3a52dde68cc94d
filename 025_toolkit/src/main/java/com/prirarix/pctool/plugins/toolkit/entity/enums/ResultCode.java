/*
 * Gives the outcome of a check as fail, pass or unknown, each with an int code and a display text
 * that are exposed through IEnum.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

import com.prirarix.pctool.common.enums.IEnum;

public enum ResultCode implements IEnum {
    FAIL(0,"失败"),
    PASS(1,"合格"),
    NA(2,"未知");
    private final int value;

    private final String name;

    ResultCode(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Calls equals on the argument, so a null val throws NullPointerException. An unmatched code,
     * such as 5, falls back to NA instead of throwing.
     */
    public static ResultCode getResultCode(Integer val) {
        for (ResultCode resultCode : ResultCode.values()) {
            if (val.equals(resultCode.value)) {
                return resultCode;
            }
        }
        return NA;
    }

    /**
     * The primitive int is boxed to fit the Integer return type that IEnum declares.
     */
    @Override
    public Integer getValue() {
        return value;
    }

    @Override
    public String getText() {
        return name;
    }
}
