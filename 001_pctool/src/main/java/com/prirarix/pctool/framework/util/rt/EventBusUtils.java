package com.prirarix.pctool.framework.util.rt;

import com.google.common.eventbus.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 进程内事件总线（Guava EventBus，同步派发：订阅方法在 post 的线程中执行）。
 * 订阅者用 &#064;Subscribe 注解方法接收事件。
 */
public final class EventBusUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventBusUtils.class);

    private static final EventBus EVENT_BUS = new EventBus((exception, context) ->
            LOGGER.error("Event subscriber {}#{} failed on event {}", context.getSubscriber().getClass().getName(),
                    context.getSubscriberMethod().getName(), context.getEvent(), exception));

    /**
     * 按ID登记的订阅者：同一ID再次登记时替换之前的订阅者
     */
    private static final Map<String, Object> ID_HANDLERS = new ConcurrentHashMap<>();

    private EventBusUtils() {
    }

    /**
     * 总线本身（JavaFX 版的 common.util.misc.EventBusUtils 与此共用一条总线）
     */
    public static EventBus getEventBus() {
        return EVENT_BUS;
    }

    /**
     * 派发事件
     */
    public static void post(Object event) {
        EVENT_BUS.post(event);
    }

    /**
     * 注册订阅者
     */
    public static void register(Object handler) {
        EVENT_BUS.register(handler);
    }

    /**
     * 以ID注册订阅者；该ID之前登记的订阅者先被注销，所以同一ID最多只有一个订阅者
     */
    public static synchronized void register(String id, Object handler) {
        Object old = ID_HANDLERS.put(id, handler);
        if (old != null) {
            unregister(old);
        }
        EVENT_BUS.register(handler);
    }

    /**
     * 注销订阅者；未注册的订阅者被忽略
     */
    public static void unregister(Object handler) {
        try {
            EVENT_BUS.unregister(handler);
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Event subscriber not registered: {}", handler);
        }
    }

    /**
     * 注销以ID注册的订阅者；handler 为空时注销该ID当前登记的订阅者
     */
    public static synchronized void unregister(String id, Object handler) {
        Object registered = ID_HANDLERS.remove(id);
        Object target = handler != null ? handler : registered;
        if (target != null) {
            unregister(target);
        }
    }
}
