/*
 * Unchecked application exception that carries a numeric code, 500 by default, and a flag returned
 * by showDialog(), true by default.
 */
package com.prirarix.pctool.common.exception;

public class PctoolException extends RuntimeException {

	private Integer code = 500;

	private boolean isShowDialog = true;

	public PctoolException(String message) {
		super(message);
	}

	public PctoolException(String message, Throwable cause) {
		super(message, cause);
	}

	public PctoolException(Integer code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public PctoolException(Integer code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * The only constructor that can turn the dialog flag off; every other constructor leaves it
	 * true.
	 */
	public PctoolException(Integer code, String message, boolean isShowDialog) {
		super(message);
		this.code = code;
		this.isShowDialog = isShowDialog;
	}

	public boolean showDialog() {
		return this.isShowDialog;
	}

	public Integer getCode() {
		return code;
	}
}
