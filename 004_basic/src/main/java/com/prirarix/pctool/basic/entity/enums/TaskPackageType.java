/*
 * Enumerates the kinds of task package, such as online, file, scheduled and serial inspection, log
 * collection and batch device configuration. Each kind has an integer code and a display text, and
 * static lookups find a kind by either one.
 */
package com.prirarix.pctool.basic.entity.enums;

import com.prirarix.pctool.common.domain.enums.IEnum;

import java.util.Arrays;

/**
 * 任务包类型
 *
 */
public enum TaskPackageType implements IEnum {

    DEVICE(1, "在线巡检"),
    
    FILE(2, "文件巡检"),
    
    SCHEDULED(3,"定时巡检"),
    
    SERIAL(4,"串行巡检"),
    
    LOG_COLLECT(5,"日志采集"),
    
    MEIDCAL(6, "医疗零漫游巡检"),

    DEVICE_CONFIG(7, "设备批量配置");
    
    private Integer value;

    private String text;

    /**
     * 构造函数
     *
     */
    TaskPackageType(final Integer value, final String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * 按值查找类型
     */
    public static TaskPackageType get(final Integer value) {
        // Scans values() in declaration order and keeps the first whose value == the argument,
        // e.g. get(7) gives DEVICE_CONFIG; findFirst().get() throws NoSuchElementException when
        // the code matches no constant.
        TaskPackageType type = Arrays.asList(TaskPackageType.values()).stream().filter(p -> p.getValue() == value).findFirst().get();
        return type;
    }

    /**
     * 按文本查找类型
     */
    public static TaskPackageType get(final String text) {
        // Uses an exact equals on the text, so get("定时巡检") gives SCHEDULED, while null or any
        // other text throws NoSuchElementException.
        TaskPackageType type = Arrays.asList(TaskPackageType.values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
        return type;
    }

    /**
     * Text.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Text.
     *
     * @param text
     *            the text to set
     */
    public void setText(final String text) {
        // The constants are shared, so the new text applies everywhere and becomes the key that
        // get(String) must be given.
        this.text = text;
    }

    /**
     * Value.
     *
     * @return the value
     */
    public Integer getValue() {
        return value;
    }

    /**
     * Value.
     *
     * @param value
     *            the value to set
     */
    public void setValue(final Integer value) {
        this.value = value;
    }
}
