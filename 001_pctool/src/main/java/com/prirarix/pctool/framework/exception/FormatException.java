package com.prirarix.pctool.framework.exception;

/**
 * 格式异常：数据的编码、解码或转换失败
 */
public class FormatException extends CustomizeException {

	public FormatException() {
		super();
	}

	public FormatException(String message) {
		super(message);
	}

	public FormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public FormatException(Throwable cause) {
		super(cause);
	}

	protected FormatException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
