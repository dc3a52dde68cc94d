/*
 * Builds an offline inspection bundle from saved log files instead of live devices.
 * createOfflineInspect checks the current user, gets a bundle from InspectService and has
 * createTaskBundleTasks turn each configured log into a task: paths ending in ".logx" become
 * XLogOfflineTask with device data read from the log map's extended fields, and other logs become
 * RsspCrtLogTask with device data parsed from the file plus an optional line formatter. Each task
 * gets its own folder under the user's workspace, listeners to InspectEventService and the bundle,
 * and role entries in a map shared with the save step. A log that fails is recorded; by default
 * one failure aborts creation before anything is saved, otherwise results and bundle history are
 * stored and the bundle is handed to TaskDispatcher.
 */
package com.prirarix.pctool.plugins.inspect.service;

import cn.hutool.core.bean.BeanUtil;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.ConfigTemplateInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.IdName;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOfflineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.XLogOfflineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.rssp.RsspCrtLogTask;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.misc.InspectRuleStatistic;
import com.prirarix.pctool.plugins.inspect.misc.TaskDispatcher;
import com.prirarix.pctool.plugins.inspect.pojo.bo.OfflineInspectConfigDTO;
import com.prirarix.pctool.plugins.inspect.pojo.bo.OfflineLogInfoDTO;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class OfflineInspectService {
    private static final Logger LOGGER = LoggerFactory.getLogger(OfflineInspectService.class);

    /**
     * Read once at class load; when the property is "true", logs that could not become tasks are
     * skipped and the remaining ones still run, while the default "false" makes any such failure
     * abort the whole creation.
     */
    private static final boolean IGNORE_INVALID_LOG = Boolean.parseBoolean(System.getProperty("inspect.log.ingore-invalid", "false"));
    @Inject
    private StatisticsService statisticsService;

    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;
    @Inject
    private InspectEventService inspectEventService;
    @Inject
    private InspectService inspectService;



    /**
     * Needs a current user with a non-blank id, because every task folder path is built from that
     * id; call order matters here, since the role map is filled while building tasks and read
     * while saving results.
     */
    public void createOfflineInspect(OfflineInspectConfigDTO config) throws BusinessException {
        UserDto user = UserUtils.get();
        if (user == null || StringUtils.isBlank(user.getUserId())) {
            throw new BusinessException(InspectNLSMessage.inspect_user_fetch_failed);
        }
        List<String> errorLogs = new ArrayList<>();

        // The bundle exists before any task because each task's folder and parent id use the
        // bundle id.
        TaskBundle taskBundle = inspectService.createBundle(config, user);
        taskBundle.setGenerateStatisticsReport(true);
        HashMap<String, String> deviceRoleMap = new HashMap<>();
        List<BaseTask<?, TaskInfoDTO>> tasks = this.createTaskBundleTasks(user, taskBundle, config, errorLogs, deviceRoleMap);
        // Checked before anything is persisted, so under the default setting one bad log leaves no
        // history entry, no dispatched bundle and no statistics event.
        if (!errorLogs.isEmpty() && !IGNORE_INVALID_LOG) {
            LOGGER.error(String.join("\n", errorLogs));
            throw new BusinessException(InspectNLSMessage.inspect_old_log_format);
        }
        // An empty log list, or all logs failing with failures ignored, returns here with nothing
        // saved or dispatched.
        if (tasks.isEmpty()) {
            return;
        }

        // deviceRoleMap holds "<taskId>_roleId" and "<taskId>_roleName" entries written by
        // createTaskBundleTasks, so each saved result can pick up its own device role.
        for (BaseTask<?, TaskInfoDTO> task : tasks) {
            inspectService.saveTaskResult(taskBundle, task, deviceRoleMap, config.getTimestampConfig());
        }
        // The role map is only needed by the save loop above, so it is emptied once results are
        // stored.
        deviceRoleMap.clear();
        taskBundle.setTasks(tasks);
        TaskPackageHistory entity = taskBundle.toEntity();
        entity.setBeginTime(new Date());
        entity.setCreateTime(new Date());
        taskPackageHistoryService.saveOrUpdate(entity);
        // The bundle is dispatched only after its history row has been saved.
        TaskDispatcher.INSTANCE.addBundle(taskBundle);

        // The same task count feeds both the audit message and the detail text; for three tasks
        // the detail is "taskSize= 3".
        String auditMsg = MessageFormat.format(InspectNLSMessage.inspect_new_inspection_task_created, tasks.size());
        String id = "pctool/com.prirarix.pctool.inspect/add-inspect-task/offline-task/task-size";
        statisticsService.func(id, "taskSize= " + tasks.size(), auditMsg);

    }

    /**
     * Task ids count from 1 in config order, so the third log gets id "3", folder
     * workspace/<userId>/task-package/<bundleId>/tasks/3 and output file collect.bin there. Any
     * exception for one log is caught, its path added to errorLogs and the loop continues, so the
     * returned list can be shorter than the log list.
     */
    public List<BaseTask<?, TaskInfoDTO>> createTaskBundleTasks(UserDto user, TaskBundle taskBundle, OfflineInspectConfigDTO config, List<String> errorLogs, Map deviceRoleMap) {
        Path workspace = Paths.get("workspace", user.getUserId(), "task-package", taskBundle.getId());
        int num = 0;
        List<BaseTask<?, TaskInfoDTO>> tasks = new ArrayList<>();
        // Built once and shared by every non-.logx task; it is null when no timestamp stripping is
        // configured.
        UnaryOperator<String> lineFormatter = buildLineFormatter(config);

        for (OfflineLogInfoDTO logConfig : config.getLogs()) {
            File logFile = new File(logConfig.getPath());

            // The counter advances before the try, so a failed log still uses up its id: if log 2
            // fails, the tasks are "1" and "3".
            num++;
            String taskId = Integer.toString(num);
            String taskFolder = Paths.get(workspace.toString(), "tasks", taskId).toString();
            Path xLogFile = Paths.get(taskFolder, "collect.bin");
            try {

                AbstractOfflineTask<?, TaskInfoDTO> task;
                IdName<String> templateId = logConfig.getTemplate();
                TaskInfoDTO info = new TaskInfoDTO();
                // The extension test is case-sensitive and decides between the two task kinds.
                if (logConfig.getPath().endsWith(".logx")) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    try (LogMap logMap = LogMapFactory.loadMap(logFile, true)) {
                        info.setDeviceProps(dev -> {
                            dev.setName(logMap.getExtended("string.deviceName"));
                            dev.setModel(logMap.getExtended("string.deviceModel"));
                            dev.setIp(logMap.getExtended("string.deviceIp"));
                            dev.setSerialNumber(logMap.getExtended("string.deviceSerialNumber"));
                            dev.setSoftwareVersion(logMap.getExtended("string.deviceSoftwareVersion"));
                            dev.setHardwareVersion(logMap.getExtended("string.deviceHardwareVersion"));
                            dev.setStartTime(logMap.getExtended("string.deviceStartTime"));
                            dev.setUpTime(logMap.getExtended("string.deviceUpTime"));
                            dev.setPatchVersion(logMap.getExtended("string.devicePatchVersion"));
                            String slots = logMap.getExtended("string.deviceSlots");
                            if (StringUtils.isNotBlank(slots)) {
                                dev.setSlots(JsonUtils.toList(slots, DeviceInfo.Slot.class));
                            }
                        });
                        // The customized-template flag is set only when the config says an XLog
                        // template exists and the template id stored in the log equals the one
                        // chosen in the config.
                        if (Boolean.TRUE.equals(logConfig.getHasXLogTemplate())) {
                            String tid = logMap.getExtended("string.customizedTemplateId");
                            if (Objects.equals(tid, logConfig.getTemplate().getId())) {
                                info.setCustomizedTemplate(true);
                            }
                        }
                        // deviceInfo is first filled from info's device part, then BeanUtil copies
                        // info's matching properties onto it as well.
                        info.copyDeviceToSelective(deviceInfo);
                        info.setCreatedBy(logMap.getExtended("string.createdByUserId"));
                        String createdTimeStr = logMap.getExtended("string.createdTime");
                        if (StringUtils.isNotBlank(createdTimeStr)) {
                            // A non-numeric created time throws here and is caught below, so the
                            // log is reported in errorLogs.
                            info.setCreatedDate(Long.parseLong(createdTimeStr));
                        }
                        // Creator and creation time come from the log itself, while modifier and
                        // modification time reflect the current user and now.
                        UserDto userDto = UserUtils.get();
                        if (userDto != null) {
                            info.setModifiedBy(userDto.getUserId());
                        }
                        info.setModifiedDate(System.currentTimeMillis());
                        BeanUtil.copyProperties(info, deviceInfo);
                    }
                    task = new XLogOfflineTask(info, logFile, xLogFile.toFile(), true);
                    task.setDeviceInfo(deviceInfo);
                    buildTaskCfgInfo(logConfig, task);
                    InspectRuleStatistic<XLogOfflineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
                    // Every .logx task is classified as CLI for statistics, with no template
                    // lookup.
                    pointEvent.setTaskType(TemplateProtocolEnum.CLI);
                    ((XLogOfflineTask) task).addInspectPointEventListener(pointEvent);
                } else {
                    // Plain logs get device data from the file content and the IP from the file
                    // name; the name comes from the config.
                    DeviceInfo deviceInfo = CrtUtils.getDeviceInfo(logFile);
                    deviceInfo.setTemplateId(templateId.getId());
                    info.setDeviceInfo(deviceInfo);
                    info.setDeviceProps(dev -> {
                        dev.setName(logConfig.getDeviceName());
                        dev.setIp(CrtUtils.getIpFromLogName(logFile.getName()));
                    });

                    UserDto userDto = UserUtils.get();
                    if (userDto != null) {
                        info.setCreatedBy(userDto.getUserId());
                        info.setModifiedBy(userDto.getUserId());
                    }
                    // The modified date is copied from the created date, so both carry the same
                    // instant.
                    info.setCreatedDate(System.currentTimeMillis());
                    info.setModifiedDate(info.getCreatedDate());

                    // An unknown charset name makes Charset.forName throw, which marks this log as
                    // failed.
                    RsspCrtLogTask<TaskInfoDTO> offlineTask = new RsspCrtLogTask<>(info, logFile, Charset.forName(logConfig.getCharset()), xLogFile.toFile(), true);
                    offlineTask.setLineFormatter(lineFormatter);
                    InspectRuleStatistic<RsspCrtLogTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
                    // The template's protocol decides how inspection points are classified for
                    // statistics.
                    TemplateEntry templateEntry = DeviceLoginService.getTemplateEntry(templateId.getId());
                    pointEvent.setTaskType(templateEntry.getProtocol());
                    offlineTask.addInspectPointEventListener(pointEvent);
                    buildTaskCfgInfo(logConfig, offlineTask);
                    task = offlineTask;
                }

                // Keys are prefixed with the task id so several tasks can share one map.
                deviceRoleMap.put(taskId + "_roleId", logConfig.getDeviceRole());
                deviceRoleMap.put(taskId + "_roleName", logConfig.getDeviceRoleName());

                // These fields are set after the branch so both task kinds get the same id, parent
                // and source path.
                info.setId(taskId);
                info.setPId(taskBundle.getId());
                info.setTaskBundle(taskBundle);
                info.setTemplateId(templateId.getId());
                info.setSourceLogPath(logConfig.getPath());
                task.setWorkspace(new File(taskFolder));
                // Each event goes to two listeners: the shared event service and the owning
                // bundle.
                task.addStateChangeListener(inspectEventService::handleTaskStateEvent);
                task.addProgressChangeListener(inspectEventService::handleTaskProgressEvent);
                task.setDeviceFetchCompletedEvent(inspectEventService::handleTaskDeviceInfoUpdateEvent);
                task.addStateChangeListener(taskBundle::fireTaskStateEvent);
                task.addProgressChangeListener(taskBundle::fireTaskProgressEvent);
                task.addInspectPointEventListener(inspectEventService);

                tasks.add(task);
            } catch (Exception ex) {
                // Only the path is recorded for the caller; the exception itself is logged here.
                errorLogs.add(logConfig.getPath());
                LOGGER.error(InspectNLSMessage.inspect_file_inspection_error, ex);
            }


        }
        return tasks;
    }


    /**
     * Role info is attached only when a role name is present; a role id without a name is ignored.
     */
    private void buildTaskCfgInfo(OfflineLogInfoDTO logConfig, AbstractOfflineTask offlineTask) {
        if (StringUtils.isBlank(logConfig.getDeviceRoleName())) {
            return;
        }
        ConfigTemplateInfo configTemplateInfo = new ConfigTemplateInfo();
        configTemplateInfo.setDeviceRoleId(logConfig.getDeviceRole());
        configTemplateInfo.setDeviceRoleName(logConfig.getDeviceRoleName());
        offlineTask.setCfgTplInfo(configTemplateInfo);
    }
    /**
     * A positive fixed length wins over a formatter pattern; with neither, or no timestamp config,
     * null is returned and tasks get no formatter.
     */
    private static UnaryOperator<String> buildLineFormatter(OfflineInspectConfigDTO config) {
        UnaryOperator<String> lineFormatter = null;
        OfflineInspectConfigDTO.CrtTimestampConfig timestampConfig = config.getTimestampConfig();
        if (timestampConfig != null) {
            int fixedLength = timestampConfig.getFixedLength();
            if (fixedLength > 0) {
                lineFormatter = line -> CrtUtils.removeFixedLengthOnLineStart(line, fixedLength);
            } else if (StringUtils.isNotBlank(timestampConfig.getFormatter())) {
                // The pattern is compiled once here and reused for every line rather than per
                // line.
                Pattern pattern = CrtUtils.buildCrtTimestamp(timestampConfig.getFormatter());
                lineFormatter = line -> CrtUtils.removeFirstByRegexOnLine(line, pattern);
            }
        }

        return lineFormatter;
    }
}
