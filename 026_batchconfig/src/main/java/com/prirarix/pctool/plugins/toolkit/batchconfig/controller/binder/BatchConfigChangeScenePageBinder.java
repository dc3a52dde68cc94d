/*
 * Backs the batch device configuration page, answering its calls with data from the device, group
 * and task-bundle tables and from the live task map held by BatchConfigTaskService. Bundle and
 * task listings merge stored rows with in-memory progress, so running work shows its current
 * percentage while finished or unknown work falls back to what is stored. Output folders
 * (commands, logs, configs) and zip exports are opened at once when they already hold files;
 * otherwise a build task runs under a progress dialog and opens the result from its completion
 * callback. The remaining methods open child dialogs, each with its own binder built from the
 * bundle, task or device selection passed in.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.PathUtil;
import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.DeviceGroupDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.enums.DeviceSnmpStatus;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskBundleDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskInfoDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigTaskBundleDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigTaskInfoDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskBundle;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskInfo;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleState;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.misc.TaskBundle;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigTaskService;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.DeviceConnectTestService;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigAllFileZipBuildTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigCmdTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigCommandBuildTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigLogBuildTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigTextBuildTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own beyond the injected DAOs and services; the only shared
 * resource it writes directly is the table-column JSON file, which its two synchronized methods
 * guard on this instance.
 */
