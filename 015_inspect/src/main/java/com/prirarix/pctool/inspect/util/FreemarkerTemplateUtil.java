package com.prirarix.pctool.inspect.util;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板操作工具类
 */
public class FreemarkerTemplateUtil {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(FreemarkerTemplateUtil.class);
	private static Configuration configuration;

	public static synchronized Template getTemplate(String name) {
		try {
			// The configuration is created lazily on first use; the lock keeps concurrent first calls
			// from reading it before its template folder is set.
			if (configuration == null) {
				configuration = new Configuration();
				configuration.setDefaultEncoding("UTF-8");
				configuration.setClassForTemplateLoading(
						FreemarkerTemplateUtil.class, "/template");
			}

			Template template = configuration.getTemplate(name);

			return template;
		} catch (IOException e) {
			LOGGER.error("模板获取错误", e);
		}

		// Callers get null when the template cannot be loaded and must check for it.
		return null;
	}
}
