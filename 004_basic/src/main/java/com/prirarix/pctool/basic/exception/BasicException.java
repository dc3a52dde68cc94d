package com.prirarix.pctool.basic.exception;

/**
 * 基础业务异常：消息直接提示给用户
 */
public class BasicException extends Exception {

    private static final long serialVersionUID = 1L;

    public BasicException(String message) {
        super(message);
    }
}
