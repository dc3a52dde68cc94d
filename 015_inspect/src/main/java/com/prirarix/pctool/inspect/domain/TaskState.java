/*
 * Task lifecycle states, each with a numeric code and display text; TaskPackage.getProgress counts
 * STANDBY, ACTIVE and COMPLETED tasks and excludes the rest.
 */
package com.prirarix.pctool.inspect.domain;

import java.util.Arrays;

/**
 * 任务状态
 * 
 *
 */
public enum TaskState {
		//状态分类
		STANDBY(1, "就绪"),
		ACTIVE(2, "执行中"),
		CANCELLING(3, "取消中..."),
		COMPLETED(10, "正常完成"),
		ABORTED(11, "异常中止"),
		CANCELED(12, "已取消");
		
		private Integer value;
		private String text;
		
		private TaskState(Integer value, String text) {
			this.value = value;
			this.text = text;
		}
		
		public static TaskState get(Integer value) {
			// Throws NoSuchElementException when no state has the given code or text.
			return Arrays.asList(TaskState.values()).stream().filter(p -> p.getValue() == value).findFirst().get();
		}
		
		public static TaskState get(String text) {
			return Arrays.asList(TaskState.values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
		}

		public String getText() {
			return text;
		}

		/**
		 * The setters change the shared constant for the whole JVM.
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