@Creatable
public class BatchConfigChangeScenePageBinder extends DefaultCefWindowBinder<CefDialog> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigChangeScenePageBinder.class);

    private static final String MSG_CREATED_LOG_FAIL = BatchConfigNLSMessage.batch_config_log_file_creation_failed;

    private static final String FILE_NOT_FOUND= BatchConfigNLSMessage.batch_config_file_not_found;


    @Inject
    private DeviceDao deviceDao;

    @Inject
    private DeviceGroupDao deviceGroupDao;

    @Inject
    private BatchConfigTaskBundleDao batchConfigTaskBundleDao;

    @Inject
    private BatchConfigTaskInfoDao batchConfigTaskInfoDao;

    @Inject
    private DeviceConnectTestService deviceConnectTestService;

    @Inject
    private BatchConfigTaskService batchConfigTaskService;

    @Inject
    protected StatisticsService statisticsService;

    /**
     * Returns the current user's devices that use SSH or Telnet and are not flagged deleted,
     * copied into DTOs and completed with display text and group names.
     */
    @CefMethod
    public List<DeviceDTO> listDevices() {
        List<Device> devices = deviceDao.createLambdaQuery()
                .andEq(Device::getUserId, UserUtils.getUserId())
                .andIn(Device::getProtocol, Arrays.asList("ssh", "telnet"))
                .andEq(Device::getIsDeleted, 0)
                .select();

        List<DeviceDTO> list = BeanUtil.copyToList(devices, DeviceDTO.class);
        // Collects only non-blank group ids, so devices without a group add nothing to the group
        // lookup.
        List<String> groupIds = devices.stream()
                .map(Device::getGroupId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        Map<String, String> groupMap;
        // Skips the group query when no device has a group and uses an empty map instead, so the
        // IN clause never receives an empty list.
        if (!groupIds.isEmpty()) {
            groupMap = deviceGroupDao.createLambdaQuery()
                    .andIn(DeviceGroup::getId, groupIds)
                    .select(DeviceGroup::getId, DeviceGroup::getName)
                    .stream()
                    .collect(Collectors.toMap(BaseEntity::getId, DeviceGroup::getName));
        } else {
            groupMap = Collections.emptyMap();
        }

        // Fills the display fields on each DTO: a missing type shows the UNKNOWN state text and a
        // missing SNMP status becomes UNKNOWN.
        list.forEach(deviceDTO -> {
            if (null != deviceDTO.getType()) {
                deviceDTO.setTypeText(deviceDTO.getType().getText());
            } else {
                deviceDTO.setTypeText(DeviceState.UNKNOWN.getText());
            }

            if (deviceDTO.getSnmpStatus() == null) {
                deviceDTO.setSnmpStatus(DeviceSnmpStatus.UNKNOWN);
            }

            String groupName = groupMap.get(deviceDTO.getGroupId());
            // A group id with no matching group row leaves whatever group name was copied from the
            // entity.
            if (groupName != null) {
                deviceDTO.setGroupName(groupName);
            }
        });
        return list;
    }

    /**
     * Returns the saved column layout as raw JSON, or an empty string when nothing has been saved
     * yet; synchronized together with saveTableColumns so a read never overlaps a write from this
     * binder.
     */
    @CefMethod
    public synchronized String getTableColumns() {
        Path path = Paths.get(BatchConfigConstants.getBatchConfigDir(), "table-column.json");
        if (!Files.exists(path)) {
            return "";
        }
        return FileUtil.readString(path.toFile(), StandardCharsets.UTF_8);
    }

    /**
     * Overwrites the whole column layout file with the given JSON; the content is not checked
     * here.
     */
    @CefMethod
    public synchronized void saveTableColumns(String json) {
        Path path = Paths.get(BatchConfigConstants.getBatchConfigDir(), "table-column.json");
        FileUtil.writeString(json, path.toFile(), StandardCharsets.UTF_8);
    }

    /**
     * Lists the current user's non-deleted bundles. Progress comes from the live TaskBundle when
     * the service still tracks the id; otherwise it is 100 for COMPLETED and 0 for every other
     * state.
     */
    @CefMethod
    public List<BatchConfigTaskBundleDto> listTaskBundles() {
        List<BatchConfigTaskBundleDto> list = batchConfigTaskBundleDao.createLambdaQuery()
                .andEq(BatchConfigTaskBundle::getCreatedBy, UserUtils.getUserId())
                .andEq(BatchConfigTaskBundle::getDeleted, false)
                .desc(BatchConfigTaskBundle::getCreatedTime)
                .select(BatchConfigTaskBundleDto.class);

        Map<String, TaskBundle> bundleMap = batchConfigTaskService.getTaskBundleMap();

        for (BatchConfigTaskBundleDto bundleDto : list) {
            String id = bundleDto.getId();
            TaskBundle taskBundle = bundleMap.get(id);
            if (taskBundle != null) {
                // A bundle still in the service map always takes its live progress, even when the
                // stored state says otherwise.
                bundleDto.setProcess(taskBundle.getProgress());
            } else {
                bundleDto.setProcess(bundleDto.getState() == TaskBundleState.COMPLETED ? 100 : 0);
            }
        }

        // Bundles with a null creation time count as from 1900-01-01 (the deprecated constructor adds
        // 1900 to the year) and sort to the end of their group.
        Date date = new Date(0, 0, 1);
        // Re-sorts the query result so TIMING bundles come first and each group runs newest first.
        // Example: A TIMING at 10:00, B RUNNING at 12:00, C TIMING at 11:00 ends as C, A, B.
        list.sort((a, b) -> {
            Date aDate = ObjectUtil.defaultIfNull(a.getCreatedTime(), date);
            Date bDate = ObjectUtil.defaultIfNull(b.getCreatedTime(), date);


            if (a.getState() == TaskBundleState.TIMING) {
                if (b.getState() == TaskBundleState.TIMING) {
                    return bDate.compareTo(aDate);
                } else {
                    return -1;
                }
            } else {
                if (b.getState() == TaskBundleState.TIMING) {
                    return 1;
                } else {
                    return bDate.compareTo(aDate);
                }
            }

        });
        return list;
    }

    /**
     * Cancels any running work for the bundle before soft-deleting its row, then tries to remove
     * its workspace folder.
     */
    @CefMethod
    public void deleteTaskBundle(String id) {
        batchConfigTaskService.cancelTaskBundle(id);
        // Soft delete only: the row stays with deleted set to 1, which listTaskBundles filters
        // out.
        batchConfigTaskBundleDao.getSQLManager().executeUpdate("UPDATE batch_config_task_bundle set deleted = 1 where id = #id#",
                Collections.singletonMap("id", id));

        //删除
        try {
            // Failure to remove the folder is only logged, so the bundle still counts as deleted
            // while files may remain on disk.
            PathUtil.del(Paths.get("workspace", UserUtils.getUserId(), "device-config", id));
        } catch (Exception e) {
            LOGGER.error("deleteTaskBundle", e);
        }
    }

    @CefMethod
    public void cancelTaskBundle(String id) {
        batchConfigTaskService.cancelTaskBundle(id);
    }

    /**
     * Returns the bundle's stored task rows as DTOs; progress is replaced with the live value only
     * for a task the service still holds in the ACTIVE state, otherwise the stored progress is
     * kept.
     */
    @CefMethod
    public List<BatchConfigTaskInfoDto> listTaskInfos(String bundleId) {
        List<BatchConfigTaskInfo> infos = batchConfigTaskInfoDao.listByBundleId(bundleId);

        return infos.stream().map(it -> {
            BatchConfigTaskInfoDto dto = new BatchConfigTaskInfoDto();
            BeanUtil.copyProperties(it, dto);
            BatchConfigCmdTask task = batchConfigTaskService.getTask(it.getId());
            if (task != null && task.getState() == BaseTask.State.ACTIVE) {
                dto.setProgress(task.getProgress());
            }
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * Opens the bundle's commands folder directly if it already holds at least one file; otherwise
     * builds the command files first and opens the folder when the build task finishes.
     */
    @CefMethod
    public void openCommandDir(String bundleId) {
        File workspace = new File(BatchConfigConstants.getBatchConfigDir(), bundleId);

        File configDir = new File(workspace, "commands");
        if (configDir.exists()) {
            File[] files = configDir.listFiles();
            if (files != null && files.length > 0) {
                RuntimeUtils.openDir(configDir);
                return;
            }
        }

        try {
            // The callback runs on task completion, so the folder is opened only after generation
            // and not when this method returns.
            BatchConfigCommandBuildTask logBuildTask = new BatchConfigCommandBuildTask(bundleId, t -> {
                RuntimeUtils.openDir(configDir);
            });

            CefProgressDialog<Void> dialog = CefProgressDialog.of(getCurrentWindow(), true, BatchConfigNLSMessage.batch_config_log_generation, logBuildTask);
            // Closing the progress dialog cancels a build that is still running.
            dialog.addWindowCloseEventHandler(event -> {
                if (logBuildTask.isRunning()) {
                    logBuildTask.cancel();
                }
            });
            dialog.open(3000, null);
        } catch (Exception e) {
            // Any failure while setting up or opening the dialog becomes a BusinessException with
            // the generation-failed message; the original exception is not attached.
            throw new BusinessException(BatchConfigNLSMessage.batch_config_config_file_generation_failed);
        }
    }


    /**
     * Same flow as openCommandDir, but for the logs folder and with BatchConfigLogBuildTask as the
     * generator.
     */
    @CefMethod
    public void openLogDir(String bundleId) {
        File workspace = new File(BatchConfigConstants.getBatchConfigDir(), bundleId);

        File logDir = new File(workspace, "logs");
        if (logDir.exists()) {
            File[] files = logDir.listFiles();
            if (files != null && files.length > 0) {
                RuntimeUtils.openDir(logDir);
                return;
            }
        }

        try {
            BatchConfigLogBuildTask logBuildTask = new BatchConfigLogBuildTask(bundleId, t -> {
                RuntimeUtils.openDir(logDir);
            });

            CefProgressDialog<Void> dialog = CefProgressDialog.of(getCurrentWindow(), true, BatchConfigNLSMessage.batch_config_log_generation, logBuildTask);
            dialog.addWindowCloseEventHandler(event -> {
                if (logBuildTask.isRunning()) {
                    logBuildTask.cancel();
                }
            });
            dialog.open(3000, null);
        } catch (Exception e) {
            throw new BusinessException(MSG_CREATED_LOG_FAIL);
        }
    }

    /**
     * Treats the configs folder as ready only when both its new and old subfolders exist and each
     * holds at least one file; if either one is missing or empty, both are regenerated by
     * BatchConfigTextBuildTask.
     */
    @CefMethod
    public void openConfigDir(String bundleId) {
        File workspace = new File(BatchConfigConstants.getBatchConfigDir(), bundleId);

        File logDir = new File(workspace, "configs");
        if (logDir.exists()) {
            File newDir = new File(logDir, "new");
            File oldDir = new File(logDir, "old");
            if (newDir.exists() && oldDir.exists()) {
                File[] newFiles = newDir.listFiles();
                File[] oldFiles = oldDir.listFiles();
                if (newFiles != null && newFiles.length > 0 && oldFiles != null && oldFiles.length > 0) {
                    RuntimeUtils.openDir(logDir);
                    return;
                }
            }
        }

        try {
            BatchConfigTextBuildTask logBuildTask = new BatchConfigTextBuildTask(bundleId, t -> {
                RuntimeUtils.openDir(logDir);
            });

            CefProgressDialog<Void> dialog = CefProgressDialog.of(getCurrentWindow(), true, BatchConfigNLSMessage.batch_config_log_generation, logBuildTask);
            dialog.addWindowCloseEventHandler(event -> {
                if (logBuildTask.isRunning()) {
                    logBuildTask.cancel();
                }
            });
            dialog.open(3000, null);
        } catch (Exception e) {
            throw new BusinessException(MSG_CREATED_LOG_FAIL);
        }
    }

    /**
     * Asks the user for a zip target whose suggested name ends in a yyyyMMdd-HHmmss timestamp,
     * then builds one archive from all the given bundles under a progress dialog.
     */
    @CefMethod
    public void exportToZip(List<String> bundleIds) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.zip"}, BatchConfigNLSMessage.batch_config_archive);
        File file = FileDialogUtils.openSaveDialog(BatchConfigNLSMessage.batch_config_device_batch_configuration_line + dateFormat.format(new Date()) + ".zip",
                BatchConfigNLSMessage.batch_config_save_as, typeMap, getCurrentWindow());
        // A null file means the save dialog was cancelled, so nothing is built.
        if (file == null) {
            return;
        }

        try {
            BatchConfigAllFileZipBuildTask logBuildTask = new BatchConfigAllFileZipBuildTask(file, bundleIds, t -> {
                // After the archive is written, the containing folder opens with the new file
                // selected.
                RuntimeUtils.openDirAndSelect(file);
            });

            CefProgressDialog<Void> dialog = CefProgressDialog.of(getCurrentWindow(), true, BatchConfigNLSMessage.batch_config_log_generation, logBuildTask);
            dialog.addWindowCloseEventHandler(event -> {
                if (logBuildTask.isRunning()) {
                    logBuildTask.cancel();
                }
            });
            dialog.open(3000, null);
        } catch (Exception e) {
            throw new BusinessException(MSG_CREATED_LOG_FAIL);
        }
    }


    /**
     * Passes the device-id check to the task service, which keeps track of running tasks.
     */
    @CefMethod
    public boolean isDeviceOnTask(List<String> ids) {
        return batchConfigTaskService.isDeviceOnTask(ids);
    }

    @CefMethod
    public boolean hasRunningTask() {
        return batchConfigTaskService.hasRunningTask();
    }

    @CefMethod
    public boolean tooManyTask() {
        return batchConfigTaskService.tooManyTask();
    }

    /**
     * Starts a connection test for the given devices; the browser id of the calling page is passed
     * on with the ids.
     */
    @CefMethod
    public void connectionTest(@CefParam.BrowserId long browserId, @CefParam.Body List<String> ids) {
        deviceConnectTestService.batchConnectionTest(browserId, ids);
    }

    /**
     * Cancels the batch connection test started by connectionTest.
     */
    @CefMethod
    public void cancelConnectionTest() {
        deviceConnectTestService.cancelBatchConnectionTest();
    }

    /**
     * Opens a live view of one running task, which needs the task to be held by the service and to
     * already have a ScreenSimulate.
     */
    @CefMethod
    public void openCollectingDialog(String taskId) {
        BatchConfigCmdTask task = batchConfigTaskService.getTask(taskId);
        if (task == null) {
            throw new BusinessException(BatchConfigNLSMessage.batch_config_task_not_found);
        }

        ScreenSimulate screenSimulate = task.getScreenSimulate();
        // A missing ScreenSimulate is reported with the logging-in message, meaning the session is
        // not usable yet rather than absent.
        if (screenSimulate == null) {
            throw new BusinessException(BatchConfigNLSMessage.batch_config_logging_in);
        }


        // Assumes the task was created with a BatchConfigTaskInfoDto as its info; any other type
        // fails this cast.
        BatchConfigTaskInfoDto info = (BatchConfigTaskInfoDto) task.getInfo();
        CefDialogUtils.openDialog(
                getCurrentWindow(),
                false,
                Rect.of(1080, 640),
                String.format(BatchConfigNLSMessage.batch_config_device_info_format, info.getDeviceName(), info.getDeviceIp(), info.getDeviceModel()),
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.batch_config/web/batch-config/views/changing/collecting-dialog.vue",
                new BatchConfigCollectingPageBinder(task),
                CefDialogUtils.PARAM_DEF_WIN_BTN
        );
    }

    /**
     * Opens the command preview for one task of a bundle; the task index is handed over as a
     * string and resolved by BatchConfigTaskCommandPageBinder.
     */
    @CefMethod
    public void openSingleCommandDialog(@CefParam("bundleId") String bundleId,
                                        @CefParam("taskIndex") String taskIndex) {
        CefDialogUtils.openDialog(
                getCurrentWindow(),
                false,
                Rect.of(720, 540),
                BatchConfigNLSMessage.batch_config_command_preview,
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.batch_config/web/batch-config/views/changing/command-preview.vue",
                new BatchConfigTaskCommandPageBinder(bundleId, taskIndex),
                CefDialogUtils.PARAM_DEF_WIN_BTN
        );
    }

    /**
     * Opens the collected output of one task in the desktop's default application, choosing the
     * timestamped or plain file by the bundle's setting.
     */
    @CefMethod
    public void openSingleLogFile(@CefParam("bundleId") String bundleId,
                                  @CefParam("taskIndex") String taskIndex) {
        BatchConfigTaskBundle taskBundle = batchConfigTaskBundleDao.getById(bundleId);
        if(taskBundle == null){
            throw new BusinessException(FILE_NOT_FOUND);
        }

        // A null enableTimestamp counts as false. Example: bundle "b1", index "3", timestamps on
        // gives <batch dir>/b1/tasks/3/collect-timestamp.txt.
        boolean enableTimestamp = Boolean.TRUE.equals(taskBundle.getEnableTimestamp());
        Path file = Paths.get(BatchConfigConstants.getBatchConfigDir(),
                bundleId,
                "tasks",
                taskIndex,
                enableTimestamp ? "collect-timestamp.txt" : "collect.txt"
        );

        if (!Files.exists(file)) {
            throw new BusinessException(FILE_NOT_FOUND);
        }

        // Logs the cause of an open failure and rethrows the same exception, so the page still
        // receives the error.
        try {
            DesktopUtils.open(file.toFile().getAbsoluteFile());
        } catch (BusinessException e) {
            LOGGER.error("openSingleLogFile", e.getCause());
            throw e;
        }
    }

    /**
     * Uses BatchConfigDiffPageBinder's path rule, so this page and the diff page resolve config
     * files the same way.
     */
    private Path getSingleConfigFile(String bundleId,
                                     String taskIndex,
                                     String type) {
        return BatchConfigDiffPageBinder.getConfigFile(bundleId, taskIndex, type);
    }

    /**
     * Opens the config file of the given type for one task in the desktop's default application;
     * the path comes from getSingleConfigFile.
     */
    @CefMethod
    public void openSingleConfigFile(@CefParam("bundleId") String bundleId,
                                     @CefParam("taskIndex") String taskIndex,
                                     @CefParam("type") String type) {
        Path file = getSingleConfigFile(bundleId, taskIndex, type);
        try {
            DesktopUtils.open(file.toFile().getAbsoluteFile());
        } catch (BusinessException e) {
            LOGGER.error("openSingleLogFile", e.getCause());
            throw e;
        }
    }


    /**
     * Opens the comparison view only when both the before and after collect results exist for the
     * task.
     */
    @CefMethod
    public void openSingleConfigDiffDialog(@CefParam("bundleId") String bundleId,
                                           @CefParam("taskIndex") String taskIndex) {
        try {
            Path prev = Paths.get(BatchConfigConstants.getBatchConfigDir(),
                    bundleId,
                    "tasks",
                    taskIndex,
                    "collect-result-prev.txt");

            Path next = Paths.get(BatchConfigConstants.getBatchConfigDir(),
                    bundleId,
                    "tasks",
                    taskIndex,
                    "collect-result-next.txt");

            // This not-found exception is caught by the handler below, so callers receive the
            // open-failed message with it attached as the cause.
            if (!Files.exists(prev) || !Files.exists(next)) {
                throw new BusinessException(FILE_NOT_FOUND);
            }

            CefDialogUtils.openIframe(getCurrentWindow(),
                    false,
                    Rect.of(800, 600),
                    BatchConfigNLSMessage.batch_config_view_config_comparison,
                    "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/batch-config/compareTool/index.html",
                    new BatchConfigDiffPageBinder(bundleId, taskIndex),
                    CefDialogUtils.PARAM_DEF_WIN_BTN,
                    true
            );
        } catch (Exception e) {
            throw new BusinessException(BatchConfigNLSMessage.batch_config_open_log_file_failed, e);
        }
    }

    /**
     * Opens the command-based batch configuration dialog with a fresh binder per call, preset with
     * the chosen customer, group and devices.
     */
    @CefMethod
    public void openBatchConfigDialog(@CefParam("customerId") String customerId,
                                      @CefParam("customerName") String customerName,
                                      @CefParam("groupId") String groupId,
                                      @CefParam("groupName") String groupName,
                                      @CefParam("deviceIds") List<String> deviceIds) {
        // The new binder is passed through DIUtils.inject and the returned instance is the one
        // that gets configured and opened.
        BatchConfigPageBinder binder = DIUtils.inject(new BatchConfigPageBinder());
        binder.setParentWindow(getCurrentWindow());
        binder.setCustomerId(customerId);
        binder.setCustomerName(customerName);
        binder.setGroupId(groupId);
        binder.setGroupName(groupName);
        binder.setDeviceIds(deviceIds);
        CefDialogUtils.openDialog(getCurrentWindow(),
                true,
                Rect.of(1280, 720),
                BatchConfigNLSMessage.batch_config_device_batch_configuration,
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.batch_config/web/batch-config/views/changing/batch-cmd-config.vue",
                binder,
                CefDialogUtils.PARAM_DEF_WIN_BTN);

    }


    /**
     * Opens the file-based batch configuration dialog; only the device ids and the parent window
     * are set on its binder.
     */
    @CefMethod
    public void openBatchFileConfigDialog(@CefParam("customerId") String customerId,
                                          @CefParam("customerName") String customerName,
                                          @CefParam("groupId") String groupId,
                                          @CefParam("groupName") String groupName,
                                          @CefParam("deviceIds") List<String> deviceIds) {
        BatchConfigFilePageBinder binder = DIUtils.inject(new BatchConfigFilePageBinder());
        binder.setDeviceIds(deviceIds);
        //开启弹窗时保存父窗口句柄
        binder.setParentWindow(getCurrentWindow());
        CefDialogUtils.openDialog(getCurrentWindow(),
                true,
                Rect.of(1280, 720),
                BatchConfigNLSMessage.batch_config_device_batch_configuration,
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.batch_config/web/batch-config/views/changing/batch-file-config.vue",
                binder,
                CefDialogUtils.PARAM_DEF_WIN_BTN);
    }

}
