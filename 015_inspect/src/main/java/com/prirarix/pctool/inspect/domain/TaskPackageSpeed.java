/*
 * Fixed task package speeds, each pairing a numeric code, a display label and a speed factor, with
 * a lookup by any of the three.
 */
package com.prirarix.pctool.inspect.domain;

import com.prirarix.pctool.common.domain.enums.IEnum;

import java.util.Arrays;

public enum TaskPackageSpeed implements IEnum {
	
	HIGH_SPEED(1, "高速", 1.0),
	MID_SPEED(2, "中速", 0.5),
	LOW_SPEED(3, "低速", 0.2);
	
	private Integer value;
	private String text;
	private Double speed;
	
	private TaskPackageSpeed(Integer value, String text, Double speed) {
		this.value = value;
		this.text = text;
		this.speed = speed;
	}
	
	public static TaskPackageSpeed get(Integer value) {
		// Each get throws NoSuchElementException when no constant matches.
		return Arrays.asList(TaskPackageSpeed.values()).stream().filter(p -> p.getValue() == value).findFirst().get();
	}
	
	public static TaskPackageSpeed get(Double speed) {
		// Uses equals, so only the exact Double values 1.0, 0.5 and 0.2 match.
		return Arrays.asList(TaskPackageSpeed.values()).stream().filter(p -> p.getSpeed().equals(speed)).findFirst().get();
	}
	
	public static TaskPackageSpeed get(String text) {
		return Arrays.asList(TaskPackageSpeed.values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
	}

	public String getText() {
		return text;
	}

	/**
	 * The setters change the shared enum constant for the whole JVM.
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

	public Double getSpeed() {
		return speed;
	}

	public void setSpeed(Double speed) {
		this.speed = speed;
	}
	
}
