/*
 * Resolves per-user and shared workspace folders for the inspect module, creating the per-user
 * ones when they are missing. It also looks up an install location in the Windows registry.
 */
package com.prirarix.pctool.setting.utils;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.template.utils.PathUtil;
import com.prirarix.pctool.framework.exception.NoPermissionException;
import com.prirarix.pctool.framework.util.properties.PathUtils;
import com.prirarix.pctool.framework.util.windows.WinRegistryUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 描述：Inspect模块目录功能
 */
public class InspectPathUtilsExt extends PathUtil {
	/**
	 * Only the directory-creation failures are logged.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(InspectPathUtilsExt.class);

	/**
	 * 分包缓存目录
	 * 
	 * @return
	 */
	public static File getTaskPackagesDir() {
		// Builds <workspace>/<userId>/task-package; UserUtils.get() must return a user here,
		// otherwise this line throws a NullPointerException.
		File taskPackagesFile = new File(PathUtils.getWorkspaceDir(), UserUtils.get().getUserId());
		taskPackagesFile = new File(taskPackagesFile, "task-package");
		if (!taskPackagesFile.exists()) {
			try {
				// Creates any missing parent folders as well. On failure the error is only logged,
				// so the returned File may not exist.
				FileUtils.forceMkdir(taskPackagesFile);
			} catch (IOException e) {
				LOGGER.error("mkdir directory failed", e);
			}
		}
		return taskPackagesFile;
	}

	/**
	 * 用户所在的目录<br>
	 * 
	 * @return
	 */
	public static File getUserDir() {
		// Builds <workspace>/<userId>, with the same need for a logged-in user and the same
		// log-only handling of failures.
		File userDir = new File(PathUtils.getWorkspaceDir(), UserUtils.get().getUserId());
		if (!userDir.exists()) {
			try {
				FileUtils.forceMkdir(userDir);
			} catch (IOException e) {
				LOGGER.error("mkdir directory failed", e);
			}
		}
		return userDir;
	}

	/**
	 * 获取inspectPlugin存放的路径
	 * 
	 * @return
	 */
	public static File getInspectPluginDir() {
		// The literal backslash makes this path Windows-specific, and the folder is not created.
		return new File(PathUtils.getWorkspacePublicDir() + "\\inspect-plugin");
	}

	/**
	 * 获取RIIP安装路径
	 * 
	 * @param item
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws UnsupportedEncodingException
	 * @throws NoPermissionException
	 */
	public static String getRiipInstallPath(String item) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, UnsupportedEncodingException, NoPermissionException {
		// Looks in the 32-bit registry view first, then in the native key.
		String installLocation = WinRegistryUtils.readString(WinRegistryUtils.HKEY_LOCAL_MACHINE, "SOFTWARE\\Wow6432Node\\PriraRix\\RIIP_Thunder",item);
		if (installLocation == null) {
			installLocation = WinRegistryUtils.readString(WinRegistryUtils.HKEY_LOCAL_MACHINE, "SOFTWARE\\PriraRix\\RIIP_Thunder",item);
		}
		// Null when neither key holds the requested value.
		return installLocation;
	}
}
