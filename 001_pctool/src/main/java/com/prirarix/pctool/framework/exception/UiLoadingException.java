/*
 * Exception for a UI view that failed to load. Each constructor forwards to the matching
 * CustomizeException constructor. The four-argument one is protected, so only subclasses and this
 * package can use it.
 */
package com.prirarix.pctool.framework.exception;

/**
 * UI界面加载异常
 *
 * 
 */
public class UiLoadingException extends CustomizeException {

	public UiLoadingException() {
		super();
	}

	public UiLoadingException(String message) {
		super(message);
	}

	public UiLoadingException(String message, Throwable cause) {
		super(message, cause);
	}

	public UiLoadingException(Throwable cause) {
		super(cause);
	}
	
	protected UiLoadingException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
