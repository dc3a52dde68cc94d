/*
 * Parameter annotations kept at runtime. CefParam names an argument by the string in value(). The
 * nested Body and BrowserId annotations have no members, so they mark a parameter only by being
 * present.
 */
package com.prirarix.pctool.framework.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CEF函数参数注解<br>
 * <br>
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Documented
public @interface CefParam {

	/**
	 * 参数名
	 * 
	 * @return
	 */
	String value();

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.PARAMETER)
	@Documented
	public @interface Body {
		// 无注解内容
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.PARAMETER)
	@Documented
	public @interface BrowserId {
		// 无注解内容
	}
}
