/*
 * Lists task bundle states, each pairing a numeric code with a localized label, and resolves a
 * state from either one by a linear scan that throws NoSuchElementException when nothing matches.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.enums;

import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.util.NoSuchElementException;

public enum TaskBundleState {

    PROGRESS(1, BatchConfigNLSMessage.batch_config_inspection),
    COMPLETED(2, BatchConfigNLSMessage.batch_config_completed_successfully),
    COMPLETED_WITH_DIRTY(3, BatchConfigNLSMessage.batch_config_completed_with_exceptions),
    CANCEL(4, BatchConfigNLSMessage.batch_config_cancelled),
    CANCELING(5, BatchConfigNLSMessage.batch_config_cancelling),
    TIMING(6, BatchConfigNLSMessage.batch_config_scheduled),
    TIMING_COMPLETED(7, BatchConfigNLSMessage.batch_config_scheduled_end),
    EXEC_WAITED(8, BatchConfigNLSMessage.batch_config_pending_execution),
    FAILED(9, BatchConfigNLSMessage.batch_config_failure),
    EXECUTING(10, BatchConfigNLSMessage.batch_config_in_progress);

    private final Integer value;
    private final String text;

    /**
     * The label is the NLS field's value at the moment the enum is first initialized; a later
     * reassignment of that field does not change it.
     */
    TaskBundleState(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    public static TaskBundleState get(Integer value) {
        for (TaskBundleState elem: TaskBundleState.values()) {
            // Integer.equals on the stored code means a null argument matches nothing and ends in
            // the exception; get(11) also throws, since codes run from 1 to 10.
            if (elem.getValue().equals(value)) {
                return elem;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    public static TaskBundleState get(String text) {
        for (TaskBundleState elem: TaskBundleState.values()) {
            // Matching goes by the localized label, so it only succeeds for the text loaded when
            // the enum was initialized.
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
