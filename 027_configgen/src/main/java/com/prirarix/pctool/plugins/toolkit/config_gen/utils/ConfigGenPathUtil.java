/*
 * Builds this module's directory layout under a "workspace" folder in the process working
 * directory: workspace/<userId>/config-gen/<taskUid>/, then an optional "tmp" segment, then
 * "variable", "config" (optionally with a subfolder) or "result". The task-level getters create
 * the directory when it is missing, so callers can write into the returned path right away. The
 * per-user paths take the current user id from UserUtils, so the same call gives different paths
 * for different users.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.utils;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.file.PathUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.QuantityTypeEnum;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * 描述: 一键式配置生成-路径工具类
 *
 *
 */
public class ConfigGenPathUtil {

    /**
     * Resolved once, when the class loads, from the user.dir system property. Later changes to
     * that property do not move the workspace.
     */
    private static final Path workspaceDirPath = Paths.get(System.getProperty("user.dir"), "workspace");

    protected ConfigGenPathUtil() {

    }

    /**
     * 获取当前用户工作区路径
     *
     * @return 当前用户工作区路径
     */
    public static Path getWorkspaceUserDirPath() {
        return Paths.get(getWorkspaceDirPath().toString(), UserUtils.getUserId());
    }

    /**
     * 获取当前用户工作区路径
     *
     * @param middlePath 中间目录
     * @return 当前用户工作区路径
     */
    public static Path getWorkspaceUserDirPath(String ...middlePath) {
        // The middle elements are appended below the user folder in the order given.
        return Paths.get(getWorkspaceUserDirPath().toString(), middlePath);
    }

    /**
     * 获取公共工作区路径
     *
     * @return 公共工作区路径
     */
    public static Path getWorkspacePublicDirPath() {
        return Paths.get(getWorkspaceDirPath().toString(), "public");
    }

    public static final String MODULE_NAME = "config-gen";
    /**
     * 获取工作区路径
     *
     * @return 工作区路径
     */
    public static Path getWorkspaceDirPath() {
        return workspaceDirPath;
    }

    public static final String VARIABLE_DIR = "variable";
    /**
     * 获取泳道已上传的变量文件保存路径
     *
     * @param taskUid        任务uid
     * @param useTempDirPath 是否使用临时文件夹
     * @return path
     */
    public static Path getVariableDirPath(String taskUid, boolean useTempDirPath) {
        // When useTempDirPath is false the extra element is an empty string, which Paths.get
        // skips. For task "t1" this gives workspace/<user>/config-gen/t1/variable, and with true
        // it gives workspace/<user>/config-gen/t1/tmp/variable.
        Path variableDirPath = getWorkspaceUserDirPath(MODULE_NAME, taskUid, useTempDirPath ? "tmp" : "", VARIABLE_DIR);
        // The existence check does not follow symbolic links. mkdir runs only when the path is
        // absent, so repeated calls are harmless.
        if (!PathUtil.exists(variableDirPath, false)) {
            PathUtil.mkdir(variableDirPath);
        }
        return variableDirPath;
    }

    public static final String CONFIG_DIR = "config";
    /**
     * 获取泳道已上传的配置文件保存路径
     *
     * @param taskUid        任务uid
     * @param useTempDirPath 是否使用临时文件夹
     * @return path
     */
    public static Path getConfigDirPath(String taskUid, boolean useTempDirPath) {
        Path configDirPath = getWorkspaceUserDirPath(MODULE_NAME, taskUid, useTempDirPath ? "tmp" : "", CONFIG_DIR);
        if (!PathUtil.exists(configDirPath, false)) {
            PathUtil.mkdir(configDirPath);
        }
        return configDirPath;
    }

    /**
     * 获取泳道已上传的配置文件保存路径
     *
     * @param taskUid        任务uid
     * @param middlePath     中间路径
     * @param useTempDirPath 是否使用临时文件夹
     * @return path
     */
    public static Path getConfigDirPath(String taskUid, String middlePath, boolean useTempDirPath) {
        // The middle path is placed under "config", so the all/detail split used by
        // getRecordConfigDirPath becomes a subfolder there.
        Path configDirPath = getWorkspaceUserDirPath(MODULE_NAME, taskUid, useTempDirPath ? "tmp" : "", CONFIG_DIR, middlePath);
        if (!PathUtil.exists(configDirPath, false)) {
            PathUtil.mkdir(configDirPath);
        }
        return configDirPath;
    }

    /**
     * 获取已上传的航叶的配置文件位置
     * @param taskName 任务名称，包含任务uid
     * @param quantityType 配置数量类型
     * @return 配置文件位置
     */
    public static Path getRecordConfigDirPath(String taskName, String quantityType) {
        // The task uid is the part after the last hyphen, so "report-abc" gives "abc". A name
        // without a hyphen is used whole.
        List<String> split = CharSequenceUtil.split(taskName,"-");
        String taskUid = CollUtil.getLast(split);

        // A SINGLE quantity type selects the "all" subfolder and any other value selects "detail".
        // The result always comes from the non-temporary config tree.
        String type = QuantityTypeEnum.SINGLE.getValue().equals(quantityType) ? "all"
            : "detail";
        //获取航叶配置保存路径
        return getConfigDirPath(taskUid, type,false);
    }

    public static final String RESULT_DIR = "result";
    /**
     * 获取泳道配置生成结果文件保存路径
     *
     * @param taskUid 任务uid
     * @return path
     */
    public static Path getResultDirPath(String taskUid) {
        // Unlike the variable and config getters, result paths have no tmp option.
        Path resultDirPath = getWorkspaceUserDirPath(MODULE_NAME, taskUid, RESULT_DIR);
        if (!PathUtil.exists(resultDirPath, false)) {
            PathUtil.mkdir(resultDirPath);
        }
        return resultDirPath;
    }
}
