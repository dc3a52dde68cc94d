package com.prirarix.pctool.basic.event;

/**
 * 事件总线：请求登录窗口出来
 */
public class RequestLoginEvent {

}
