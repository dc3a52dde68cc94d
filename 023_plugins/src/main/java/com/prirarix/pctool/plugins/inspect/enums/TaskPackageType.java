/*
 * Enumerates the kinds of inspection task package, such as online, file, serial, log collection,
 * bulk configuration, backup and upgrade, plus their scheduled variants, each with a unique
 * numeric code from 1 to 12 and a localized label. A constant is rebuilt from its code with
 * get(Integer) or from its label with get(String); both scan values() in order and throw
 * NoSuchElementException on a miss.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.common.enums.IEnum;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * <strong>
 *     巡检任务类型
 * </strong>
 */
public enum TaskPackageType implements IEnum {

    DEVICE(1, InspectNLSMessage.inspect_online_inspection),
    FILE(2, InspectNLSMessage.inspect_file_inspection),
    SCHEDULED(3, InspectNLSMessage.inspect_scheduled_inspection),
    SERIAL(4, InspectNLSMessage.inspect_serial_inspection),
    LOG_COLLECT(5, InspectNLSMessage.inspect_log_collection),
    MEDICAL(6, InspectNLSMessage.inspect_medical_zero_roaming_inspection),
    DEVICE_CONFIG(7, InspectNLSMessage.inspect_device_bulk_configuration),
    BACK_UP(8, InspectNLSMessage.inspect_device_backup),
    LOG_COLLECT_SCHEDULED(9, InspectNLSMessage.inspect_scheduled_log_collection),
    DEVICE_CONFIG_SCHEDULED(10, InspectNLSMessage.inspect_scheduled_device_bulk_configuration),
    BACK_UP_SCHEDULED(11, InspectNLSMessage.inspect_scheduled_device_config_backup),
    DEVICE_UPGRADE(12, InspectNLSMessage.inspect_batch_upgrade),
    ;
    private final Integer value;

    private final String text;

    TaskPackageType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * The comparison is null-safe: get(null) or an unknown code such as 13 matches nothing and
     * throws NoSuchElementException.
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
     * Compares against the label stored at construction, so the argument must equal that exact
     * string; null throws NoSuchElementException.
     */
    public static TaskPackageType get(String text) {
        for (TaskPackageType p : values()) {
            if (p.getText().equals(text)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    public String getText() {
        return text;
    }

    public Integer getValue() {
        return value;
    }
}
