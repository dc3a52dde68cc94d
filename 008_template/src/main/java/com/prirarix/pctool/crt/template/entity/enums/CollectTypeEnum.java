/*
 * Collect types coded 0 to 4, each paired with display text. Three texts come from I18nUtils
 * message keys, while RESTFUL and JDBC use fixed strings.
 */
package com.prirarix.pctool.crt.template.entity.enums;

import com.prirarix.pctool.crt.template.utils.I18nUtils;

/**
 * 采集类型枚举
 */
public enum CollectTypeEnum {
    /** 普通 */
    NORMAL(0, I18nUtils.getMessage("pctool_riip_template_collect_normal")),
    /** 动态CLI */
    DYNAMIC(1, I18nUtils.getMessage("pctool_riip_template_collect_dynamic_cli")),
    /** RESTful */
    RESTFUL(2, "restful"),
    /** 软件增量 */
    DYNAMIC_INC(3, I18nUtils.getMessage("pctool_riip_template_collect_dynamic_inc")),
    /** JDBC */
    JDBC(4, "JDBC"),
    ;

    private final Integer value;

    private final String text;

    CollectTypeEnum(Integer value, String text) {
        // The text is stored once, when the enum constants are created. Later calls to getText
        // return that stored value and do not look up the message again.
        this.text = text;
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
