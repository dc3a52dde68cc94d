package com.prirarix.pctool.crt.event;

import java.util.EventListener;

/**
 * 字符串接收监听器
 * @deprecated [不推荐] 此接口已弃用
 */
@Deprecated
public interface StringReceivedListener extends EventListener {
    /**
     * 处理字符串接收事件
     *
     * @param event 接收事件
     */
    void handle(StringReceivedEvent event);
}
