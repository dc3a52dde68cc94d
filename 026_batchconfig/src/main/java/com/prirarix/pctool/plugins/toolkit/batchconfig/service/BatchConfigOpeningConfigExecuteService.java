/*
 * Runs one config file of a batch opening task against a device over a serial connection, then
 * records the outcome. configExec builds a BatchConfigOpeningCmdTask from the task settings and
 * the chosen config file, stores it in the shared task field, and runs doLogCollect in the calling
 * thread. handleEndLogCollect then renames or deletes the run's workspace folder, writes the file
 * row's state, and updates the task's progress and device count. The task field is read by
 * fetchCollectingText and cleared by taskClosure in a finally block. Every event and alert except
 * refreshTaskList goes to currentWindow, which is set through setCurrentWindow.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;

import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.exception.RiipSendException;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigOpeningConfigFileDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigOpeningTaskDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningConfigFileDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningTaskDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigTaskInfoDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningConfigFile;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleState;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.misc.TaskBundle;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigOpeningCmdTask;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置执行服务
 *
 * @see BatchConfigOpeningTaskDao
 * @see BatchConfigOpeningConfigFileDao
 */
@Singleton
@Creatable
public class BatchConfigOpeningConfigExecuteService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigOpeningConfigExecuteService.class);
    /**
     * 当前窗口
     */
    private CefWindow currentWindow;
    /**
     * 任务状态集合
     */
    private static final Set<BaseTask.State> TASK_STATES = new HashSet<>();
    /** 任务执行状态 */
    static {
        // These are the states that count as finished. handleEndLogCollect writes an outcome to
        // the config file row only when the task ends in one of them; any other state leaves the
        // row as it was.
        TASK_STATES.add(BaseTask.State.ABORTED);
        TASK_STATES.add(BaseTask.State.CANCELED);
        TASK_STATES.add(BaseTask.State.COLLECT_COMPLETED);
    }
    /** 批量导入任务dao */
    @Inject
    private BatchConfigOpeningTaskDao taskDao;
    /** 任务包dao */
    @Inject
    private BatchConfigOpeningConfigFileDao configFileDao;
    /** 站点开通统计服务 */
    @Inject
    private BatchConfigTaskStatService statService;
    /** 日志采集任务 */
    private BatchConfigOpeningCmdTask task;

    /**
     * 获取正在采集的命令回显
     *
     * @return 命令回显
     * @see ScreenSimulate
     */
    public String fetchCollectingText() {
        // Gives the caller one of three marker strings instead of null: NOT_ACTIVE when no task is
        // running, NOT_COLLECTING once collection is complete, and NOT_TEXT before a screen
        // exists. The simulated screen text is returned only while the task is ACTIVE and still
        // collecting.
        if (task != null && task.getState() == BaseTask.State.ACTIVE) {
            if (task.isCollectCompleted()) {
                return "NOT_COLLECTING";
            }
            final ScreenSimulate screenSimulate = task.getScreenSimulate();
            if (screenSimulate == null) {
                return "NOT_TEXT";
            }
            return screenSimulate.toString();
        } else {
            return "NOT_ACTIVE";
        }
    }

    /**
     * 根据id查询配置文件
     *
     * @param taskId 任务Id
     * @return 配置文件信息dto
     * @see com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningConfigFileDto
     */
    public List<BatchConfigOpeningConfigFileDto> listConfigFileInfoByTaskId(String taskId, Boolean desc) {
        // Only non-deleted files of the task are listed. When desc is TRUE they are ordered by
        // most recent update; when it is false or null they are ordered by ascending index, which
        // is the 1-based creation order.
        final LambdaQuery<BatchConfigOpeningConfigFile> lambdaQuery = configFileDao.createLambdaQuery()
                .andEq(BatchConfigOpeningConfigFile::getTaskId, taskId)
                .andEq(BatchConfigOpeningConfigFile::getIsDelete, false);
        if (Boolean.TRUE.equals(desc)) {
            lambdaQuery.desc(BatchConfigOpeningConfigFile::getUpdateTime);
        } else {
            lambdaQuery.asc(BatchConfigOpeningConfigFile::getIndex);
        }
        return lambdaQuery.select(BatchConfigOpeningConfigFileDto.class);
    }

    /**
     * 根据id查询任务信息
     *
     * @param taskId 任务Id
     * @return 导入任务信息dto
     * @see BatchConfigOpeningTaskDto
     */
    public BatchConfigOpeningTaskDto getTaskInfoByTaskId(String taskId) {
        // The entity's fields are copied by matching property name into a new DTO, so callers get
        // the DTO type rather than the entity.
        final BatchConfigOpeningTask taskBundle = taskDao.createLambdaQuery()
                .andEq(BatchConfigOpeningTask::getId, taskId)
                .andEq(BatchConfigOpeningTask::getIsDelete, false)
                .singleSimple();
        BatchConfigOpeningTaskDto taskDto = new BatchConfigOpeningTaskDto();
        BeanUtil.copyProperties(taskBundle, taskDto);
        return taskDto;
    }

    /**
     * 构建串口设备地址
     *
     * @param taskDto 批量导入任务dto
     * @return 串口设备地址
     */
    public URI buildSerialDeviceUri(BatchConfigOpeningTaskDto taskDto) throws URISyntaxException {
        // The Device exists only to produce a login URI. The IP is fixed to loopback and the
        // protocol to serial, while the COM port, baud rate and credentials come from the task.
        Device device = new Device();
        device.setComPort(taskDto.getComPort());
        device.setBaudRate(taskDto.getBaudRate());
        device.setUsername(taskDto.getUsername());
        device.setPassword(taskDto.getPassword());
        device.setSuperUsername(taskDto.getSuperUsername());
        device.setSuperPassword(taskDto.getSuperPassword());
        device.setIp("127.0.0.1");
        device.setProtocol("serial");
        device.setPort(BatchConfigConstants.SERIAL_PORT);
        device.setEnableMode("enable");
        // If the built string is not a valid URI, URISyntaxException is thrown; configExec catches
        // it separately and reports an address-building failure.
        return new URI(DeviceLoginService.buildUriAuto(device));
    }

    /**
     * 配置命令执行
     *
     * @param taskDto 批量导入任务dto
     * @see BatchConfigOpeningTaskDto
     * @see BatchConfigOpeningConfigFileDto
     */
    public void configExec(BatchConfigOpeningTaskDto taskDto, String configFileId, CefWindow parentWindow) {
        try {
            final Date now = new Date();
            // This TaskBundle lives only in memory, marked EXECUTING from now; it is not written
            // to the database here.
            final TaskBundle taskBundle = new TaskBundle();
            taskBundle.setId(taskDto.getId());
            taskBundle.setName(taskDto.getTaskName());
            taskBundle.setBeginTime(now);
            taskBundle.setState(TaskBundleState.EXECUTING);

            final BatchConfigTaskInfoDto taskInfoDto = new BatchConfigTaskInfoDto();
            taskInfoDto.setTaskBundle(taskBundle);

            taskInfoDto.setId(taskDto.getId());
            // The service passes itself in, which gives the command task access to this service's
            // public methods. The command interval is stored in seconds and converted to
            // milliseconds, so an interval of 2 becomes 2000.
            final BatchConfigOpeningCmdTask cmdTask = new BatchConfigOpeningCmdTask(taskInfoDto, buildSerialDeviceUri(taskDto), this, taskDto);
            cmdTask.setAutoWrite(taskDto.getEnableAutoSave());
            cmdTask.setIntervalMills(taskDto.getCommandExecuteInterval() * 1000L);
            // 配置文件
            cmdTask.setConfigFileInfoDto(configFileDao.getConfigFileDtoById(configFileId));
            // 批量站点临时目录
            final String configFileTempId = IdUtil.getSnowflakeNextIdStr();
            // The per-run folder is <batch dir>/<taskId>/tasks/<fresh snowflake id>, so repeated
            // runs of the same task get separate folders. handleEndLogCollect later renames the
            // folder to the file's index; for index 3 it becomes .../tasks/3.
            final Path workspace = Paths.get(BatchConfigConstants.getBatchConfigDir(), taskDto.getId());
            final File taskFolder = Paths.get(workspace.toString(), "tasks", configFileTempId).toFile();
            cmdTask.setWorkspace(taskFolder);

            cmdTask.setCefWindow(currentWindow);

            // The task is published before activeTimer is switched on, so fetchCollectingText can
            // see it while collection runs.
            task = cmdTask;
            JfxCefUtils.dispatchEvent(currentWindow, new CustomEvent().setModule("batch-config-opening").setEvent("activeTimer").setDetail(Boolean.TRUE));
            // doLogCollect blocks this thread. handleEndLogCollect runs only after it returns
            // normally; if it throws, the generic catch reports the failure and no outcome is
            // recorded.
            cmdTask.doLogCollect();
            // 日志采集完成之后的操作
            handleEndLogCollect();
            // Unlike the other events, the task list refresh goes to the parent window.
            JfxCefUtils.dispatchEvent(parentWindow, new CustomEvent().setModule("batch-config-opening").setEvent("refreshTaskList").setDetail(""));
        } catch (URISyntaxException uriSyntaxException) {
            // This catch must come before the generic Exception catch, because URISyntaxException
            // is a subclass and would otherwise be unreachable.
            LOGGER.error(BatchConfigNLSMessage.batch_config_build_serial_port_address_failed_colon, uriSyntaxException);
            refreshProgressState(BatchConfigNLSMessage.batch_config_build_serial_port_address_failed);
            CefDialogUtils.showInnerAlert(currentWindow, BatchConfigNLSMessage.batch_config_prompt,
                    BatchConfigNLSMessage.batch_config_build_serial_port_address_failed, "error");
        } catch (Exception e) {
            LOGGER.error(BatchConfigNLSMessage.batch_config_task_execution_failed_colon, e);
            refreshProgressState(BatchConfigNLSMessage.batch_config_task_execution_failed);
            CefDialogUtils.showInnerAlert(currentWindow, BatchConfigNLSMessage.batch_config_prompt,
                    BatchConfigNLSMessage.batch_config_task_execution_failed, "error");
        } finally {
            // On every path this stops the timer and clears task, so fetchCollectingText reports
            // NOT_ACTIVE afterwards.
            taskClosure();
        }
    }

    /** 处理日志采集完成之后的工作 */
    private void handleEndLogCollect() {
        // This depends on configExec having set task just before; it reads everything from that
        // shared field.
        final BatchConfigOpeningConfigFileDto configFileInfoDto = task.getConfigFileInfoDto();
        // 修改文件夹名称
        File taskFolder = task.getWorkspace();
        String configFileInfoId = "";
        if (Objects.nonNull(configFileInfoDto)) {
            configFileInfoId = configFileInfoDto.getId();
            // A folder already named after the index, left by an earlier run of the same file, is
            // deleted first so the rename can take that name. As a result, only the latest run's
            // output is kept under the index.
            final File file = new File(taskFolder.getParentFile(), configFileInfoDto.getIndex().toString());
            if (FileUtil.exist(file)) {
                FileUtils.deleteQuietly(file);
            }
            FileUtil.rename(taskFolder, configFileInfoDto.getIndex().toString(), true);
        } else {
            // Without a config file there is no index to rename to, so the temporary folder is
            // discarded.
            FileUtils.deleteQuietly(taskFolder);
        }
        final BaseTask.State state = task.getState();
        if (TASK_STATES.contains(state)) {
            if (state == BaseTask.State.COLLECT_COMPLETED) {
                // 更改执行状态
                updateConfigFileInfo(configFileInfoDto, task.getDeviceInfo(),
                        TaskBundleState.COMPLETED, "", Boolean.TRUE);
            } else {
                // ABORTED or CANCELED with an exception is recorded as a failure. A login
                // exception is replaced by a fixed connection-check message, a send exception gets
                // a connection-failure prefix, and any other exception keeps its raw message.
                final Exception exception = task.getException();
                if (Objects.nonNull(exception)) {
                    String message = exception.getMessage();
                    if (exception instanceof RiipLoginException) {
                        message = BatchConfigNLSMessage.batch_config_device_connection_failed_check;
                    } else if (exception instanceof RiipSendException) {
                        message = BatchConfigNLSMessage.batch_config_device_connection_failed + message;
                    }
                    CefDialogUtils.showInnerAlert(currentWindow, BatchConfigNLSMessage.batch_config_prompt, message, "error");
                    // The failed row is marked as executed, so hasExecuted will not treat it as
                    // blocking, because it also requires COMPLETED.
                    updateConfigFileInfo(configFileInfoDto, task.getDeviceInfo(),
                            TaskBundleState.FAILED, message, Boolean.TRUE);
                    refreshProgressState(message);
                    // 删除临时工作目录下文件
                    FileUtils.deleteQuietly(taskFolder);
                } else {
                    // With no exception, the run is recorded as a cancel. Only the state and an
                    // empty reason are written by id, and isExecuted is left unchanged; if the id
                    // is blank (no config file), nothing is written.
                    updateConfigFileStateAndExceptionMsg(configFileInfoId, TaskBundleState.CANCEL, "");
                }
            }
        }
        // 更新任务状态
        boolean allExecuted = configFileDao.allExecuted(task.getId());
        // When every file of the task has been executed, the task becomes COMPLETED and a stats
        // upload is scheduled 3 seconds later. Otherwise the task stays EXECUTING with its device
        // count refreshed.
        if (allExecuted) {
            // 已经全部执行完成
            updateTaskStateAndDeviceCount(TaskBundleState.COMPLETED);
            ThreadUtils.runLater(statService::uploadTaskStats, 3, TimeUnit.SECONDS);
        } else {
            // 更新执行数量
            updateTaskStateAndDeviceCount(TaskBundleState.EXECUTING);
        }
        // 记录统计数据
        statService.insertByOpeningTask(configFileDao.getById(configFileInfoId), task.getTaskDto().getTaskName());
    }

    /** 更新批量导入任务的执行状态 */
    private void updateTaskStateAndDeviceCount(TaskBundleState state) {
        // The device count is recounted from the database on each call and narrowed to int;
        // progress stores the state's display text.
        final long deviceCount = configFileDao.getDeviceCount(task.getId());
        final BatchConfigOpeningTask openingTask = new BatchConfigOpeningTask();
        openingTask.setId(task.getId());
        openingTask.setProgress(state.getText());
        openingTask.setDeviceCount((int) deviceCount);
        taskDao.updateTaskStateAndDeviceCount(openingTask);
    }

    /**
     * 更新设备信息
     *
     * @return 错误信息，成功时为空字符串
     */
    public String updateDeviceInfo(BatchConfigOpeningTaskDto taskDto) {
        try {
            // Only the connection and credential fields are set on the entity. updateSelective
            // writes just those non-null fields to the row with this id and leaves the others as
            // they were.
            final BatchConfigOpeningTask taskBundle = new BatchConfigOpeningTask();
            taskBundle.setComPort(taskDto.getComPort());
            taskBundle.setBaudRate(taskDto.getBaudRate());
            taskBundle.setUsername(taskDto.getUsername());
            taskBundle.setPassword(taskDto.getPassword());
            taskBundle.setSuperUsername(taskDto.getSuperUsername());
            taskBundle.setSuperPassword(taskDto.getSuperPassword());
            taskBundle.setDefaultPassword(taskDto.getDefaultPassword());
            taskDao.createLambdaQuery()
                    .andEq(BatchConfigOpeningTask::getId, taskDto.getId())
                    .updateSelective(taskBundle);
            // An empty string means success; on failure the localized message is returned, so
            // callers test for emptiness.
            return "";
        } catch (Exception e) {
            LOGGER.error(BatchConfigNLSMessage.batch_config_device_info_update_failed_colon, e);
            return BatchConfigNLSMessage.batch_config_device_info_update_failed;
        }
    }

    /**
     * 更新配置文件表的状态
     *
     * @param configFileInfoDto 配置文件信息
     * @param deviceInfo 设备信息
     * @param state 任务状态
     * @param exceptionMessage 异常信息
     */
    public void updateConfigFileInfo(BatchConfigOpeningConfigFileDto configFileInfoDto, DeviceInfo deviceInfo,
                                      TaskBundleState state, String exceptionMessage, Boolean isExecuted) {
        // The DTO is copied into a new entity, and the device fields are overwritten only when
        // deviceInfo is present. updateById then writes the whole row, unlike updateSelectiveById
        // below, which touches only the fields that were set.
        final BatchConfigOpeningConfigFile configFileInfo = new BatchConfigOpeningConfigFile();
        BeanUtil.copyProperties(configFileInfoDto, configFileInfo);
        if (Objects.nonNull(deviceInfo)) {
            configFileInfo.setDeviceModel(deviceInfo.getModel());
            configFileInfo.setDeviceName(deviceInfo.getName());
            configFileInfo.setDeviceIp(deviceInfo.getIp());
            configFileInfo.setDeviceSerialNumber(deviceInfo.getSerialNumber());
        }
        configFileInfo.setExceptionReason(exceptionMessage);
        configFileInfo.setTaskState(state.getText());
        configFileInfo.setIsExecuted(isExecuted);
        configFileInfo.setUpdateTime(new Date());
        configFileDao.updateById(configFileInfo);
        refreshConfigFileInfo();
    }

    /**
     * 更新配置文件表状态
     *
     * @param id 配置文件id
     * @param state 任务状态
     */
    public void updateConfigFileStateAndExceptionMsg(String id, TaskBundleState state, String message) {
        // A blank id writes nothing and sends no refresh event.
        if (StringUtils.isBlank(id)) {
            return;
        }
        final BatchConfigOpeningConfigFile configFileInfo = new BatchConfigOpeningConfigFile();
        configFileInfo.setId(id);
        configFileInfo.setExceptionReason(message);
        configFileInfo.setTaskState(state.getText());
        // Only the reason and state are set, so the selective update leaves isExecuted and the
        // device fields untouched.
        configFileDao.updateSelectiveById(configFileInfo);
        refreshConfigFileInfo();
    }

    /** 刷新配置文件信息 */
    public void refreshConfigFileInfo() {
        JfxCefUtils.dispatchEvent(currentWindow, new CustomEvent("batch-config-opening", "refreshConfigFileInfo", false));
    }

    /**
     * 刷新进度状态
     *
     * @param message 弹窗信息
     */
    public void refreshProgressState(String message) {
        JfxCefUtils.dispatchEvent(currentWindow,
                new CustomEvent().setModule("batch-config-opening").setEvent("refreshProgressState").setDetail(message));
    }

    /** 任务结束/终止触发的事件 */
    public void taskClosure() {
        JfxCefUtils.dispatchEvent(currentWindow,
                new CustomEvent().setModule("batch-config-opening").setEvent("activeTimer").setDetail(Boolean.FALSE));
        // Clearing the field is what lets the next configExec start from an empty slot, and it
        // makes fetchCollectingText report NOT_ACTIVE.
        task = null;
    }

    /**
     * 判断设备配置是否已经执行成功过
     *
     * @param serialNumber 设备序列号
     * @param taskId 任务id
     * @return true-不能继续执行 false-可以继续执行
     */
    public boolean hasExecuted(String serialNumber, String taskId) {
        // This counts only non-deleted rows of this task for the same serial number that are both
        // executed and COMPLETED. For example, a serial number seen once with FAILED gives a count
        // of 0, so the method returns false and the device may run again.
        final long count = configFileDao.createLambdaQuery()
                .andEq(BatchConfigOpeningConfigFile::getIsDelete, false)
                .andEq(BatchConfigOpeningConfigFile::getTaskId, taskId)
                .andEq(BatchConfigOpeningConfigFile::getDeviceSerialNumber, serialNumber)
                .andEq(BatchConfigOpeningConfigFile::getIsExecuted, true)
                .andEq(BatchConfigOpeningConfigFile::getTaskState, TaskBundleState.COMPLETED.getText())
                .count();
        return count > 0;
    }

    public void setCurrentWindow(CefWindow currentWindow) {
        this.currentWindow = currentWindow;
    }

    public void setTask(BatchConfigOpeningCmdTask task) {
        this.task = task;
    }

    public BatchConfigOpeningCmdTask getTask() {
        return task;
    }
}
