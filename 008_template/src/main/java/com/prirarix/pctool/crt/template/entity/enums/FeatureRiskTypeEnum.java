/*
 * Two feature risk categories, coded 1 and 2, with display text resolved through I18nUtils when
 * the enum is created. match turns a stored code back into a constant, with a fallback.
 */
package com.prirarix.pctool.crt.template.entity.enums;

import com.prirarix.pctool.crt.template.utils.I18nUtils;

/**
 * 特征风险类型
 */
public enum FeatureRiskTypeEnum {
    /** 风险 */
    RISK(1, I18nUtils.getMessage("pctool_riip_template_risk")),
    /** 问题 */
    PROBLEM(2, I18nUtils.getMessage("pctool_riip_template_problem")),
    ;

    private final Integer value;

    private final String text;

    FeatureRiskTypeEnum(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Returns the constant whose code equals value, or else defaultType, which the caller may pass
     * as null. For example, match(2, RISK) yields PROBLEM, and match(3, RISK) or match(null, RISK)
     * yields RISK.
     */
    public static FeatureRiskTypeEnum match(Integer value, FeatureRiskTypeEnum defaultType) {
        for (FeatureRiskTypeEnum item : values()) {
            if (item.getValue().equals(value)) {
                return item;
            }
        }
        return defaultType;
    }

    public Integer getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
