package com.prirarix.pctool.common.exception;

/**
 * 校验不通过：操作前的检查（如连通性检测）失败时抛出，message 为给用户的提示
 */
public class ValidationException extends Exception {

	public ValidationException(String message) {
		super(message);
	}
}
