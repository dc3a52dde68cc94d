package com.prirarix.pctool.common.misc.event.enums;

import com.prirarix.pctool.common.enums.IEnum;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import lombok.Getter;

/**
 * 登录事件类型
 */
@Getter
public enum LoginEventType implements IEnum {

    /**
     * 登录
     */
    LOGIN(0, FrameworkNLSMessage.framework_login_event_login),

    /**
     * 退出登录
     */
    LOGOUT(1, FrameworkNLSMessage.framework_login_event_logout);

    /**
     * 枚举值
     */
    private final Integer value;

    /**
     * 显示文本
     */
    private final String text;

    LoginEventType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }
}
