/*
 * Finds inspection tasks whose report has not been uploaded yet and, on a recurring background
 * schedule, posts each task's generated report document with its local log file to the cloud
 * report endpoint. pollingUploadReport drives the flow. It queries TaskResult rows and resolves
 * each row's customer. It then uses logPathExist, which builds the expected log name through
 * getLogName under a task-package folder made by createTaskLogsPath, and getFilePath to locate
 * both files, and it records the outcome in the row's report upload state. A record missing its
 * customer, task folder, logs folder, log file, reports folder or report file is skipped unchanged
 * and checked again on the next run.
 */
package com.prirarix.pctool.plugins.inspect.service;

import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.StringUtilsExt;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.inspect.constants.InspectConstants;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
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
public class ReportUploadService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportUploadService.class);
    /**
     * Matches slash, backslash, colon, asterisk, question mark, double quote, angle brackets and
     * pipe; getLogName turns each of these into an underscore so the log name stays a single file
     * name.
     */
    public static final Pattern PATTERN_LOG_NAME_CHECK = Pattern.compile("[/:*?\"<>|\\\\]");
    @Inject
    private CustomerDao customerDao;
    @Inject
    private TaskResultDao taskResultDao;


    /**
     * Resolves the segments under the inspect user directory and creates the folder if it is
     * absent. A failed mkdir is only logged, so callers still get the path and must check that it
     * exists themselves, as logPathExist does.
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

    /**
     * Rebuilds the log file name from customer and task fields, so it must produce exactly the
     * name the log was saved under, or logPathExist treats the log as deleted.
     */
    private String getLogName(TaskResult taskResult, Customer customer) {
        String dateDetail = null;
        if (taskResult.getTaskCreatedDate() != null) {
            // For example, a task created at 09:05 contributes a yyyyMMdd-0905 piece; a null
            // creation date leaves this piece empty.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
            dateDetail = formatter.format(taskResult.getTaskCreatedDate());
        }
        UserDto userDto = UserUtils.get();
        // A model type of "2" puts the user's account in the name; any other value, including the
        // empty default, uses the user name.
        String modelType = SystemPreferenceUtils.getAsString("pctool.modelType", "");
        String logName = StringUtilsExt.format(InspectNLSMessage.inspect_customer_device_info, customer.getName(), taskResult.getDeviceIp(),
                taskResult.getDeviceName(),taskResult.getSerialNumber(), StringUtils.isBlank(dateDetail) ? "" : dateDetail, "2".equals(modelType)? userDto.getAccount():userDto.getUserName(),taskResult.getTaskId());
        logName = PATTERN_LOG_NAME_CHECK.matcher(logName).replaceAll("_");
        return logName + ".logx";
    }

    /**
     * Returns the log path only when three things exist: the task folder
     * task-package/<packageId>/tasks/<taskId>, the package's logs folder and the named log file.
     * Otherwise it returns null, and the poller skips the record.
     */
    private Path logPathExist(TaskResult taskResult, Customer customer) {
        String bundleId = taskResult.getTaskPackageId();
        String taskId = taskResult.getTaskId();
        Path taskDirPath = Paths.get(createTaskLogsPath("task-package").toString(), bundleId, "tasks", taskId);
        if (!Files.exists(taskDirPath)) {
            LOGGER.debug(InspectNLSMessage.inspect_task_package_directory_not_found);
            return null;
        }
        Path logsDirPath = Paths.get(createTaskLogsPath("task-package").toString(), bundleId, "logs");
        if (!Files.exists(logsDirPath)) {
            LOGGER.debug(InspectNLSMessage.inspect_folder_not_exist);
            return null;
        }
        Path logPath = Paths.get(logsDirPath.toString(), getLogName(taskResult, customer));
        if (!logPath.toFile().exists()) {
            // 如果本地文件不存在，说明日志被删除
            LOGGER.debug(InspectNLSMessage.inspect_log_deleted);
            return null;
        }
        return logPath;
    }

    /**
     * 报告上传接口每2分钟轮询
     */
    public void pollingUploadReport() {
        // The arguments request a first run after 120 seconds, then 120 seconds between the end of
        // one run and the start of the next.
        ThreadUtils.scheduleWithFixedDelay(() -> {
            try {
                // Selects rows created on or after the fixed cutoff whose uploadState is 1 and
                // whose uploadStateReport is not 1. Failures store -1, so failed rows match again
                // and are retried every cycle.
                List<TaskResult> taskResults = taskResultDao.createLambdaQuery()
                        .andGreatEq(TaskResult::getTaskCreatedDate, "2024-04-28")
                        .andEq(TaskResult::getUploadState, 1)
                        .andNotEq(TaskResult::getUploadStateReport, 1)
                        .select();
                for (TaskResult taskResult : taskResults) {
                    try {
                        // If the customer id is blank or not found, customer is null and the
                        // record is skipped without changing its upload state.
                        Customer customer = StringUtils.isBlank(taskResult.getCustomerId()) ? null : customerDao.getById(taskResult.getCustomerId());
                        if (customer == null) {
                            continue;
                        }
                        Path logPath = logPathExist(taskResult, customer);
                        if (logPath == null) {
                            continue;
                        }
                        // Uses the same file name ReportService produces for the docx report, so
                        // the report is looked up under the name it was written with.
                        String fileName = ReportService.generateFileName(taskResult, "docx");
                        File packageDir = new File(InspectPathUtilsExt.getTaskPackagesDir(), taskResult.getTaskPackageId());
                        File reportsDir = new File(packageDir, "reports");
                        if (!reportsDir.exists()) {
                            continue;
                        }
                        // getFilePath creates the customer_keyword_date folder as a side effect,
                        // even when the report then turns out to be missing.
                        String dir = getFilePath(reportsDir.getCanonicalPath(), taskResult.getTaskCreatedDate(), customer.getName(), InspectNLSMessage.inspect_new_version_customer_report);
                        File reportFile = new File(dir, fileName);
                        if (!reportFile.exists()) {
                            continue;
                        }
                        Map<String, Object> map = new HashMap<>(2);
                        map.put("reportFile", reportFile);
                        map.put("logPath", logPath.toString());
                        HttpUtils.Response<String> response = PctoolCloudHttpUtils.postMultipart(InspectConstants.REPORT_UPLOAD_URL, map);
                        // Only HTTP 200 sets the report state to 1, which drops the row from later
                        // queries; any other status logs the body and stores -1.
                        if (response.getStatusCode() == 200) {
                            taskResult.setUploadStateReport(1);
                            taskResultDao.update(taskResult);
                            LOGGER.info(InspectNLSMessage.inspect_inspection_report_upload_success);
                        } else {
                            LOGGER.error(InspectNLSMessage.inspect_inspection_report_upload_failed_exclamation, response.body());
                            taskResult.setUploadStateReport(-1);
                            taskResultDao.update(taskResult);
                        }

                    } catch (IOException e) {
                        // An IOException for one record, for example while resolving the canonical
                        // reports path, marks only that record -1, and the loop moves on.
                        taskResult.setUploadStateReport(-1);
                        taskResultDao.update(taskResult);
                    }
                }
            } catch (Exception e) {
                // Any other exception ends the current pass after logging, and the remaining
                // records wait for the next scheduled run.
                LOGGER.error(e.toString());
            }
        }, 120L, 120L, TimeUnit.SECONDS);

    }

    /**
     * Builds reports/<customer>_<keyword>_<yyyy-MM-dd> using the system time zone; for example,
     * customer A, keyword K and a task created on day D give A_K_ followed by D in that format.
     * The folder is created if needed. If the date is null or creation fails, the error is logged
     * and null is returned.
     */
    public static String getFilePath(String reportsDir, Date taskCreatedDate, String customerName, String keyword) {
        try {
            String customerDir = CharSequenceUtil.format("{}_{}_{}", customerName, keyword, LocalDateTime
                    .ofInstant(taskCreatedDate.toInstant(), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            Path dirPath = Paths.get(reportsDir, customerDir);

            Files.createDirectories(dirPath);
            return dirPath.toString();
        } catch (Exception exp) {
            LOGGER.error(InspectNLSMessage.inspect_directory_fetch_failed, keyword, exp);
        }
        return null;
    }


}
