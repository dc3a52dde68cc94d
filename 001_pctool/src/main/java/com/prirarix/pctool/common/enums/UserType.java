/*
 * User type enum implementing IEnum; its static lookups by value or by text throw
 * NoSuchElementException when no constant matches.
 */
package com.prirarix.pctool.common.enums;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * 用户类型枚举
 */
public enum UserType implements IEnum {

	/**
	 * 游客（无权限）
	 */
	GUEST(0, FrameworkNLSMessage.framework_msg_user_type_guest),

	/**
	 * 合作伙伴
	 */
	PARTENR(1, FrameworkNLSMessage.framework_msg_user_type_partner),

	/**
	 * 原创工程师
	 */
	ORIGINAL_ENGINEER(2, FrameworkNLSMessage.framework_msg_user_type_original_engineer),

	/**
	 * 瑞小锐
	 */
	XIAO_RUI(3, FrameworkNLSMessage.framework_msg_user_type_xiao_rui);

	private final Integer value;

	private final String text;

	UserType(Integer value, String text) {
		this.value = value;
		this.text = text;
	}

	/**
	 * Objects.equals lets a null argument be compared without error, but no constant has a null
	 * value, so null still ends in the exception.
	 */
	public static UserType get(Integer value) {
		for (UserType p : UserType.values()) {
			if (Objects.equals(p.getValue(), value)) {
				return p;
			}
		}
		throw new NoSuchElementException("No value present");
	}

	/**
	 * Matches against the FrameworkNLSMessage string stored as text, not against the constant
	 * name.
	 */
	public static UserType get(String text) {
		for (UserType p : UserType.values()) {
			if (p.getText().equals(text)) {
				return p;
			}
		}
		throw new NoSuchElementException("No value present");
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public Integer getValue() {
		return value;
	}
}
