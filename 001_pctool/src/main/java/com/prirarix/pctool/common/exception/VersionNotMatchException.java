package com.prirarix.pctool.common.exception;

/**
 * 协议版本不一致：对端（如云桥代理端）的协议版本与本端不同时抛出
 */
public class VersionNotMatchException extends Exception {

	public VersionNotMatchException(String message) {
		super(message);
	}
}
