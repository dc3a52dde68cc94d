/*
 * Keeps one static list of setting URL wrappers, shared across the program. clearAll empties the
 * list, and isEmpty reports whether it has any entries.
 */
package com.prirarix.pctool.extensionpoint.definition.context;

import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;

import java.util.LinkedList;
import java.util.List;

/**
 * <p> 系统设置插件中的上下文数据。以及具体操作。
 *
 */
public class SettingContext {
    /**
     * Only the static members are used, so no instances are created.
     */
    private SettingContext() {}
    /**
     * 保存插件 系统设置URL信息
     */
    public static final List<SettingUrlWrapper> SETTING_URL_WRAPPERS = new LinkedList<>();


    public static void clearAll() {
        SETTING_URL_WRAPPERS.clear();
    }

    /**
     * 是否没有任何系统设置URL信息
     * @return 是否为空
     */
    public static boolean isEmpty(){
        return SETTING_URL_WRAPPERS.isEmpty();
    }
}
