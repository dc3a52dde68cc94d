/*
 * Keeps one message bundle, named messages, loaded for the JVM default locale when the class
 * initializes, and looks up texts by code from it.
 */
package com.prirarix.pctool.crt.template.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * 国际化管理工具
 *
 */
public class I18nUtils {
    private static Locale locale = Locale.getDefault();

    /**
     * Changing the locale alone does not reload the bundle; reload does both.
     */
    public static void setLocale(Locale locale) {
        I18nUtils.locale = locale;
    }

    private static final Map<String, ResourceBundle> BUNDLES = new HashMap<>();

    private static final String BUNDLE_KEY = "pctool-riip-crt-template";

    static {
        BUNDLES.put(
                BUNDLE_KEY,
                ResourceBundle.getBundle("messages", locale)
        );
    }

    public static String getMessage(String code) {
        return BUNDLES.get(BUNDLE_KEY).getString(code);
    }

    /**
     * After clear, getMessage cannot find the bundle until reload puts one back.
     */
    public static void clear() {
        BUNDLES.remove(BUNDLE_KEY);
    }

    public static void reload(Locale locale) {
        setLocale(locale);
        BUNDLES.put(
                BUNDLE_KEY,
                ResourceBundle.getBundle("messages", I18nUtils.locale)
        );
    }


}
