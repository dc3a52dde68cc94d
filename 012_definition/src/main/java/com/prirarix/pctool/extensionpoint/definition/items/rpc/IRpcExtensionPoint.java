package com.prirarix.pctool.extensionpoint.definition.items.rpc;

import java.util.function.Consumer;

public interface IRpcExtensionPoint {

    /**
     * 执行Rpc调用
     * @param request 请求对象
     * @param consumer 接收结果的回调
     */
    void invoke(Object request,Consumer<Object> consumer);
}
