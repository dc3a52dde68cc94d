package com.prirarix.pctool.framework.util.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 软件配置：JVM 系统属性（-Dkey=value）优先，其次为配置文件 pctool.properties。
 * 配置文件路径由系统属性 pctool.config 指定，默认为工作目录下的 config/pctool.properties；
 * 文件只在首次读取时加载。
 */
public final class PropertiesUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesUtils.class);

    /**
     * 指定配置文件路径的系统属性
     */
    public static final String CONFIG_FILE_PROPERTY = "pctool.config";

    /**
     * 默认配置文件（相对工作目录）
     */
    public static final String DEFAULT_CONFIG_FILE = "config/pctool.properties";

    private static volatile Properties properties;

    private PropertiesUtils() {
    }

    private static Properties getProperties() {
        Properties props = properties;
        if (props == null) {
            synchronized (PropertiesUtils.class) {
                props = properties;
                if (props == null) {
                    props = new Properties();
                    File file = new File(System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE));
                    if (file.isFile()) {
                        try (InputStream in = Files.newInputStream(file.toPath())) {
                            props.load(in);
                        } catch (IOException e) {
                            LOGGER.error("Failed to load configuration file {}", file.getAbsolutePath(), e);
                        }
                    }
                    properties = props;
                }
            }
        }
        return props;
    }

    /**
     * 只从配置文件读取
     *
     * @return 值，不存在时为 null
     */
    public static String getStringFromProperties(String key) {
        return getProperties().getProperty(key);
    }

    /**
     * 读取配置（系统属性优先）
     *
     * @return 值，不存在时为 null
     */
    public static String getString(String key) {
        return getString(key, null);
    }

    /**
     * 读取配置（系统属性优先）
     *
     * @return 值，不存在时为 def
     */
    public static String getString(String key, String def) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        return getProperties().getProperty(key, def);
    }

    /**
     * 读取含中文的配置：配置文件中直接以 UTF-8 写的中文，按 UTF-8 还原读入的文本
     *
     * @return 值，不存在时为 def
     */
    public static String getStringToCN(String key, String def) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        value = getProperties().getProperty(key);
        if (value == null) {
            return def;
        }
        // 以 Unicode 转义写的字符读入后已是正确文本
        if (value.chars().anyMatch(c -> c > 0xFF)) {
            return value;
        }
        return new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
