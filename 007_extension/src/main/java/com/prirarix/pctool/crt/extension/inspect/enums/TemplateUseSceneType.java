/*
 * Lists the template use scenes with integer codes and localized descriptions; each description is
 * fetched once, when the enum class initializes, so a later locale change does not alter it.
 */
package com.prirarix.pctool.crt.extension.inspect.enums;

import com.prirarix.pctool.crt.extension.utils.I18nUtils;

public enum TemplateUseSceneType {
    DELIVER_OPERATION(0, I18nUtils.getMessage("pctool_riip_ext_delivery_operation")),
    DELIVER(1, I18nUtils.getMessage("pctool_riip_ext_delivery")),
    OPERATION(2, I18nUtils.getMessage("pctool_riip_ext_operation"));

    private final Integer value;
    private final String desc;

    TemplateUseSceneType(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
