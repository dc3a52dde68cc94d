/*
 * Loads FreeMarker templates as UTF-8 from the classpath, returning null after logging when
 * loading fails. One overload reuses a shared configuration rooted at /template; the other builds
 * a fresh one for a given class and base path.
 */
package com.prirarix.pctool.plugins.device.common.util;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreemarkerUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(FreemarkerUtil.class);

    private static Configuration configuration = null;

    private FreemarkerUtil() {
    }

    public static Template getTemplate(String templateName) {
        try {
            // The configuration is built on the first call and kept in the static field, so later
            // calls reuse it and its template cache.
            if (configuration == null) {
                configuration = new Configuration();
                configuration.setDefaultEncoding("UTF-8");
                configuration.setClassForTemplateLoading(FreemarkerUtil.class, "/template");
            }
            return configuration.getTemplate(templateName);
        } catch (IOException e) {
            LOGGER.error("get template error", e);
        }
        return null;
    }

    public static Template getTemplate(Class<?> clazz, String basePackagePath, String templateName) {
        try {
            // A new Configuration is built on each call, so nothing is cached between calls of
            // this overload.
            Configuration templateConfig = new Configuration();
            templateConfig.setDefaultEncoding("UTF-8");
            templateConfig.setClassForTemplateLoading(clazz, basePackagePath);
            return templateConfig.getTemplate(templateName);
        } catch (IOException e) {
            LOGGER.error("get template error", e);
        }
        return null;
    }
}
