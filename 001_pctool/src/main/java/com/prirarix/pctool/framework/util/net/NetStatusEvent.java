/*
 * Wraps a connected/disconnected flag in an event object; registerNetStatusEvent turns a callback
 * into a bus subscriber and registers it on the shared event bus.
 */
package com.prirarix.pctool.framework.util.net;

import com.google.common.eventbus.Subscribe;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;

/**
 * 网络状态变化监听器
 *
 */
public class NetStatusEvent {

    private boolean isConnect = false;

    public NetStatusEvent(boolean isConnect) {
        this.isConnect = isConnect;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public interface NetStatusCallback<T> {
        void netCallback(T t);
    }

    public static Object registerNetStatusEvent(NetStatusCallback<Boolean> callback) {
        // This anonymous subscriber's @Subscribe method receives each posted NetStatusEvent. It is
        // returned so the caller holds the registered instance.
        Object netStatusEventHandler = new Object() {
            @Subscribe
            public void handleNetStatusEvent(NetStatusEvent event) {
                callback.netCallback(event.isConnect());
            }
        };
        EventBusUtils.register(netStatusEventHandler);
        return netStatusEventHandler;
    }

}
