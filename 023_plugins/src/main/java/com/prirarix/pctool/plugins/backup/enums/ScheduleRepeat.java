/*
 * Lists the repeat choices for a scheduled backup, each pairing a fixed integer code from 0 to 4
 * with a text label, both read back through getters.
 */
package com.prirarix.pctool.plugins.backup.enums;

public enum ScheduleRepeat {

    NOT_REPEAT(0, "不重复"), EVERY_DAY(1, "每日"), EVERY_WEEK(2, "每周"),
    BIWEEKLY(3, "每双周"), EVERY_MONTH(4, "每月");

    ScheduleRepeat(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    private final Integer value;
    private final String text;

    public Integer getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

}
