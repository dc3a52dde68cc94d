/*
 * Static registries shared by plugin navigation: a list of navigation URL wrappers, plus handler
 * classes and handler instances keyed by string.
 */
package com.prirarix.pctool.extensionpoint.definition.context;

import com.prirarix.pctool.extensionpoint.definition.wrapper.NavigateUrlWrapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 导航中的上下文数据
 */
public class NavigationContext {

    private NavigationContext() {}

    /**
     * 保存插件 导航的URL信息
     */
    public static final List<NavigateUrlWrapper> NAVIGATE_URL_WRAPPERS = new LinkedList<>();

    /**
     * 保存插件中用于mvc的handler
     */
    public static final Map<String, Class<?>> JS_HANDLER_BEANS_MAP = new HashMap<>();


    /**
     * 保存插件中所有用于mvc的handler 的实例
     *
     */
    public static final Map<String, Object> JS_HANDLER_BEANS_INSTANCE_MAP = new HashMap<>();


    /**
     * Resets the URL list and both handler maps together, so no registry keeps entries after the
     * others are emptied.
     */
    public static void clearAll() {
        NAVIGATE_URL_WRAPPERS.clear();
        JS_HANDLER_BEANS_MAP.clear();
        JS_HANDLER_BEANS_INSTANCE_MAP.clear();
    }

}
