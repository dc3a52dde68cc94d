/*
 * Mutable event value shared between the JavaFX and CEF sides. It is identified by module and
 * event and has an optional detail payload. A disposable flag and a discard predicate travel with
 * it. Setters return this so calls can be chained, e.g. new
 * CustomEvent().setModule(m).setEvent(e).
 */
package com.prirarix.pctool.framework.event.jfxcef;

import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * 事件，联动JFX与CEF的事件
 *
 * 
 */
public class CustomEvent {

	// 事件归属模块，必填
	protected String   module;
	// 事件，必填
	protected String   event;
	// 事件明细，非必填
	protected Object   detail;
	// 是否消耗型事件，默认否，消耗型只监听一次，触发一次就销毁
	protected boolean  isDisposable = false;
	// 触发时是否需要抛弃相同的（覆盖）事件，默认只要event相同即可
	protected BiPredicate<Object, Object>  discardMatch = Objects::equals;

	/**
	 * Leaves module and event null; set both before use, since both are marked required.
	 */
	public CustomEvent() {
	}

	public CustomEvent(String module, String event) {
		this.module = module;
		this.event = event;
	}

	public CustomEvent(String module, String event, Object detail) {
		this.module = module;
		this.event = event;
		this.detail = detail;
	}

	public CustomEvent(String module, String event, Object detail, boolean isDisposable) {
		this.module = module;
		this.event = event;
		this.detail = detail;
		this.isDisposable = isDisposable;
	}

	public CustomEvent(String module, String event, Object detail, boolean isDisposable, BiPredicate<Object, Object> discardMatch) {
		this.module = module;
		this.event = event;
		this.detail = detail;
		this.isDisposable = isDisposable;
		this.discardMatch = discardMatch;
	}

	/**
	 * Alternative discard predicate that ignores content and compares only runtime classes. Two
	 * Strings "a" and "b" match, while a String and an Integer do not. Two nulls match through a
	 * == b, and a single null never matches.
	 */
	public static boolean classEquals(Object a, Object b) {
		return a == b || (a != null && b != null && a.getClass().equals(b.getClass()));
	}

	public String getModule() {
		return module;
	}

	public String getEvent() {
		return event;
	}

	public Object getDetail() {
		return detail;
	}
	
	public boolean isDisposable() {
		return isDisposable;
	}

	public BiPredicate<Object, Object> getDiscardMatch() {
		return discardMatch;
	}

	public CustomEvent setModule(String module) {
		this.module = module;
		return this;
	}

	public CustomEvent setEvent(String event) {
		this.event = event;
		return this;
	}

	public CustomEvent setDetail(Object detail) {
		this.detail = detail;
		return this;
	}

	public CustomEvent setDisposable(boolean isDisposable) {
		this.isDisposable = isDisposable;
		return this;
	}

	public CustomEvent setDiscardMatch(BiPredicate<Object, Object> discardMatch) {
		this.discardMatch = discardMatch;
		return this;
	}

}
