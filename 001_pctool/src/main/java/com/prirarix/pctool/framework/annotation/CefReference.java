package com.prirarix.pctool.framework.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CEF窗口引用
 *
 *
 */
@Target({ ElementType.TYPE,  })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CefReference {
	/**
	 * 服务别名
	 *
	 * @return 名字
	 */
	String name() default "";
}
