/*
 * Holds constants for the basic package: the statistics ID prefix, the plugin path prefix and
 * event keys.
 */
package com.prirarix.pctool.setting.utils;

/**
 * 
 * 描述：基础包常量，如统计ID前缀
 */
public class BasicContants {
	/**
	 * 百度统计第2位配置
	 */
	public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.basic/";

	// 闪动图标所需的常量
	public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.basic";

	/** event key: 同步完成 */
	public static final String SYNC_FINISHED = "com/prirarix/pctool/basic/sync/finished";
	/** event key: 同步引起的数据变更 */
	public static final String SYNC_DATA_CHANGE = "com/prirarix/pctool/basic/sync/data-change";

	/**
	 * 账号退出时，发布的事件
	 */
	public static final String USER_LOGIN_OUT = "userLoginOutSuccess";
	
	/**
	 * Private so the constants-only class cannot be instantiated.
	 */
	private BasicContants() {
	}
}
