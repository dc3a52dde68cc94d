/*
 * Six tool sources, each with a numeric code and a display label. The two static get methods map
 * either a code or a label back to its constant.
 */
package com.prirarix.pctool.toolkit.entity.enums;

import java.util.Arrays;

public enum ToolSource {

	BUILT_IN(1,"工具内置"),
	WEBPAGE(2,"快捷方式"),
	INSTALLPACKAGE(3,"安装包"),
	EXTENSION(4,"拓展程序"),
	DOWNLOAD_URL(5,"外部下载链接"),
	YUNPAN_URL(6,"云盘下载链接");
	
	private Integer value;
	private String text;
	
	ToolSource(Integer value, String text) {
		this.value=value;
		this.text=text;
	}
	
	/**
	 * Returns the first constant whose code matches. findFirst().get() throws
	 * NoSuchElementException when no code matches.
	 */
	public static ToolSource get(Integer value) {
		return Arrays.asList(ToolSource.values()).stream().filter(p -> p.getValue() == value).findFirst().get();
	}
	
	/**
	 * Matches the label exactly. A null or unknown label matches nothing and throws
	 * NoSuchElementException.
	 */
	public static ToolSource get(String text) {
		return Arrays.asList(ToolSource.values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
	}
	
	public String getText() {
		return text;
	}
	/**
	 * Setters change the shared enum constant for the whole JVM, so a later get lookup will see
	 * the new code or label.
	 */
	public void setText(String text) {
		this.text = text;
	}
	public Integer getValue() {
		return value;
	}
	public void setValue(Integer value) {
		this.value = value;
	}
}
