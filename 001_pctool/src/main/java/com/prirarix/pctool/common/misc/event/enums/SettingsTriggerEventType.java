/*
 * Lists what triggered a settings event, each constant carrying an integer code and a display text
 * exposed through Lombok getters. Lookup by code falls back to a default, which is UNKNOWN (-1) in
 * get, rather than null.
 */
package com.prirarix.pctool.common.misc.event.enums;

import com.prirarix.pctool.common.enums.IEnum;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import lombok.Getter;

/**
 * 设置的触发事件类型
 *
 */
@Getter
public enum SettingsTriggerEventType implements IEnum {

    /**
     * 未定义值
     */
    UNKNOWN(-1, FrameworkNLSMessage.framework_unknown),
    /**
     * 由于点击了设置按钮
     */
    @SuppressWarnings("unused") SETTINGS(0, FrameworkNLSMessage.framework_setting_trigger_setting),
    /**
     * 由于悬浮于用户信息窗上
     */
    @SuppressWarnings("unused") USER_POPOVER(1, FrameworkNLSMessage.framework_setting_trigger_popover),;

    /**
     * 枚举值
     */
    private final Integer value;
    /**
     * 显示文本
     */
    private final String text;

    SettingsTriggerEventType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    public static SettingsTriggerEventType get(Integer value) {
        return match(value, UNKNOWN);
    }

    /**
     * Returns def when val is null or when no constant's value equals it. For example, match(1,
     * UNKNOWN) gives USER_POPOVER and match(7, UNKNOWN) gives UNKNOWN.
     */
    public static SettingsTriggerEventType match(Integer val, SettingsTriggerEventType def) {
        // Checked first because val.equals below would throw on a null code.
        if (val == null) {
            return def;
        }

        for (SettingsTriggerEventType enm : values()) {
            if (val.equals(enm.getValue())) {
                return enm;
            }
        }
        return def;
    }
}
