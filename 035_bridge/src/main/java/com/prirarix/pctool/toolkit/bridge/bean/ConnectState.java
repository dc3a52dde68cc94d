/*
 * Lists the remote connection states, each with a numeric code, a display label and a colour for
 * drawing it, and looks a state up by code or by label.
 */
package com.prirarix.pctool.toolkit.bridge.bean;

import java.util.Arrays;

import javafx.scene.paint.Color;

/**
 * 远程连接状态
 */
public enum ConnectState {
	/**
	 * 在线
	 */
	ONLINE(1, "在线", Color.web("#5DD556")),

	/**
	 * 离线
	 */
	OFFLINE(2, "离线", Color.web("#F25555")),

	/**
	 * 未知
	 */
	UNKNOWN(3, "未知", Color.web("#808080")),
	/**
	 * 连接中断
	 */
	INTERRUPT(4, "连接中断", Color.web("#FFB555")),

	/**
	 * 连接中
	 */
	CONNECTING(5, "连接中", Color.web("#FFB555"));

	private Integer value;
	private String text;
	private Color color;

	ConnectState(Integer value, String text, Color color) {
		this.value = value;
		this.text = text;
		this.color = color;
	}

	/**
	 * Returns the first constant whose value matches; findFirst().get() throws
	 * NoSuchElementException when none does, for example for 6.
	 */
	public static ConnectState get(Integer value) {
		return Arrays.asList(ConnectState.values()).stream().filter(p -> p.getValue() == value).findFirst().get();
	}

	/**
	 * Matches the label exactly, so "在线" yields ONLINE; an unknown label or null finds nothing and
	 * throws NoSuchElementException.
	 */
	public static ConnectState get(String text) {
		return Arrays.asList(ConnectState.values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
	}

	public String getText() {
		return text;
	}

	/**
	 * These setters change the shared enum constant for the whole program, which also changes what
	 * the get lookups match.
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

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
