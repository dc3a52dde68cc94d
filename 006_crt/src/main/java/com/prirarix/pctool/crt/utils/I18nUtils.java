package com.prirarix.pctool.crt.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class I18nUtils {
    /**
     * Read once by the static block below; changing it through setLocale alone does not reload the
     * bundle, only reload does.
     */
    private static Locale locale = Locale.getDefault();

    public static void setLocale(Locale locale) {
        I18nUtils.locale = locale;
    }

    private final static Map<String,ResourceBundle> resourceBundles = new HashMap<>();
    private final static String bundleKey = "pctool-riip-crt-core";
    static {
        //加载messages国际化文件
        resourceBundles.put(bundleKey, ResourceBundle.getBundle("messages",locale));
    }

    /**
     * 获取key在对应的语言包中提供的文本，如果没有相关文本，则会抛出异常
     * @param key 文本的键
     * @return 语言包中提供的文本
     */
    public static String getMessage(String key) {
        // Throws NullPointerException after clear until reload runs, and MissingResourceException
        // when the key is absent.
        return resourceBundles.get(bundleKey).getString(key);
    }

    public static void clear(){
        resourceBundles.remove(bundleKey);
    }

    /**
     * 重新加载指定国际语言包，如果没有相关语言包，则会出现重定向情况
     * @param locale 国际语言包
     */
    public static void reload(Locale locale){
        I18nUtils.setLocale(locale);
        // Replaces the single cached bundle; the static map is unsynchronized, so reload and
        // getMessage from different threads can race.
        resourceBundles.put(bundleKey, ResourceBundle.getBundle("messages",locale));
    }
}
