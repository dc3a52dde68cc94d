package com.prirarix.pctool.framework.exception;

/**
 * 自定义异常的基类（非受检）
 */
public class CustomizeException extends RuntimeException {

	public CustomizeException() {
		super();
	}

	public CustomizeException(String message) {
		super(message);
	}

	public CustomizeException(String message, Throwable cause) {
		super(message, cause);
	}

	public CustomizeException(Throwable cause) {
		super(cause);
	}

	public CustomizeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
