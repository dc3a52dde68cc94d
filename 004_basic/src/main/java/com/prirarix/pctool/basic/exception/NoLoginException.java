package com.prirarix.pctool.basic.exception;

/**
 * 用户未登录
 */
public class NoLoginException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoLoginException(String message) {
        super(message);
    }
}
