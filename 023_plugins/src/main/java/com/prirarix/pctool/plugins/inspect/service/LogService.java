/*
 * Produces a per-task .logx file from the collect.bin stored in a task package, optionally with an
 * inspection-result summary attached. createLogSingleTaskPath finds <user
 * dir>/<middlePath...>/<bundleId>/tasks/<taskId>, makes a sibling folder named by logName, and
 * writes the file named by getLogName there. It either copies collect.bin as is or passes it
 * through LogMapFactory.saveXLogMap with text built by LogTailService from the task's rule
 * results. An existing output file is returned without regeneration, and failures are logged and
 * reported as null. PATTERN_LOG_NAME_CHECK is shared with DeviceConfigService for cleaning file
 * names.
 */
package com.prirarix.pctool.plugins.inspect.service;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.framework.util.lang.StringUtilsExt;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class LogService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogService.class);
    /**
     * Matches / : * ? " < > | and backslash, which the name builders replace with underscores so
     * the result can serve as a file name.
     */
    public static final Pattern PATTERN_LOG_NAME_CHECK = Pattern.compile("[/:*?\"<>|\\\\]");

    @Inject
    private CustomerDao customerDao;

    @Inject
    private TaskResultDao taskResultDao;

    @Inject
    private LogTailService logTailService;

    private Path createTaskLogsPath(String... middlePath) {
        Path taskPackagesFile = Paths.get(InspectPathUtilsExt.getUserDir().getAbsolutePath(), middlePath);
        if (!taskPackagesFile.toFile().exists()) {
            try {
                FileUtils.forceMkdir(taskPackagesFile.toFile());
            } catch (IOException e) {
                LOGGER.error(InspectNLSMessage.inspect_create_folder_failed, e);
            }
        }
        return taskPackagesFile;
    }

    /**
     * logName is the folder under <bundleId> that receives the output, and createResult chooses
     * between a plain copy and a copy carrying the inspection summary. Returns null when the task
     * directory is missing, when the folder cannot be created, or when writing fails.
     */
    public Path createLogSingleTaskPath(Customer customer, TaskResult result, boolean createResult, String logName,
            String... middlePath) {
        String bundleId = result.getTaskPackageId();
        String taskId = result.getTaskId();
        Path taskDirPath = Paths.get(createTaskLogsPath(middlePath).toString(), bundleId, "tasks", taskId);
        if (!Files.exists(taskDirPath)) {
            LOGGER.error(InspectNLSMessage.inspect_task_package_directory_not_found);
            return null;
        }

        Path logsDirPath = Paths.get(createTaskLogsPath(middlePath).toString(), bundleId, logName);
        if (!Files.exists(logsDirPath)) {
            try {

                Files.createDirectories(logsDirPath);
            } catch (IOException e) {
                LOGGER.error(InspectNLSMessage.inspect_folder_creation_failed, e);
                return null;
            }
        }
        try {
            Path toPath = Paths.get(logsDirPath.toString(), getLogName(result, customer));

            // Output names are derived from task and user data, so a hit means this task was
            // already exported under the same name, and that file is reused unchanged.
            if (toPath.toFile().exists()) {
                LOGGER.debug(InspectNLSMessage.inspect_task_log_already_generated);
                return toPath;
            }

            // collect.bin is not checked here. In the copy branch Files.copy throws when it is
            // missing, and the catch below turns that into null.
            Path srcPath = Paths.get(taskDirPath.toString(), "collect.bin");
            if (createResult) {
                // The summary is built from the customer, the task, the current user and the rule
                // results InspectService holds for this bundle and task. It is handed to
                // saveXLogMap under the key string.logTailMessage.
                String tailLogInfo = logTailService.createInspectionResult(customer, result, UserUtils.get(),
                        InspectService.getRuleResult(bundleId, taskId));
                LogMapFactory.saveXLogMap(srcPath, true, toPath, true,
                        Collections.singletonMap("string.logTailMessage", tailLogInfo));
            } else {
                Files.copy(srcPath, toPath);
            }
            return toPath;
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_generation_failed, taskDirPath, e);
            return null;
        }
    }

    public boolean createLogSingleTaskBool(Customer customer, TaskResult result, boolean createResult, String logName,
            String... middlePath) {
        Path taskPath = createLogSingleTaskPath(customer, result, createResult, logName, middlePath);
        return taskPath != null && Files.exists(taskPath);
    }

    /**
     * Uses the same name layout as DeviceConfigService.getConfigFileName: customer, IP, device
     * name, serial number, creation time or empty, account or user name chosen by the
     * pctool.modelType preference, and task id. Forbidden characters are replaced, but the name
     * ends in .logx instead of .txt.
     */
    private String getLogName(TaskResult taskResult, Customer customer) {
        String dateDetail = null;
        if (taskResult.getTaskCreatedDate() != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
            dateDetail = formatter.format(taskResult.getTaskCreatedDate());
        }

        UserDto userDto = UserUtils.get();
        String modelType = SystemPreferenceUtils.getAsString("pctool.modelType", "");
        String logName = StringUtilsExt.format(InspectNLSMessage.inspect_customer_device_info,
                customer.getName(),
                taskResult.getDeviceIp(),
                taskResult.getDeviceName(),
                taskResult.getSerialNumber(),
                StringUtils.isBlank(dateDetail) ? "" : dateDetail,
                "2".equals(modelType) ? userDto.getAccount() : userDto.getUserName(),
                taskResult.getTaskId());

        logName = PATTERN_LOG_NAME_CHECK.matcher(logName).replaceAll("_");

        return logName + ".logx";
    }

    /**
     * An alternative layout that adds the rule score, customer province, user name and mobile
     * number to the name. It is sanitized the same way and also ends in .logx.
     */
    @Deprecated
    private String getLogName0(TaskResult taskResult, Customer customer) {
        String dateDetail = null;
        if (taskResult.getTaskCreatedDate() != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
            dateDetail = formatter.format(taskResult.getTaskCreatedDate());
        }

        String logName = StringUtilsExt.format(InspectNLSMessage.inspect_terminal_ip_device_name_time_score_region_name_phone,
                customer.getName(),
                taskResult.getDeviceIp(),
                taskResult.getDeviceName(),
                StringUtils.isBlank(dateDetail) ? "" : dateDetail,
                taskResult.getRuleResultScore(),
                customer.getProvince(),
                UserUtils.getUserName(),
                UserUtils.get().getMobilephone(),
                taskResult.getTaskId());

        logName = PATTERN_LOG_NAME_CHECK.matcher(logName).replaceAll("_");

        return logName + ".logx";
    }
}
