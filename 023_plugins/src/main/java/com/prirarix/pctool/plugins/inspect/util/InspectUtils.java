/*
 * Static helpers for inspection results. The two getFeatureName overloads apply the same naming
 * rule to live and cached check-item results: they prefix a localized standby label when the item
 * targets the backup device. getTaskDirPath builds the relative workspace directory for one task.
 */
package com.prirarix.pctool.plugins.inspect.util;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.CachedFeatureResult;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 巡检工具
 *
 */
public class InspectUtils {
    /**
     * 禁止创建
     */
    private InspectUtils(){

    }

    /**
     * 主设备
     */

    public static int MASTER = 0;
    /**
     * 备用设备
     */
    public static int BACKUP = 1;
    ;

    /**
     * 修改检查项名称
     *
     * @param featureResult 检查项结果
     * @return 检查项名称，备用机检查项带备用机前缀
     */
    public static String getFeatureName(CmdFeatureResult featureResult) {
        // A null suitable device means the item is not tied to a device, so the plain name is
        // returned; this test also avoids unboxing null in the comparison below.
        if (featureResult.getSuitableDevice() == null) {
            return featureResult.getFeatureName();
        }
        // Only the value BACKUP (1) adds the prefix, so a device of 1 and name X gives the label
        // followed by X. MASTER (0) and any other value return the name unchanged.
        return featureResult.getSuitableDevice() == BACKUP ? InspectNLSMessage.inspect_standby_check + featureResult.getFeatureName() : featureResult
            .getFeatureName();
    }

    /**
     * 修改检查项名称
     *
     * @param featureResult 检查项结果
     * @return 检查项名称，备用机检查项带备用机前缀
     */
    public static String getFeatureName(CachedFeatureResult featureResult) {
        if (featureResult.getSuitableDevice() == null) {
            // This mirrors the live-result overload, so both result types name standby items the
            // same way.
            return featureResult.getFeatureName();
        }
        return featureResult.getSuitableDevice() == BACKUP ? InspectNLSMessage.inspect_standby_check + featureResult.getFeatureName() : featureResult
            .getFeatureName();
    }

    public static Path getTaskDirPath(TaskResult result) {
        // The path is relative, so it resolves against the process working directory, for example
        // workspace/u1/task-package/p1/tasks/t1; a null id makes Paths.get throw.
        return Paths.get("workspace", result.getUserId(), "task-package", result.getTaskPackageId(), "tasks", result.getTaskId());
    }
}
