package com.prirarix.pctool.common.util.misc;

import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's event bus (001's, so events such as NetStatusEvent reach both generations) as
 * the JavaFX pages use it. Handlers are registered under a key, as 001's are: a key holds one
 * handler, and registering another under it replaces the one before.
 */
public class EventBusUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventBusUtils.class);

    private static final EventBus EVENT_BUS = com.prirarix.pctool.framework.util.rt.EventBusUtils.getEventBus();

    private EventBusUtils() {
    }

    public static EventBus getEventBus() {
        return EVENT_BUS;
    }

    public static void register(String id, Object handler) {
        com.prirarix.pctool.framework.util.rt.EventBusUtils.register(id, handler);
        LOGGER.debug("事件处理器已注册：{}", id);
    }

    /**
     * Unregistering a handler that is not (or no longer) registered is only logged, so a page can
     * unregister in its clean-up whether or not it registered.
     */
    public static void unregister(String id, Object handler) {
        com.prirarix.pctool.framework.util.rt.EventBusUtils.unregister(id, handler);
        LOGGER.debug("事件处理器已注销：{}", id);
    }
}
