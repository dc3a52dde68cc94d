package com.prirarix.pctool.framework.util.properties;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户偏好设置：按分组（节点）保存的键值对，存于当前用户的 Java Preferences 中（节点 pctool/&lt;group&gt;），
 * 重启后仍然有效。
 */
public final class PreferenceUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreferenceUtils.class);

    /**
     * 根节点名称
     */
    private static final String ROOT_NODE = "pctool";

    private PreferenceUtils() {
    }

    private static Preferences node(String group) {
        return Preferences.userRoot().node(ROOT_NODE).node(group);
    }

    /**
     * 读取设置
     *
     * @return 值，不存在时为 null
     */
    public static String get(String group, String key) {
        return get(group, key, null);
    }

    /**
     * 读取设置
     *
     * @return 值，不存在时为 def
     */
    public static String get(String group, String key, String def) {
        return node(group).get(key, def);
    }

    /**
     * 是否存在该设置
     */
    public static boolean containsKey(String group, String key) {
        return node(group).get(key, null) != null;
    }

    /**
     * 保存设置并立即写入存储
     */
    public static void put(String group, String key, String value) {
        Preferences node = node(group);
        node.put(key, value);
        flush(node);
    }

    /**
     * 删除设置并立即写入存储
     */
    public static void remove(String group, String key) {
        Preferences node = node(group);
        node.remove(key);
        flush(node);
    }

    /**
     * 读取分组下的全部设置
     *
     * @return 键值对，分组为空时为空 Map
     */
    public static Map<String, String> getAllKeyValue(String group) {
        Preferences node = node(group);
        Map<String, String> map = new LinkedHashMap<>();
        try {
            for (String key : node.keys()) {
                map.put(key, node.get(key, null));
            }
        } catch (BackingStoreException e) {
            LOGGER.error("Failed to read preferences of {}", node.absolutePath(), e);
        }
        return map;
    }

    private static void flush(Preferences node) {
        try {
            node.flush();
        } catch (BackingStoreException e) {
            LOGGER.error("Failed to save preferences of {}", node.absolutePath(), e);
        }
    }
}
