package com.prirarix.pctool.basic.exception;

/**
 * 设备登录密码不正确（如SSH认证失败）
 */
public class PasswordIncorrectException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordIncorrectException(String message) {
        super(message);
    }
}
