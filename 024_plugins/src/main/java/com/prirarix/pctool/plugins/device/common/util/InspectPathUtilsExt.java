/*
 * Extends PathUtil with the workspace folders the inspection plugins use: a folder per current
 * user holding a task-package folder, both created when missing, and a shared inspect-plugin
 * folder. It also reads the RIIP install entry from the Windows registry.
 */
package com.prirarix.pctool.plugins.device.common.util;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.exception.NoPermissionException;
import com.prirarix.pctool.framework.util.windows.WinRegistryUtils;
import com.prirarix.pctool.crt.template.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拓展PathUtil,支持下发插件的存放路径
 */
public class InspectPathUtilsExt extends PathUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(InspectPathUtilsExt.class);

    /**
     * 获取任务包目录
     *
     * @return 返回获取的文件路径
     */
    public static File getTaskPackagesDir() {
        // If forceMkdir fails, the error is only logged and the File is still returned, so callers
        // may get a path that does not exist.
        File taskPackagesFile = new File(getUserDir(), "task-package");
        if (!taskPackagesFile.exists()) {
            try {
                FileUtils.forceMkdir(taskPackagesFile);
            } catch (IOException e) {
                LOGGER.error("create directory fail", e);
            }
        }
        return taskPackagesFile;
    }

    /**
     * 获取用户目录
     *
     * @return File
     */
    public static File getUserDir() {
        // The folder is named after the current user's id from UserUtils, so each user gets a
        // separate folder under the workspace.
        File userDir = new File(getWorkspaceDir(), UserUtils.get().getUserId());
        if (!userDir.exists()) {
            try {
                FileUtils.forceMkdir(userDir);
            } catch (IOException e) {
                LOGGER.error("create directory fail", e);
            }
        }
        return userDir;
    }

    /**
     * 获取巡检插件保存的目录
     *
     * @return 返回文件的路径
     */
    public static File getInspectPluginDir() {
        // Only builds the path; unlike the user folders, this one is not created here.
        return new File(getWorkspacePublicDir(), "inspect-plugin");
    }

    /**
     * 通过注册表获取相应RIIP安装节点信息
     *
     * @param item 节点名
     * @return 反馈RIIP安装节点信息
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws UnsupportedEncodingException
     * @throws NoPermissionException
     */
    public static String getRiipInstallPath(String item)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException,
            UnsupportedEncodingException, NoPermissionException {
        // -2147483646 为 HKEY_LOCAL_MACHINE
        String installLocation = WinRegistryUtils
                .readString(-2147483646, "SOFTWARE\\Wow6432Node\\PriraRix\\RIIP_Thunder", item);
        // Wow6432Node holds entries that 32-bit software writes on 64-bit Windows. When the value
        // is absent there, the plain SOFTWARE key is read, and null comes back if neither key has
        // the item.
        if (installLocation == null) {
            installLocation =
                    WinRegistryUtils.readString(-2147483646, "SOFTWARE\\PriraRix\\RIIP_Thunder", item);
        }
        return installLocation;
    }
}
