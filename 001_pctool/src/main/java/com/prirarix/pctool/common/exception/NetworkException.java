package com.prirarix.pctool.common.exception;

/**
 * 无网络连接：需要联网的操作在网络检测失败时抛出
 */
public class NetworkException extends Exception {

	public NetworkException(String message) {
		super(message);
	}
}
