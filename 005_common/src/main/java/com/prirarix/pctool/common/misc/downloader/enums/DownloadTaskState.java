/*
 * Defines the states a download task can be in, each with an integer code and a display text. JAXB
 * maps each constant to its code written as a string. The static get methods look up a state by
 * its code or by its text.
 */
package com.prirarix.pctool.common.misc.downloader.enums;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum DownloadTaskState{

	@XmlEnumValue("1")STANDBY(1, "排队中"), 
	@XmlEnumValue("2")DOWNLOADING(2, "下载中"), 
	@XmlEnumValue("3")DOWNLOADED(3, "下载完成"), 
	@XmlEnumValue("4")CANCELLING(4, "取消中"),
	@XmlEnumValue("5")CANCELLED(5, "已取消"),
	@XmlEnumValue("6")ABORTED(6, "错误中止"),
	@XmlEnumValue("7")FILENOTFOUND(7, "文件不存在"),
	@XmlEnumValue("8")NOTNETWORK(8, "无网络");
	
	private Integer value;
	private String  text;
	
	private DownloadTaskState(Integer value, String text) {
		this.value=value;
		this.text=text;
	}
	
	/**
	 * Scans values() in declaration order and returns the first constant whose code matches. A
	 * code with no match makes findFirst().get() throw NoSuchElementException.
	 */
	public static DownloadTaskState get(Integer value) {
		return Arrays.asList(DownloadTaskState.values()).stream()
				.filter(p->p.getValue()==value).findFirst().get();
	};
	
	/**
	 * Text must match exactly through equals. An unknown or null text matches nothing and throws
	 * NoSuchElementException.
	 */
	public static DownloadTaskState get(String text) {
		return Arrays.asList(DownloadTaskState.values()).stream()
				.filter(p->p.getText().equals(text)).findFirst().get();
	};
	
	public String getText() {
		return text;
	}

	/**
	 * Each enum constant is one shared instance, so either setter changes that constant for every
	 * user and affects later get lookups.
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
