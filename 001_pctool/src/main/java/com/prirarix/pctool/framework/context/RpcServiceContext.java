/*
 * Global name-to-service map that RpcInvokeUtil.getInstance reads; a name with no entry makes that
 * lookup throw.
 */
package com.prirarix.pctool.framework.context;

import java.util.HashMap;
import java.util.Map;

/**
 * RPC服务上下文
 *
 * 
 */
public class RpcServiceContext {

	private RpcServiceContext() {

	}

	/**
	 * RPC服务映射表
	 */
	public static final Map<String, Object> RPC_SERVICE_WRAPPERS_MAP = new HashMap<>();
	
	/**
	 * After this call, every service lookup fails until entries are added again.
	 */
	public static void clearAll() {
		RPC_SERVICE_WRAPPERS_MAP.clear();	
	}
	
	public static boolean isEmpty() {
		return RPC_SERVICE_WRAPPERS_MAP.isEmpty();
	}
}
