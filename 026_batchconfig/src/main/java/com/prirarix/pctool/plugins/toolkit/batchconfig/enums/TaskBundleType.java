/*
 * Two bundle types, default and scheduled, each with a code (1 or 2) and a localized label; get
 * looks one up by either and throws NoSuchElementException otherwise.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.enums;

import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.util.NoSuchElementException;

public enum TaskBundleType {

    DEFAULT(1, BatchConfigNLSMessage.batch_config_default),
    SCHEDULED(2, BatchConfigNLSMessage.batch_config_scheduled_task);

    private final Integer value;
    private final String text;

    TaskBundleType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    public static TaskBundleType get(Integer value) {
        for (TaskBundleType elem: TaskBundleType.values()) {
            if (elem.getValue().equals(value)) {
                return elem;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    /**
     * Label lookup compares against the text captured at enum initialization, so a label in
     * another language finds nothing and throws.
     */
    public static TaskBundleType get(String text) {
        for (TaskBundleType elem: TaskBundleType.values()) {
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
