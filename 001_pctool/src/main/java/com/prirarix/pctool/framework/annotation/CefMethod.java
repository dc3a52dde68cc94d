package com.prirarix.pctool.framework.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CEF函数
 *
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CefMethod {

	/**
	 * 强制把执行方法绑定到JFX主线程
	 * 
	 * @return
	 */
	boolean forceOnJavaFxThread() default false;
	
	/**
	 * 转义返回结果中的非Ascii字符
	 * 
	 * @return
	 */
	boolean escapeUnicodeForResult() default false;
}
