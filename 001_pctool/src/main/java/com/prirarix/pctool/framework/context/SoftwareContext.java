/*
 * Process-wide settings read once when the class initializes. The product id comes from a system
 * property, and the name and version come from PropertiesUtils with fallbacks. The fields are
 * public and non-final, so any code can reassign them.
 */
package com.prirarix.pctool.framework.context;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.properties.PropertiesUtils;

/**
 * 桌面云软件 使用的全局变量<br>
 *
 * 
 */
public class SoftwareContext {

	private SoftwareContext() {

	}

	/**
	 * 产品标识
	 */
	public static String PRODUCT_ID = System.getProperty("product.id", "pctool"); //$NON-NLS-N$

	/**
	 * 软件名字
	 */
	public static String APPLICATION_NAME = PropertiesUtils.getStringToCN("application.name", FrameworkNLSMessage.framework_application_name);

	/**
	 * 版本号
	 */
	public static String VERSION = PropertiesUtils.getString("version", "1.0.0"); //$NON-NLS-N$

	/**
	 * 是否最新版本
	 */
	public static boolean IS_THE_LATEST_VERSION = true;
}
