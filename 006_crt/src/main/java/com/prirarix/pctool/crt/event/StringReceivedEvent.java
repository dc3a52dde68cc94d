/*
 * Event object that carries a result string from its source.
 */
package com.prirarix.pctool.crt.event;

import java.util.EventObject;

/**
 * 字符串接收事件
 * @deprecated [不推荐] 此类已弃用
 */
@Deprecated
public class StringReceivedEvent extends EventObject {
    private static final long serialVersionUID = 6496098798146410884L;

    /**
     * 脚本完整输出
     */
    private String result = "";

    public StringReceivedEvent(Object source, String result) {
        super(source);
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    /**
     * Returns the event itself so that calls can chain after construction.
     */
    public StringReceivedEvent setResult(String result) {
        this.result = result;
        return this;
    }

}
