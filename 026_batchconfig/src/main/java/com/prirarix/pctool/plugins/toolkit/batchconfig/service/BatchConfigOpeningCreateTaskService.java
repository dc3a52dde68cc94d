/*
 * Prepares and persists a new batch opening task. getConfigFileList turns the chosen files into
 * DTOs, drops files whose content is blank, and warns once if any were dropped. createTask writes
 * one task row plus one config-file row per DTO inside a transaction, then asks the parent window
 * to open the execution dialog for the new task id. The config-file rows get indexes 1 to n in
 * list order, and the execute service uses these for ascending listing and workspace folder names.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigOpeningConfigFileDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigOpeningTaskDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningConfigFileDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningTaskDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningConfigFile;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleState;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建站点导入任务服务
 *
 * @see BatchConfigOpeningTaskDao
 * @see BatchConfigOpeningConfigFileDao
 */
@Singleton
@Creatable
public class BatchConfigOpeningCreateTaskService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigOpeningCreateTaskService.class);

    /** 站点导入任务dao */
    @Inject
    private BatchConfigOpeningTaskDao taskBundleDao;
    /** 站点导入任务包dao */
    @Inject
    private BatchConfigOpeningConfigFileDao configFileInfoDao;

    /**
     * 获取已有命令文件列表
     *
     * @param files 文件列表
     * @param currentWindow 当前窗口
     * @return 命令文件列表
     * @see CefDialog
     * @see BatchConfigOpeningConfigFileDto
     */
    public List<BatchConfigOpeningConfigFileDto> getConfigFileList(List<File> files, CefDialog currentWindow) {
        // A null or empty list returns an empty list without reading any file or showing a
        // warning.
        if (CollUtil.isEmpty(files)) {
            return Collections.emptyList();
        }
        try {
            final List<BatchConfigOpeningConfigFileDto> configFileDtos = new ArrayList<>();
            for (File file : files) {
                // The whole file is read just to test it; files that are empty or contain only
                // whitespace are skipped.
                if (StringUtils.isBlank(CrtUtils.readAll(file))) {
                    continue;
                }
                final BatchConfigOpeningConfigFileDto batchConfigOpeningConfigFileInfoDto = new BatchConfigOpeningConfigFileDto();
                batchConfigOpeningConfigFileInfoDto.setFileName(FileUtil.mainName(file));
                batchConfigOpeningConfigFileInfoDto.setFilePath(FileUtil.getAbsolutePath(file));
                configFileDtos.add(batchConfigOpeningConfigFileInfoDto);
            }
            // A size mismatch means at least one file was skipped, and a single warning covers all
            // of them.
            if (files.size() != configFileDtos.size()) {
                CefDialogUtils.showInnerMessage(currentWindow, BatchConfigNLSMessage.batch_config_empty_command_files_ignored, "warning");
            }
            return configFileDtos;
        } catch (Exception e) {
            // Any read failure discards the entries collected so far and returns an empty list; no
            // dialog is shown in this case.
            LOGGER.error(BatchConfigNLSMessage.batch_config_file_upload_failed, e);
            return Collections.emptyList();
        }
    }

    /**
     * 创建任务
     *
     * @param parentWindow parentWindow
     * @param taskDto 任务表
     * @param configFileDtos 模板文件表
     * @return true-成功 false-失败
     */
    public boolean createTask(CefWindow parentWindow, BatchConfigOpeningTaskDto taskDto, List<BatchConfigOpeningConfigFileDto> configFileDtos) {
        try {
            final String userId = UserUtils.getUserId();
            final Date now = new Date();
            final String taskId = IdUtil.getSnowflakeNextIdStr();
            final BatchConfigOpeningTask task = new BatchConfigOpeningTask();
            task.setId(taskId);
            // The name is the task name and the task time joined with no separator; for example,
            // "A" and "B" give "AB".
            task.setTaskName(taskDto.getTaskName() + taskDto.getTaskTime());
            task.setCustomerId(taskDto.getCustomerId());
            task.setCustomerName(taskDto.getCustomerName());
            // A new task starts as EXECUTING with device count 0; the file count is taken from the
            // list size, including when the list is empty.
            task.setProgress(TaskBundleState.EXECUTING.getText());
            task.setConfigTime(now);
            task.setConfigFileCount(configFileDtos.size());
            task.setDeviceCount(0);
            task.setComPort(taskDto.getComPort());
            task.setBaudRate(taskDto.getBaudRate());
            task.setUsername(taskDto.getUsername());
            task.setPassword(taskDto.getPassword());
            task.setSuperUsername(taskDto.getSuperUsername());
            task.setSuperPassword(taskDto.getSuperPassword());
            task.setDefaultPassword(taskDto.getDefaultPassword());
            task.setMatchMethod(taskDto.getMatchMethod());
            task.setEnableTimestamp(taskDto.getEnableTimestamp());
            task.setCommandExecuteInterval(taskDto.getCommandExecuteInterval());
            task.setEnableAutoSave(taskDto.getEnableAutoSave());
            task.setCreateBy(userId);
            task.setCreateTime(now);
            task.setIsDelete(false);

            final List<BatchConfigOpeningConfigFile> configFiles = new ArrayList<>(configFileDtos.size());
            int index = 0;
            for (BatchConfigOpeningConfigFileDto configFileDto : configFileDtos) {
                final BatchConfigOpeningConfigFile configFileInfo = new BatchConfigOpeningConfigFile();
                configFileInfo.setId(IdUtil.getSnowflakeNextIdStr());
                configFileInfo.setTaskId(taskId);
                // The pre-increment makes indexes 1-based, so three files get 1, 2 and 3. Each
                // file row starts as EXEC_WAITED and not executed.
                configFileInfo.setIndex(++index);
                configFileInfo.setTaskState(TaskBundleState.EXEC_WAITED.getText());
                configFileInfo.setFileName(configFileDto.getFileName());
                configFileInfo.setFilePath(configFileDto.getFilePath());
                configFileInfo.setIsExecuted(Boolean.FALSE);
                configFileInfo.setCreateTime(now);
                configFileInfo.setUpdateTime(now);
                configFileInfo.setIsDelete(false);
                configFiles.add(configFileInfo);
            }
            // The transaction starts only after every entity is built, so the task row and the
            // file rows are committed together or not at all.
            DSTransactionManager.start();
            taskBundleDao.insert(task);
            configFileInfoDao.insertBatch(configFiles);
            DSTransactionManager.commit();
            // The dialog event is sent only after a successful commit, so the dialog receives an
            // id that already exists in the database.
            JfxCefUtils.dispatchEvent(parentWindow, new CustomEvent("batch-config-opening", "openConfigExecDialog", taskId));
            return true;
        } catch (Exception e) {
            LOGGER.error(BatchConfigNLSMessage.batch_config_create_task_failed, e);
            try {
                // The rollback runs on any failure, including failures before the transaction
                // started. Its SQLException is ignored, so the method still returns false.
                DSTransactionManager.rollback();
            } catch (SQLException ignored) {
            }
            return false;
        }
    }

}
