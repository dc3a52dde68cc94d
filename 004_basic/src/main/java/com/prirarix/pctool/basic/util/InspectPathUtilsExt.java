/*
 * Resolves per-user and shared folders under the workspace and reads an install location from the
 * Windows registry. The per-user paths take the user id from the static logged-in user in
 * UserService, so a user must be logged in before they are called.
 */
package com.prirarix.pctool.basic.util;

import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.framework.exception.NoPermissionException;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.framework.util.windows.WinRegistryUtils;
import com.prirarix.pctool.crt.template.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectPathUtilsExt extends PathUtil  {
	private static final Logger LOGGER = LoggerFactory.getLogger(InspectPathUtilsExt.class);

	/**
	 * 返回任务包目录
	 * @return
	 */
	public static File getTaskPackagesDir() {
		// Creates the folder when it is missing; a creation failure is only logged and the File is
		// still returned, possibly pointing at nothing.
		File taskPackagesFile = new File(InspectPathUtilsExt.getWorkspaceDir() + "\\" + UserService.loginUser.getUserId() + "\\task-package");
		if (!taskPackagesFile.exists()) {
			try {
				FileUtils.forceMkdir(taskPackagesFile);
			} catch (IOException e) {
				LOGGER.error("文件夹创建失败",e);
			}
		}
		return taskPackagesFile;
	}

	/**
	 * 返回用户自己的空间
	 * @return
	 */
	public static File getUserDir() {
		// Same create-if-missing rule as the task-package folder, one level up.
		File userDir = new File(InspectPathUtilsExt.getWorkspaceDir() + "\\" + UserService.loginUser.getUserId());
		if (!userDir.exists()) {
			try {
				FileUtils.forceMkdir(userDir);
			} catch (IOException e) {
				LOGGER.error("用户文件夹创建失败", e);
			}
		}
		return userDir;
	}

	/**
	 * 巡检插件目录
	 * @return
	 */
	public static File getInspectPluginDir() {
		// Only builds the path; this folder is not created.
		return new File(InspectPathUtilsExt.getWorkspacePublicDir() + "\\inspect-plugin");
	}

	/**
	 * 获取瑞银安装目录
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws PctoolException
	 * @throws NoPermissionException
	 */
	public static String getRiipInstallPath(String item) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, PctoolException, NoPermissionException {
		// Reads first under the key for 32-bit programs on 64-bit Windows, then under the native
		// key when that read gives null; null is returned when neither holds the value.
		String installLocation = WinRegistryUtils.readString(WinRegistryUtils.HKEY_LOCAL_MACHINE,
				"SOFTWARE\\Wow6432Node\\PriraRix\\RIIP_Thunder", item);
		if (installLocation == null) {
			installLocation = WinRegistryUtils.readString(WinRegistryUtils.HKEY_LOCAL_MACHINE,
					"SOFTWARE\\PriraRix\\RIIP_Thunder", item);
		}
		return installLocation;
	}

}
