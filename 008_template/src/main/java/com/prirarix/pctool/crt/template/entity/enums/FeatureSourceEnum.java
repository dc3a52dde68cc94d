package com.prirarix.pctool.crt.template.entity.enums;

/**
 * 规则来源 (the feature's algorithmType): "riip" rules are scripts with a main(); statistic rules
 * are "riip_statistic".
 */
public enum FeatureSourceEnum {
    RIIP("riip"),
    RIIP_STATISTIC("riip_statistic");

    private final String text;

    FeatureSourceEnum(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
