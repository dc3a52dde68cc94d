/*
 * Lists script kinds, each holding a short lowercase identifier that getValue returns.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

public enum ScriptTypeEnum {
    JS("js"),PY("py"),VB("vb");
    private final String value;

    ScriptTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
