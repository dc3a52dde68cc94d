/*
 * Builds an inspection log record for one task result, zips that result's log file and posts both
 * to a cloud endpoint as one multipart request. upload() first calls before(), which resolves
 * customer, device and device group into the Ref fields and writes region and user type onto the
 * task result. It then reads those fields, asks LogService for the log path, and fills a LogResult
 * with result, device, customer, template, show-clock and rule data. That LogResult is wrapped
 * with the task result in a LogUploadDataDto. A 200 reply marks the result uploaded through the
 * DAO; other outcomes and caught exceptions are logged and reported as false. Subclasses supply
 * call() and decide when upload runs.
 */
package com.prirarix.pctool.plugins.inspect.task;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.utils.GsonUtils;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.service.CustomerService;
import com.prirarix.pctool.plugins.device.service.DeviceGroupService;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.inspect.constants.InspectConstants;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.upload.LogResult;
import com.prirarix.pctool.plugins.inspect.pojo.bo.upload.LogUploadDataDto;
import com.prirarix.pctool.plugins.inspect.service.InspectService;
import com.prirarix.pctool.plugins.inspect.service.LogService;
import com.prirarix.pctool.plugins.inspect.util.InspectFeatureDealUtils;
import com.prirarix.pctool.crt.utils.CompressUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for JavaFX tasks that upload one inspection result's log. The Ref fields are filled by
 * before() on each upload and then read in the same call; fillCustomerAndDevice clears them first,
 * so values from an earlier upload are not reused.
 */
