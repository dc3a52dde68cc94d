/*
 * Extracts a device's running configuration from a collected task package and saves it as a text
 * file whose name describes the customer, device, task and operator. createLogSingleTaskPath
 * locates <user dir>/<middlePath...>/<bundleId>/tasks/<taskId> and ensures a sibling configs
 * folder. It then copies the "show run" entry of that task's collect.bin into the folder, under
 * the name from getConfigFileName, reusing an existing file rather than rewriting it.
 * createLogSingleTaskBool reduces that result to a yes/no. Failures are logged and turned into a
 * null path instead of an exception.
 */
package com.prirarix.pctool.plugins.inspect.service;

import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.framework.util.lang.StringUtilsExt;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class DeviceConfigService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceConfigService.class);

    @Inject
    private CustomerDao customerDao;

    @Inject
    private TaskResultDao taskResultDao;

    /**
     * Resolves the middlePath segments under the user directory and creates the folder if it is
     * missing. A creation failure is only logged, so the returned path may not exist, and callers
     * check it again.
     */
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

    public Path createLogSingleTaskPath(Customer customer, TaskResult result, String... middlePath) {
        String bundleId = result.getTaskPackageId();
        String taskId = result.getTaskId();
        // The task directory must already exist, because without it there is no collect.bin to
        // read, so the method gives up before creating anything.
        Path taskDirPath = Paths.get(createTaskLogsPath(middlePath).toString(), bundleId, "tasks", taskId);
        if (!Files.exists(taskDirPath)) {
            LOGGER.error(InspectNLSMessage.inspect_task_package_directory_not_found);
            return null;
        }

        Path logsDirPath = Paths.get(createTaskLogsPath(middlePath).toString(), bundleId, "configs");
        if (!Files.exists(logsDirPath)) {
            try {

                Files.createDirectories(logsDirPath);
            } catch (IOException e) {
                LOGGER.error(InspectNLSMessage.inspect_folder_creation_failed, e);
                return null;
            }
        }
        try {
            Path toPath = Paths.get(logsDirPath.toString(), getConfigFileName(result, customer));
            // Returning an existing file early also keeps Files.copy below from failing, since it
            // is called without a replace option.
            if (Files.exists(toPath)) {
                return toPath;
            }
            Path srcPath = Paths.get(taskDirPath.toString(), "collect.bin");
            if (!Files.exists(srcPath)) {
                return null;
            }
            // Both the LogMap and the stream are closed by try-with-resources. A missing "show
            // run" entry yields a null stream and a null result, leaving no output file.
            try (LogMap logMap = LogMapFactory.loadMap(srcPath.toFile(), true);
                    InputStream inputStream = logMap.getInputStream("show run")) {
                if (inputStream != null) {
                    Files.copy(inputStream, toPath);
                } else {
                    return null;
                }
            }
            return toPath;
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_generation_failed, taskDirPath, e);
            return null;
        }
    }

    public boolean createLogSingleTaskBool(Customer customer, TaskResult result, String... middlePath) {
        Path taskPath = createLogSingleTaskPath(customer, result, middlePath);
        return taskPath != null && Files.exists(taskPath);
    }

    /**
     * Fills the customer/device-info message with the customer name, IP, device name, serial
     * number and creation time as yyyyMMdd-HHmm (empty when the date is null). It then adds the
     * operator's account when the pctool.modelType preference is "2", the user name otherwise, and
     * the task id. Characters matched by LogService.PATTERN_LOG_NAME_CHECK become underscores, so
     * a device name like core/sw:1 becomes core_sw_1, and then .txt is appended.
     */
    private String getConfigFileName(TaskResult taskResult, Customer customer) {
        String dateDetail = null;
        if (taskResult.getTaskCreatedDate() != null) {
            // A new formatter is built per call, since SimpleDateFormat is not thread-safe.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
            dateDetail = formatter.format(taskResult.getTaskCreatedDate());
        }

        String modelType = SystemPreferenceUtils.getAsString("pctool.modelType", "");

        String logName = StringUtilsExt.format(InspectNLSMessage.inspect_customer_device_info,
                customer.getName(),
                taskResult.getDeviceIp(),
                taskResult.getDeviceName(),
                taskResult.getSerialNumber(),
                StringUtils.isBlank(dateDetail) ? "" : dateDetail,
                "2".equals(modelType) ? UserUtils.get().getAccount() : UserUtils.get().getUserName(),
                taskResult.getTaskId());

        logName = LogService.PATTERN_LOG_NAME_CHECK.matcher(logName).replaceAll("_");

        return logName + ".txt";
    }
}
