package com.prirarix.pctool.framework.exception;

/**
 * IO 异常的非受检包装
 */
public class IORuntimeException extends CustomizeException {

	public IORuntimeException() {
		super();
	}

	public IORuntimeException(String message) {
		super(message);
	}

	public IORuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public IORuntimeException(Throwable cause) {
		super(cause);
	}

	protected IORuntimeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
