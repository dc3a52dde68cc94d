package com.prirarix.pctool.framework.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 构造方法指定为注入时使用，且为单例模式
 * <pre>
 * @link javax.inject.Singleton
 * @link org.eclipse.e4.core.di.annotations.Creatable
 * </pre>
 *
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Creatable
@Singleton
public @interface CreatableSingleton {
	/**<pre>
	 * 为空时以类名为键指定单例<br>
	 * 有名字则以指定的名字为键指定单例
	 * <pre>
	 * @return
	 */
	public String value() default "";
}
