/*
 * Carries a login event type together with the user data it concerns. Both are set once in the
 * constructor and read through Lombok getters.
 */
package com.prirarix.pctool.common.misc.event;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.misc.event.enums.LoginEventType;

import lombok.Getter;

/**
 * 登录事件
 *
 */
@Getter
public class LoginEvent {

    /**
     * 登录事件类型
     */
    private LoginEventType type;
    /**
     * 登录信息
     */
    private UserDto userDto;

    /**
     * Stores both arguments as given, without null checks.
     */
    public LoginEvent(LoginEventType type, UserDto userDto) {
        this.type = type;
        this.userDto = userDto;
    }

}
