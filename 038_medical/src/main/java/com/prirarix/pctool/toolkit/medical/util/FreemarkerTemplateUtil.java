/*
 * Hands out FreeMarker templates loaded from the /template classpath folder, with every call
 * sharing one UTF-8 configuration that is created lazily.
 */
package com.prirarix.pctool.toolkit.medical.util;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreemarkerTemplateUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(FreemarkerTemplateUtil.class);

	private static Configuration configuration;

	public static Template getTemplate(String name) {

		Template template = null;
		try {
			// The configuration is built on the first call and reused afterwards; if a template
			// cannot be read, the error is logged and null is returned instead of an exception.
			if (configuration == null) {
				configuration = new Configuration();
				configuration.setDefaultEncoding("UTF-8");
				configuration.setClassForTemplateLoading(FreemarkerTemplateUtil.class, "/template");
			}
			template = configuration.getTemplate(name);
		} catch (IOException e) {
			LOGGER.error("模板获取错误", e);
		}
		return template;
	}

}
