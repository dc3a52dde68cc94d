/*
 * Exception for a CEF call whose target method cannot be found. Each constructor passes its
 * arguments unchanged to CustomizeException, so message, cause and suppression settings behave as
 * they do there.
 */
package com.prirarix.pctool.framework.exception;

/**
 * 找不到对应的方法
 *
 * 
 */
public class CefMethodNotFoundException extends CustomizeException{

	public CefMethodNotFoundException() {
		super();
	}

	public CefMethodNotFoundException(String message) {
		super(message);
	}

	public CefMethodNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public CefMethodNotFoundException(Throwable cause) {
		super(cause);
	}
	
	public CefMethodNotFoundException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
