package com.prirarix.pctool.framework.handle;

/**
 * 系统通知注册器
 *
 */
public interface WindowNotificationRegister {


    /**
     * 注册通知
     */
    void register();


    /**
     * 反注册通知
     */
    void unregister();

}
