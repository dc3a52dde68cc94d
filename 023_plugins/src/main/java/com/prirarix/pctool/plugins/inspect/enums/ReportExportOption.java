/*
 * Enumerates the report sections that can be exported, each with a numeric code and a text key;
 * both lookups scan values() and throw NoSuchElementException when nothing matches.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import java.util.NoSuchElementException;

public enum ReportExportOption {
    OVERVIEW(1, "Overview"),
    RULEOVERVIEW(2, "ruleOverview"),
    DEVICERULEOVERVIEW(3, "deviceRuleOverview"),
    RULEPROBLEMS(4, "ruleProblems"),
    DEVICEPROBLEMS(6, "deviceProblems"),
    SUCCESSITEMS(5, "successItems"),
    TESTS(7, "tests"),
    ;

    private final Integer value;
    private final String text;

    ReportExportOption(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Matches by code, not by declaration order, so get(5) returns SUCCESSITEMS and get(6) returns
     * DEVICEPROBLEMS; a null argument equals no code and ends in the exception.
     */
    public static ReportExportOption get(Integer value) {
        for (ReportExportOption p : values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    public static ReportExportOption get(String text) {
        for (ReportExportOption p : values()) {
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
