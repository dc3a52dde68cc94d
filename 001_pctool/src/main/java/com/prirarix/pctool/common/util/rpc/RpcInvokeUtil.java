package com.prirarix.pctool.common.util.rpc;

import cn.hutool.core.util.StrUtil;

import com.prirarix.pctool.common.misc.extension.BaseRpcExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.items.rpc.IRpcExtensionPoint;
import com.prirarix.pctool.framework.context.RpcServiceContext;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;

import java.util.function.Consumer;

/**
 * RPC服务调用工具类
 */
public class RpcInvokeUtil {

	private RpcInvokeUtil() {

	}

	/**
	 * 【前端 -> 后端】调用后端服务，后端通过callbackFromJs回调给CEF页面
	 *
	 * @param beanName      服务名
	 * @param objectParam   参数
	 * @param callbackFromJs CEF回调
	 */
	public static void invokeService(String beanName, Object objectParam, Consumer<Object> callbackFromJs) {
		// A null or blank bean name returns silently, so the callback is never invoked and the
		// page gets no reply.
		if (StrUtil.isBlankIfStr(beanName)) {
			return;
		}

		try {
			// 获取服务实例
			Object object = getInstance(beanName);
			((IRpcExtensionPoint) object).invoke(objectParam, callbackFromJs);
		} catch (Exception e) {
			// Any failure, including a missing service or a ClassCastException when the bean does
			// not implement IRpcExtensionPoint, is rethrown unchecked as IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * 【前端 -> 后端】调用后端服务，后端通过callbackFromJs回调给CEF页面
	 *
	 * @param beanName      服务名
	 * @param cefWindow   此次请求来自的窗口
	 * @param objectParam   参数
	 * @param callbackFromJs CEF回调
	 */
	public static void invokeService(String beanName, CefWindow cefWindow, Object objectParam, Consumer<Object> callbackFromJs) {
		if (StrUtil.isBlankIfStr(beanName)) {
			return;
		}

		try {
			// 获取服务实例
			Object object = getInstance(beanName);
			((BaseRpcExtensionPoint) object).invoke(cefWindow, objectParam, callbackFromJs);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * 【前端 -> 后端】调用后端服务，后端通过callbackFromJs回调给CEF页面
	 *
	 * @param beanName      服务名
	 * @param cefDialog   此次请求来自的对话框
	 * @param objectParam   参数
	 * @param callbackFromJs CEF回调
	 */
	public static void invokeService(String beanName, CefDialog cefDialog, Object objectParam, Consumer<Object> callbackFromJs) {
		if (StrUtil.isBlankIfStr(beanName)) {
			return;
		}

		try {
			// 获取服务实例
			Object object = getInstance(beanName);
			((BaseRpcExtensionPoint) object).invoke(cefDialog, objectParam, callbackFromJs);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 根据服务名获取服务
	 *
	 * @param beanName 服务名
	 * @return 服务
	 */
	private static Object getInstance(String beanName) {
		// 获取服务实例
		Object object = RpcServiceContext.RPC_SERVICE_WRAPPERS_MAP.get(beanName);
		// An unregistered name is an error rather than a no-op, unlike a blank name in the
		// callers.
		if (object == null) {
			throw new IllegalStateException(FrameworkNLSMessage.framework_error_handler_no_found);
		}

		return object;
	}
}
