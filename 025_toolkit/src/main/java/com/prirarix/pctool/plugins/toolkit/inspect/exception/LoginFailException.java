package com.prirarix.pctool.plugins.toolkit.inspect.exception;

import com.prirarix.pctool.crt.exception.RiipLoginException;

/**
 * 设备登录失败（BaseLogCollector.throwLoginFailed 抛出，任务据此把设备记为登录失败）
 */
public class LoginFailException extends RiipLoginException {

    public LoginFailException(String message) {
        super(message);
    }

    public LoginFailException(String message, Throwable cause) {
        super(message, cause);
    }
}
