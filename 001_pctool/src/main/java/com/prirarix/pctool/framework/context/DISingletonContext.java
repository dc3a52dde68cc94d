/*
 * Holds two global singleton registries, one keyed by name and one by class; both are plain
 * HashMaps with no synchronization.
 */
package com.prirarix.pctool.framework.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 单例上下文
 * 
 *
 */
public class DISingletonContext {

	private DISingletonContext() {

	}

	/**
	 * 单例映射表
	 */
	public static final Map<String,  Object> SINGLETON_INSTANCE_NAME_MAP = new HashMap<>();

	/**
	 * 单例映射表
	 */
	public static final Map<Class<?>,  Object> SINGLETON_INSTANCE_CLASS_MAP = new HashMap<>();
}
