/*
 * Builds one task package from a list of collected log files for offline inspection. For each file
 * it creates an OfflineTask with the template id taken from the log, the logged-in user and a
 * device name read from the log's prompt. If any file fails, the call throws after the loop and
 * nothing is dispatched. Otherwise the package goes to TaskDispatcher and the task count is
 * recorded through StatService.
 */
package com.prirarix.pctool.inspect.service;

import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.inspect.domain.AbstractTask;
import com.prirarix.pctool.inspect.domain.OfflineTask;
import com.prirarix.pctool.inspect.domain.TaskOptions;
import com.prirarix.pctool.inspect.domain.TaskPackage;
import com.prirarix.pctool.inspect.dto.TaskPackageConfigDto;
import com.prirarix.pctool.inspect.util.CrtLogUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class OfflineInspectService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OfflineInspectService.class);

    @Inject
    private UserService userService;

    @Inject
    private StatService statService;

    /**
     * 匹配日志中以#结尾的提示符行，取其中的设备名
     **/
    private static final Pattern LOG_NAME_PATTERN = Pattern.compile("\r?\n(.*?)#");

    /**
     * 创建离线巡检任务并添加任务到任务分发器中
     *
     * @param taskPackageConfigDto 任务巡检包信息项
     * @param customerName         机构名称
     * @param logPathList          日志文件路径列表
     */
    public void createOfflineInspect(TaskPackageConfigDto taskPackageConfigDto, String customerName, List<String> logPathList)
            throws PctoolException {
        // Failures are gathered per file so that every bad file is reported, instead of stopping
        // at the first one.
        List<String> errorFileList = new ArrayList<>();
        TaskPackage taskPackage = new TaskPackage(taskPackageConfigDto);
        // The 1-based task id within the package; it only advances after a task is added, so ids
        // are consecutive over the files that succeeded.
        int packageNumber = 1;
        for (String logPath : logPathList) {
            try {
                File logFile = new File(logPath);
                // 根据日志获得规则模板id
                String pluginId = CrtLogUtils.getPluginId(logFile);
                // 离线巡检创建任务
                TaskOptions options = new TaskOptions();
                options.setCustomerName(customerName);
                // 获取用户
                User user = userService.getLoginUser();
                // The exception thrown here is caught by the catch below, so a missing user id is
                // reported as a failed file. The user is fetched again for each file.
                if (StringUtils.isBlank(user.getUserId())) {
                    LOGGER.error("用户获取失败");
                    throw new PctoolException("用户获取失败");
                }
                options.setUserId(user.getUserId());
                options.setUserName(user.getUserName());
                options.setDeviceName(getDeviceName(logFile));

                // 创建任务
                AbstractTask task = new OfflineTask(
                        Integer.toString(packageNumber), pluginId, options, logFile);
                taskPackage.addTask(task);
                packageNumber++;
            } catch (Exception e1) {
                LOGGER.error("文件巡检错误：", e1);
                errorFileList.add(logPath);
            }
        }
        // Even one bad file aborts the whole package: tasks built from good files are discarded
        // and the generic format message is thrown.
        if (errorFileList.size() > 0) {
            String errorStr = String.join("\n", errorFileList);
            LOGGER.error(errorStr);
            throw new PctoolException("错误的日志文件格式！\r\n" +
                    " * 您可能是用旧版的vbs脚本来采集日志，旧版vbs采集的日志不被支持。\r\n" +
                    " * 请采用新版的js脚本来采集日志，点击“查看采集脚本”按钮获取js脚本。\r\n" +
                    "* 如果日志中带有时间戳，请删除后再进行巡检");
        }
        if (taskPackage.getTaskItems().size() > 0) {
            TaskDispatcher.getInstance().addTaskPackageWithOffline(taskPackage);

            // packageNumber ends one past the last id, so the pre-decrement gives the task count.
            // For example, three good files leave it at 4, which becomes 3, and taskSize reports
            // the same 3.
            String auditMsg = MessageFormat.format("用户选择文件巡检新建巡检任务{0}条", --packageNumber);
            String id = "pctool/com.prirarix.pctool.inspect/add-inspect-task/offline-task/task-size";
            statService.func(id, "taskSize= " + packageNumber, auditMsg);
        }
    }

    /**
     * Reads the whole file with the platform default charset. It returns the text between the
     * first line break and the nearest following "#" on that line; "\r\nRouter1#show ver" gives
     * "Router1". If the file cannot be read or there is no match, the file name is returned
     * instead.
     */
    public String getDeviceName(File logFile) {
        try {
            String logText = FileUtils.readFileToString(logFile);
            Matcher matcher = LOG_NAME_PATTERN.matcher(logText);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (IOException e) {
            LOGGER.error("文件巡检获取日志设备名错误", e);
        }
        return logFile.getName();
    }

}
