package com.prirarix.pctool.common.util.runtime;

import com.prirarix.pctool.framework.exception.NoPermissionException;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.windows.WinRegistryUtils;

import java.lang.reflect.InvocationTargetException;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * 注册表工具类
 * 
 */
public class WinInstallRegistryUtils {

	private WinInstallRegistryUtils() {

	}

	/**
	 * 注册表根键 HKEY_LOCAL_MACHINE (0x80000002)
	 */
	private static final int HKEY_LOCAL_MACHINE = -2147483646;

	/**
	 * 注册表根目录
	 */
	private static final String SOFTWARE_PRIRARIX = "SOFTWARE\\RuiJie\\"; //$NON-NLS-N$

	/**
	 * 获取值
	 * 
	 * @param productId 产品ID
	 * @param key key
	 * @return 值
	 * @throws InvocationTargetException InvocationTargetException
	 * @throws IllegalAccessException    IllegalAccessException
	 */
	public static String getValue(String productId, String key) throws InvocationTargetException, IllegalAccessException {
		return WinRegistryUtils.readString(HKEY_LOCAL_MACHINE, SOFTWARE_PRIRARIX + productId, key);
	}

	/**
	 * 写入值
	 * 
	 * @param productId 产品ID
	 * @param key       key
	 * @param value     值
	 * @throws IllegalArgumentException  IllegalArgumentException
	 * @throws IllegalAccessException    IllegalAccessException
	 * @throws InvocationTargetException InvocationTargetException
	 * @throws NoPermissionException     NoPermissionException
	 */
	public static void writeValue(String productId, String key, String value) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, NoPermissionException {
		// The key is created before writing so the first write for a new product ID does not fail
		// on a missing path.
		WinRegistryUtils.createKey(HKEY_LOCAL_MACHINE, SOFTWARE_PRIRARIX + productId);
		WinRegistryUtils.writeStringValue(HKEY_LOCAL_MACHINE, SOFTWARE_PRIRARIX + productId, key, value);
	}

	/**
	 * 更新注册表
	 * 
	 * @param productId 产品ID
	 */
	public static void update(String productId) {
		// Any value of eclipse.dev, even empty, skips registration.
		if (System.getProperty("eclipse.dev") != null) { //$NON-NLS-N$
			// eclipse开发环境不安装
			return;
		}

		try {
			Version bundleVersion = FrameworkUtil.getBundle(WinInstallRegistryUtils.class).getVersion();
			// Only major.minor.micro is stored, so a bundle version 2.3.1.qualifier is written as
			// "2.3.1".
			String version = bundleVersion.getMajor() + "." + bundleVersion.getMinor() + "." + bundleVersion.getMicro(); //$NON-NLS-N$
			String location = getValue(productId, "Location"); //$NON-NLS-N$
			String installPath = System.getProperty("user.dir"); //$NON-NLS-N$
			// Values are rewritten when the install path or the stored Version differs from the
			// current one.
			if (location != null && location.equals(installPath)
					&& version.equals(getValue(productId, "Version"))) { //$NON-NLS-N$
				// 安装路径和版本都没变，不更新
				return;
			}

			// Location is written before Version; if the second write fails, the next run sees a
			// differing Version and retries.
			writeValue(productId, "Location", installPath); //$NON-NLS-N$
			writeValue(productId, "Version", version); //$NON-NLS-N$
		} catch (IllegalAccessException e) {
			// Both reflection failures surface as the unchecked NoPermissionException.
			throw new NoPermissionException(
					FrameworkNLSMessage.framework_error_regedit_access_failed, e); //$NON-NLS-N$
		} catch (InvocationTargetException e) {
			throw new NoPermissionException(
					FrameworkNLSMessage.framework_error_regedit_operate_failed, e); //$NON-NLS-N$
		}
	}
}