public abstract class BaseLogUploadTask<T> extends Task<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseLogUploadTask.class);

    /**
     * Each service below is looked up once through DIUtils in the constructor and kept for the
     * life of the task.
     */
    protected final TaskResultDao taskResultDao;

    protected final CustomerService customerService;

    protected final DeviceService deviceService;

    protected final DeviceGroupService deviceGroupService;

    protected final LogService logService;

    protected final InspectService inspectService;

    /**
     * After before(), this holds the same TaskResult object that was passed to upload, so changes
     * made in before() are visible through it.
     */
    protected AtomicReference<TaskResult> taskResultRef = new AtomicReference<>();

    protected AtomicReference<Customer> customerRef = new AtomicReference<>();

    protected AtomicReference<Device> deviceRef = new AtomicReference<>();

    protected AtomicReference<DeviceGroup> deviceGroupRef = new AtomicReference<>();

    protected BaseLogUploadTask() {
        this.taskResultDao = DIUtils.get(TaskResultDao.class);
        this.customerService = DIUtils.get(CustomerService.class);
        this.deviceService = DIUtils.get(DeviceService.class);
        this.deviceGroupService = DIUtils.get(DeviceGroupService.class);
        this.logService = DIUtils.get(LogService.class);
        this.inspectService = DIUtils.get(InspectService.class);
    }

    /**
     * Narrowed to throw no checked exception, so subclasses can call upload from call() without
     * declaring one.
     */
    protected abstract T call();

    /**
     * Returns true only when the POST answers with status 200. A null log path, a blank serial
     * number, any other status, or any exception caught below gives false.
     */
    protected Boolean upload(TaskResult taskResult) {
        try {
            before(taskResult);
            Customer customer = customerRef.get();
            Device device = deviceRef.get();
            // This is the same object as taskResult, so result and taskResult are interchangeable
            // for the rest of the method.
            TaskResult result = taskResultRef.get();
            DeviceGroup deviceGroup = deviceGroupRef.get();
            Path logPath = logService
                    .createLogSingleTaskPath(customer, taskResult, true, "logs", "task-package");
            // With no log path there is nothing to compress or send, so the method stops here
            // before building any upload data.
            if (logPath == null) {
                LOGGER.error(InspectNLSMessage.inspect_log_file_generation_failed, taskResult.getTaskId());
                return false;
            }
            LogResult logResult = new LogResult();
            // The explicit setters below run after this bulk copy, so any value they set replaces
            // one the copy may have written. They also fill fields whose names differ, such as
            // serialNumber into deviceSerialNumber.
            BeanUtilsExt.copyProperties(logResult, result);
            logResult.setConnectType(device != null ? device.getProtocol() : null);
            logResult.setConnectPort(device != null ? device.getPort() : null);
            logResult.setDeviceRegion(result.getDeviceRegion());
            logResult.setDeviceSerialNumber(result.getSerialNumber());
            logResult.setDeviceSoftwareVersion(result.getSoftwareVersion());
            logResult.setDeviceHardwareVersion(result.getHardwareVersion());
            logResult.setDevicePatchVersion(result.getPatchVersion());
            logResult.setDeviceStartTime(result.getStartTime());
            logResult.setDeviceUpTime(result.getUpTime());
            // The contact values may already be the group's contact person and phone, written onto
            // this customer by fillCustomerAndDevice.
            logResult.setCustomerContactPerson(customer.getContactPerson());
            logResult.setCustomerContactPhone(customer.getContactPersonPhone());
            logResult.setClientLogPath(logPath.toString());
            logResult.setIsNetNode(device != null ? device.getIsNetNode() : null);
            logResult.setDeviceGroupName(deviceGroup != null ? deviceGroup.getName() : null);
            logResult.setAppVersion(SoftwareContext.VERSION);
            // A non-blank role on the task result wins. Otherwise the device's role is used, or
            // null when no device was found.
            if (StringUtils.isNotBlank(taskResult.getDeviceRole())) {
                logResult.setDeviceRole(taskResult.getDeviceRole());
                logResult.setDeviceRoleName(taskResult.getDeviceRoleName());
            } else {
                logResult.setDeviceRole(device != null ? device.getDeviceRole() : null);
                logResult.setDeviceRoleName(device != null ? device.getDeviceRoleName() : null);
            }
            TemplateEntry templateEntry = DeviceLoginService.getTemplateEntry(taskResult.getAppPluginId());
            // With no template entry for the plugin id, all four template fields stay unset.
            if (templateEntry != null) {
                logResult.setTemplateProtocol(templateEntry.getProtocol().getValue());
                logResult.setTemplatePlatform(templateEntry.getPlatform().getValue());
                logResult.setTemplateType(templateEntry.getType().getValue());
                logResult.setTemplateName(templateEntry.getName());
            }
            logResult.setBusinessType(result.getBusinessType());
            logResult.setProjectCode(result.getProjectCode());
            // Null when the log has no usable show clock entry.
            logResult.setShowClock(buildShowClock(logPath));
            // 设置命中、使用规则
            List<CmdFeatureResult> results = InspectService.getRuleResult(
                    result.getTaskPackageId(), result.getTaskId());
            // The same rule result list feeds both the used-rules field and the hit-rules field.
            logResult.setInspectUseRules(InspectFeatureDealUtils.buildInspectUseRules(results));
            logResult.setInspectHitRules(InspectFeatureDealUtils.buildInspectRulesHit(results));
            LogUploadDataDto logUploadDataDto = new LogUploadDataDto();
            logUploadDataDto.setInspectData(logResult);
            logUploadDataDto.setTaskResult(taskResult);
            // 上传压缩后的文件
            String clientLogPath = logUploadDataDto.getInspectData().getClientLogPath();
            // The archive is written beside the log with ".zip" appended, so a log at a/b is
            // packed into a/b.zip.
            File zipFile = new File(clientLogPath + ".zip");
            CompressUtil.compressFile(new File(clientLogPath), zipFile);
            // The request has two parts: the zip file and the whole DTO serialized to JSON.
            Map<String, Object> map = new HashMap<>(2);
            map.put("logFile", zipFile);
            map.put("logUploadData", GsonUtils.toJson(logUploadDataDto));
            try {
                // This check runs after compression, so the zip already exists; the finally block
                // still removes it.
                if (StringUtils.isBlank(logUploadDataDto.getInspectData().getDeviceSerialNumber())) {
                    LOGGER.error(InspectNLSMessage.inspect_inspection_log_serial_number_not_found, logPath);
                    return false;
                }
                HttpUtils.Response<String> response = PctoolCloudHttpUtils
                        .postMultipart(InspectConstants.LOG_UPLOAD_URL, map);
                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // returns false.
                if (response.getStatusCode() == 200) {
                    LOGGER.info(InspectNLSMessage.inspect_log_upload_success);
                    successCallback(logUploadDataDto);
                    return true;
                } else {
                    LOGGER.error(InspectNLSMessage.inspect_inspection_log_upload_failed, response.body());
                    return false;
                }
            } finally {
                // Runs on success, on failure and when postMultipart throws, so no zip file is
                // left behind by these paths.
                FileUtils.deleteQuietly(zipFile);
            }
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_log_file_upload_failed, e);
            return false;
        }
    }

    /**
     * Loads the log as a LogMap, splits the "show clock" entry on CRLF and returns its second
     * line. For an entry "a\r\nb\r\nc" it returns "b". It returns null for a one-line entry, a
     * missing key, or any error while loading. The try-with-resources closes the map on every
     * path.
     */
    private String buildShowClock(Path logPath) {
        try (LogMap logMap = LogMapFactory.loadMap(new File(logPath.toUri()))) {
            if (logMap.containsKey("show clock")) {
                String[] clockLines = logMap.get("show clock").split("\r\n");
                if (clockLines.length > 1) {
                    return clockLines[1];
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * fillCustomerAndDevice must run first so the group checked here belongs to this result and
     * not to an earlier upload. The region is overwritten with the group name only when a group
     * was found; otherwise the existing region is kept.
     */
    private void before(TaskResult taskResult) {
        fillCustomerAndDevice(taskResult);
        if (deviceGroupRef.get() != null) {
            taskResult.setDeviceRegion(deviceGroupRef.get().getName());
        }
        taskResult.setUserType(UserUtils.getUserType());
        taskResultRef.set(taskResult);
    }

    /**
     * When the customer lookup returns null, the method returns with all three refs still cleared,
     * so no device or group is resolved either. customerRef is set last, so it is non-null only
     * when the whole method has run.
     */
    private void fillCustomerAndDevice(TaskResult taskResult) {
        customerRef.set(null);
        deviceRef.set(null);
        deviceGroupRef.set(null);
        Customer customer = customerService.getById(taskResult.getCustomerId());
        if (Objects.isNull(customer)) {
            LOGGER.warn(InspectNLSMessage.inspect_task_customer_info_empty);
            return;
        }
        // The group's contact person and phone replace the customer's only when they are
        // non-blank. This changes the customer object in memory, not a stored record.
        if (StringUtils.isNotBlank(taskResult.getGroupId())) {
            DeviceGroup deviceGroup = deviceGroupService.getById(taskResult.getGroupId());
            String groupContactPerson = deviceGroup.getGroupContactPerson();
            String groupContactPersonPhone = deviceGroup.getGroupContactPersonPhone();
            if (StringUtils.isNotBlank(groupContactPerson)) {
                customer.setContactPerson(groupContactPerson);
            }
            if (StringUtils.isNotBlank(groupContactPersonPhone)) {
                customer.setContactPersonPhone(groupContactPersonPhone);
            }
            deviceGroupRef.set(deviceGroup);
        }
        if (taskResult.getDeviceId() != null) {
            Device device = deviceService.getById(taskResult.getDeviceId());
            if (Objects.nonNull(device)) {
                deviceRef.set(device);
                // A group found through the device replaces the one found through the result's
                // group id.
                if (device.getGroupId() != null) {
                    DeviceGroup deviceGroup = deviceGroupService.getById(device.getGroupId());
                    deviceGroupRef.set(deviceGroup);
                }
            }
        }
        customerRef.set(customer);
    }

    /**
     * Records the upload both on the in-memory task result and through the DAO, with state 1.
     */
    private void successCallback(LogUploadDataDto logUploadDataDto) {
        TaskResult taskResult = logUploadDataDto.getTaskResult();
        taskResult.setUploadState(1);
        taskResultDao.updateUploadState(taskResult, 1);
    }
}
