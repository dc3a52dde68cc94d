/*
 * Names the kinds of task package: online, file, scheduled and serial runs, log collection, batch
 * configuration, configuration backup and batch upgrade. Each carries a code and a display text
 * exposed through IEnum, and either one resolves back to its constant.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

import com.prirarix.pctool.common.enums.IEnum;

import java.util.NoSuchElementException;
import java.util.Objects;

public enum TaskPackageType implements IEnum {
    DEVICE(1, "在线巡检"),
    FILE(2,"文件巡检"),
    SCHEDULED(3, "定时巡检"),
    SERIAL(4,"串行巡检"),
    LOG_COLLECT(5,"日志采集"),
    MEDICAL(6, "医疗零漫游巡检"),
    DEVICE_CONFIG(7, "设备批量配置"),
    BACK_UP(8, "设备配置备份"),
    /**
     * Codes 9 to 11 are named and labelled as the scheduled forms of codes 5, 7 and 8. They are
     * separate constants, so code that checks for one form does not catch the other.
     */
    LOG_COLLECT_SCHEDULED(9, "定时日志采集"),
    DEVICE_CONFIG_SCHEDULED(10, "定时设备批量配置"),
    BACK_UP_SCHEDULED(11, "定时设备配置备份"),
    DEVICE_UPGRADE(12, "设备批量升级");

    private final Integer value;

    private final String text;

    TaskPackageType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Objects.equals means a null argument matches nothing, so get(null) and any code outside 1 to
     * 12 throw NoSuchElementException; get(12) returns DEVICE_UPGRADE.
     */
    public static TaskPackageType get(Integer value) {
        for (TaskPackageType p : values()) {
            if (Objects.equals(p.getValue(), value)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    /**
     * Exact match on the display text; a null or unknown text throws.
     */
    public static TaskPackageType get(String text) {
        for (TaskPackageType p : values()) {
            if (p.getText().equals(text)) {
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
        return value;
    }
}
