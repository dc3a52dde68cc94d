/*
 * Enumerates the states of an inspection task bundle, from running through normal, dirty or
 * cancelled completion to the two scheduled states, each with a numeric code from 1 to 7 and a
 * localized label; the two get methods turn a stored code or label back into a constant.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.util.NoSuchElementException;

/**
 * <strong>
 * 巡检任务绑定的状态
 * </strong>
 */
public enum TaskBundleState {
    /**
     * 巡检进行中
     */
    PROGRESS(1, InspectNLSMessage.inspect_inspecting),
    /**
     * 巡检完成
     */
    COMPLETED(2, InspectNLSMessage.inspect_normal_completion),
    /**
     * 巡检完成但有问题
     */
    COMPLETED_WITH_DIRTY(3, InspectNLSMessage.inspect_completed_with_issues),
    /**
     * 巡检取消完成
     */
    CANCEL(4, InspectNLSMessage.inspect_cancelled),
    /**
     * 巡检取消中
     */
    CANCELING(5, InspectNLSMessage.inspect_cancelling),
    TIMING(6, InspectNLSMessage.inspect_scheduled),
    TIMING_COMPLETED(7, InspectNLSMessage.inspect_schedule_end),
    ;

    private final Integer value;

    private final String text;

    TaskBundleState(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Scans all seven constants and compares codes with Integer.equals, so a null or out-of-range
     * code such as 8 throws NoSuchElementException rather than returning null.
     */
    public static TaskBundleState get(Integer value) {
        for (TaskBundleState p : values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    public static TaskBundleState get(String text) {
        for (TaskBundleState p : values()) {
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
