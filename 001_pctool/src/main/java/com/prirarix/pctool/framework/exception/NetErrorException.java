/*
 * Network error exception that carries a numeric code alongside the message.
 */
package com.prirarix.pctool.framework.exception;

/**
 * 网络错误异常
 *
 * 
 */
public class NetErrorException extends CustomizeException {
	/**
	 * Defaults to 502. Only the (code, message) constructor replaces it, so every other
	 * constructor reports 502 from getCode.
	 */
	private Integer code = 502;

	public NetErrorException() {
		super();
	}

	/**
	 * Passing null as code makes getCode return null.
	 */
	public NetErrorException(Integer code, String message) {
		super(message);
		this.code = code;
	}

	public NetErrorException(String message) {
		super(message);
	}

	public NetErrorException(String message, Throwable cause) {
		super(message, cause);
	}

	public NetErrorException(Throwable cause) {
		super(cause);
	}

	protected NetErrorException(
		String message,
		Throwable cause,
		boolean enableSuppression,
		boolean writableStackTrace
	) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public Integer getCode() {
		return code;
	}
}
