package com.prirarix.pctool.crt.extension.inspect.enums;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;

/**
 * Outcome of one inspection rule; the numeric value is the stored code.
 */
public enum RuleResultType {
    OK(0),
    RISK(1),
    PROBLEM(2),
    TO_BE_CONFIRMED(3),
    EXCEPTION(4);

    private final Integer value;

    RuleResultType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * The localized label of the result (the same text as CmdFeatureResult.getResultText).
     */
    public String getText() {
        return CmdFeatureResult.getResultText(value);
    }
}
