/*
 * Two match methods, sequential (code 1) and exact serial number (code 2), each with a localized
 * label and lookups by code or label that throw NoSuchElementException on a miss.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.enums;

import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.util.NoSuchElementException;

public enum TaskMatchType {

    BY_ORDER(1, BatchConfigNLSMessage.batch_config_sequential_distribution),
    BY_SN(2, BatchConfigNLSMessage.batch_config_exact_serial_number_match);

    private final Integer value;
    private final String text;

    TaskMatchType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * A null code or any value other than 1 or 2 falls through the loop to the exception.
     */
    public static TaskMatchType get(Integer value) {
        for (TaskMatchType elem: TaskMatchType.values()) {
            if (elem.getValue().equals(value)) {
                return elem;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    public static TaskMatchType get(String text) {
        for (TaskMatchType elem: TaskMatchType.values()) {
            if (elem.getText().equals(text)) {
                return elem;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    public Integer getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
