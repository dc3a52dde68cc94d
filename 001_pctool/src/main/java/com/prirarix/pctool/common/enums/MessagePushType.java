/*
 * Lists the message push kinds; each has a numeric value, a short text key and a tips message. The
 * static lookups by value or by text scan values() in declaration order and return the first
 * match, or throw NoSuchElementException when nothing matches.
 */
package com.prirarix.pctool.common.enums;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import java.util.NoSuchElementException;

public enum MessagePushType {
	DOC(0, "doc", FrameworkNLSMessage.framework_msg_push_type_doc),

	VIDEO(1, "video", FrameworkNLSMessage.framework_msg_push_type_video),

	HREF(2, "href", FrameworkNLSMessage.framework_msg_push_type_href),

	TEXT(3, "text", FrameworkNLSMessage.framework_msg_push_type_text),
	
	POINT(4, "point", FrameworkNLSMessage.framework_msg_push_type_point),
	
	/**
	 * INFO reuses the TEXT tips message.
	 */
	INFO(5, "", FrameworkNLSMessage.framework_msg_push_type_text)
	
	;

	private final Integer value;

	private final String text;

	private final String tips;

	MessagePushType(Integer value, String text, String tips) {
		this.value = value;
		this.text = text;
		this.tips = tips;
	}

	/**
	 * Compares with equals on the stored value, so a null argument matches no constant and ends in
	 * the exception.
	 */
	public static MessagePushType get(Integer value) {
		for (MessagePushType p : MessagePushType.values()) {
			if (p.getValue().equals(value)) {
				return p;
			}
		}
		throw new NoSuchElementException("No value present");
	}

	/**
	 * Returns the first constant whose text equals the argument; a null argument throws.
	 */
	public static MessagePushType get(String text) {
		for (MessagePushType p : MessagePushType.values()) {
			if (p.getText().equals(text)) {
				return p;
			}
		}
		throw new NoSuchElementException("No value present");
	}

	public String getText() {
		return text;
	}

	public Integer getValue() {
		return value;
	}
	/**
	 * @return the tips
	 */
	public String getTips() {
		return tips;
	}
}
