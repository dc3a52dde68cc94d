/*
 * Loads NLS message classes from a resource bundle and can switch them all to another locale at
 * runtime. Each class given to initializeMessages goes into a shared set. reload clears the NLS
 * suffix cache, sets the default locale and then re-initializes every class in that set.
 */
package com.prirarix.pctool.nls.i18n;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNlsMessage extends NLS {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractNlsMessage.class);
    private static final Set<Class<?>> messagesBundles = new HashSet<>();
    private static final String baseName = "i18n/messages";

    static {
        // 根据系统属性设置默认语言，并清除NLS缓存的语言后缀
        String language = System.getProperty("language.debug", System.getProperty("language"));
        // The debug property wins over language; a blank or missing value keeps the JVM's default
        // locale.
        if (null != language && !language.trim().isEmpty()) {
            Locale.setDefault(new Locale(language));
            try {
                // Nulling the private nlSuffixes field makes NLS recompute its suffixes from the
                // new default locale; reflection errors are ignored.
                Field field = NLS.class.getDeclaredField("nlSuffixes");
                field.setAccessible(true);
                field.set(null, null);
            } catch (Exception e) {
            }
        }
    }

    public static void initializeMessages(Class<?> clazz) {
        initializeMessages(baseName, clazz);
    }

    public static void initializeMessages(String baseName, Class<?> clazz) {
        messagesBundles.add(clazz);
        LOGGER.info("[{}] loading i18n messages resource bundle：{}", clazz.getName(), baseName);
        NLS.initializeMessages(baseName, clazz);
    }

    /**
     * 重新加载i18n资源
     *
     * @param locale 语言环境
     */
    public static void reload(Locale locale) {
        try {
            Field field = NLS.class.getDeclaredField("nlSuffixes");
            field.setAccessible(true);
            field.set(null, null);
        } catch (Exception e) {
        }
        Locale.setDefault(locale);
        // Uses the class's baseName, even for classes registered through the two-argument
        // overload.
        messagesBundles.iterator().forEachRemaining(item -> initializeMessages(baseName, item));
    }

    public static String getBaseName() {
        return baseName;
    }
}
