package com.prirarix.pctool.framework.exception;

/**
 * 无权限异常：未登录或系统资源（如注册表）无访问权限
 */
public class NoPermissionException extends CustomizeException {

	public NoPermissionException() {
		super();
	}

	public NoPermissionException(String message) {
		super(message);
	}

	public NoPermissionException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoPermissionException(Throwable cause) {
		super(cause);
	}

	protected NoPermissionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
