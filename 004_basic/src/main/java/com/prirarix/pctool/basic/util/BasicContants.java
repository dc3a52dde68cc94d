package com.prirarix.pctool.basic.util;

/**
 * @description basic插件常量
 */
public class BasicContants {
	/** 插件名 */
	public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.basic/";
	/** web插件地址前缀 */
	public final static String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.basic";
	/** 同步数据后调用controller的方法 */
	public final static String SYNC_FINISHED = "com/prirarix/pctool/basic/sync/finished";
	/** 与云端数据对比之后通知对应插件的同步 */
	public final static String SYNC_DATA_CHANGE = "com/prirarix/pctool/basic/sync/data-change";
	/** 用户登出通知事件 */
	public final static String USER_LOGIN_OUT = "userLoginOutSuccess";
}
