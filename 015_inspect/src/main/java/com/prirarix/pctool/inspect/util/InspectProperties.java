/*
 * Loads /inspect.properties from the classpath once, when the class is first initialized. It
 * builds the service URLs by appending configured paths to CommonProperties.BASE_URL. If loading
 * throws IOException, the error is logged and both URLs stay empty strings.
 */
package com.prirarix.pctool.inspect.util;

import com.prirarix.pctool.common.util.misc.CommonProperties;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置文件属性
 */
public class InspectProperties {
	private static final Logger LOGGER = LoggerFactory.getLogger(InspectProperties.class);

	private static Properties properties = new Properties();

	// INS地址
	public static String INS_BASE_URL = "";
	public static String LOG_UPLOAD_URL = "";

	static {
		// 加载配置
		try {
			properties.load(InspectProperties.class.getResourceAsStream("/inspect.properties"));
			// 获取INS服务地址
			INS_BASE_URL = CommonProperties.BASE_URL + get("pctool.ins.base-url");
			
			// A missing key makes getProperty return null, and string concatenation then appends
			// the text "null".
			LOG_UPLOAD_URL = CommonProperties.BASE_URL + get("pctool.log.upload-url");
		} catch (IOException exp) {
			LOGGER.error("加载配置失败", exp);
		}
	}
	
	/**
	 * 获取属性
	 * @param key
	 * @return
	 */
	private static String get(String key) {
		return properties.getProperty(key);
	}
}
