/*
 * Serves the opening-task history screens: it lists the current user's task records that are not
 * soft-deleted, soft-deletes a record, lists one task's per-device config-file rows, and opens or
 * exports the files a run leaves under the batch-config directory. Each device's files sit in
 * <batchConfigDir>/<taskId>/tasks/<index>/. The open and export methods build their paths from
 * that folder, and export copies into the sibling folders logs, configs/old and configs/new. Rows
 * come from the two injected DAOs. Files are opened through DesktopUtils, whose BusinessException
 * is logged and then rethrown.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.service;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigDiffPageBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigOpeningConfigFileDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigOpeningTaskDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningConfigFileDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningTaskDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningConfigFile;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量开局任务记录Service
 */
@Singleton
@Creatable
public class BatchConfigOpeningTaskService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigOpeningTaskService.class);

    @Inject
    private BatchConfigOpeningTaskDao taskDao;

    @Inject
    private BatchConfigOpeningConfigFileDao configFileDao;

    /**
     * 查找任务记录
     *
     * @return 返回任务记录列表
     */
    public List<BatchConfigOpeningTaskDto> taskList() {
        // Rows are filtered by the logged-in user's id and isDelete = false, so records hidden by
        // deleteTaskById drop out, and descending createTime puts the newest first.
        return taskDao.createLambdaQuery()
                .andEq(BatchConfigOpeningTask::getCreateBy, UserUtils.getUserId())
                .andEq(BatchConfigOpeningTask::getIsDelete, false)
                .desc(BatchConfigOpeningTask::getCreateTime)
                .select(BatchConfigOpeningTaskDto.class);
    }

    /**
     * 删除任务记录
     *
     * @param taskId taskId
     */
    public void deleteTaskById(String taskId) {
        // Only isDelete is set on this blank entity, so updateSelective writes just that column
        // and the row stays in the table as a soft delete.
        BatchConfigOpeningTask task = new BatchConfigOpeningTask();
        task.setIsDelete(true);
        taskDao.createLambdaQuery().andEq(BatchConfigOpeningTask::getId, taskId).updateSelective(task);
    }

    /**
     * 查找任务执行的日志列表
     *
     * @param taskId 任务ID
     * @return 任务执行日志列表
     */
    public List<BatchConfigOpeningConfigFileDto> taskRecordList(String taskId) {
        // Only the task's rows that are not soft-deleted are returned, sorted ascending by the
        // stored taskState value, which groups devices by state.
        return configFileDao.createLambdaQuery()
                .andEq(BatchConfigOpeningConfigFile::getTaskId, taskId)
                .andEq(BatchConfigOpeningConfigFile::getIsDelete, false)
                .asc(BatchConfigOpeningConfigFile::getTaskState)
                .select(BatchConfigOpeningConfigFileDto.class);
    }

    /**
     * 打开日志
     *
     * @param taskId          任务ID
     * @param configFileIndex 设备索引
     */
    public void openSingleLogFile(String taskId, String configFileIndex) {
        // 判断任务是否存在
        BatchConfigOpeningTask task = taskDao.getById(taskId);
        // A missing task row raises the same "file not found" message as a missing log file.
        if (task == null) {
            throw new BusinessException(BatchConfigNLSMessage.batch_config_file_not_found);
        }
        // Boolean.TRUE.equals turns a null flag into false, so a task without the flag opens the
        // plain log.
        boolean enableTimestamp = Boolean.TRUE.equals(task.getEnableTimestamp());

        // For example, taskId "t1", index "3" and timestamps enabled give
        // <batchConfigDir>/t1/tasks/3/collect-timestamp.txt.
        Path file = Paths.get(
                BatchConfigConstants.getBatchConfigDir(),
                taskId, "tasks", configFileIndex,
                enableTimestamp ? "collect-timestamp.txt" : "collect.txt"
        );
        // 判断文件是否存在
        if (!Files.exists(file)) {
            throw new BusinessException(BatchConfigNLSMessage.batch_config_file_not_found);
        }
        try {
            // getAbsoluteFile resolves a relative base directory against the working directory
            // before the path is handed to the desktop opener.
            DesktopUtils.open(file.toFile().getAbsoluteFile());
        } catch (BusinessException e) {
            // The cause is logged here and the same exception is rethrown so the caller can show
            // it.
            LOGGER.error("openSingleLogFile", e.getCause());
            throw e;
        }
    }

    /**
     * 打开当前设备的配置文件
     *
     * @param taskId          任务ID
     * @param configFileIndex 设备配置index
     */
    public void openSingleConfigFile(String taskId, String configFileIndex) {
        // The path comes from the diff page binder with an empty third argument, and unlike
        // openSingleLogFile no existence check is made before opening.
        Path file = BatchConfigDiffPageBinder.getConfigFile(taskId, configFileIndex, "");
        try {
            DesktopUtils.open(file.toFile().getAbsoluteFile());
        } catch (BusinessException e) {
            LOGGER.error("openSingleLogFile", e.getCause());
            throw e;
        }
    }

    /**
     * 根据任务ID获取任务记录
     *
     * @param taskId 任务记录ID
     * @return 任务记录
     */
    public BatchConfigOpeningTaskDto taskRecordData(String taskId) {
        // Soft-deleted records are still found because there is no isDelete filter, and get(0) on
        // an empty result throws IndexOutOfBoundsException.
        return taskDao.createLambdaQuery()
                .andEq(BatchConfigOpeningTask::getId, taskId)
                .select(BatchConfigOpeningTaskDto.class).get(0);
    }

    /**
     * 将选定文件夹关联文件导出到指定目录
     *
     * @param taskId 任务ID
     */
    public void exportAllFiles(String taskId) {
        // The user name becomes one of the arguments of every exported file name.
        String username = UserUtils.getUserName();

        // Everything below is resolved under <batchConfigDir>/<taskId>: tasks is the source, and
        // configs/old, configs/new and logs are the targets.
        File workspace = new File(BatchConfigConstants.getBatchConfigDir(), taskId);

        File taskDir = new File(workspace, "tasks");

        File configDir = new File(workspace, "configs");
        File logDir = new File(workspace, "logs");

        File prevDir = new File(configDir, "old");
        File nextDir = new File(configDir, "new");

        // The task supplies the task and customer names used in every file name, and the
        // config-file rows drive the loop.
        BatchConfigOpeningTask task = taskDao.getById(taskId);
        List<BatchConfigOpeningConfigFile> configFiles = configFileDao.listByTaskId(taskId);

        String customerName = task.getCustomerName();
        // 时间字符串转换格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");

        // For each device row, the collect log is copied into logs, and then the prev/next result
        // pair is copied only when both files exist.
        for (BatchConfigOpeningConfigFile configFile : configFiles) {
            Integer index = configFile.getIndex();
            // The pattern keeps year, month, day, hour and minute but drops seconds, so rows
            // created in the same minute get the same stamp.
            String dateTime = dateFormat.format(configFile.getCreateTime());

            // Only the plain collect.txt is exported here, even when the task has timestamps
            // enabled.
            File logFile = new File(taskDir, String.format("%d/collect.txt", index));
            if (logFile.exists()) {
                String name;
                // A null, empty or whitespace-only IP selects the format without an IP argument,
                // which takes one fewer argument.
                if (StringUtils.isBlank(configFile.getDeviceIp())) {
                    name = String.format(BatchConfigNLSMessage.batch_config_task_name_format_txt,
                            task.getTaskName(), customerName, configFile.getDeviceName(), dateTime, username, configFile.getIndex());
                } else {
                    name = String.format(BatchConfigNLSMessage.batch_config_task_name_ip_format_txt,
                            task.getTaskName(), customerName, configFile.getDeviceIp(), configFile.getDeviceName(),
                            dateTime, username, configFile.getIndex());
                }
                // The name is built from task, customer and device text, so characters that cannot
                // appear in a file name are replaced with "_".
                name = FileUtils.replaceIllegalChars(name, "_");
                // The true flag overwrites an existing file of the same name from an earlier
                // export.
                FileUtil.copy(logFile, new File(logDir, name), true);
            }

            File prevFile = new File(taskDir, String.format("%d/collect-result-prev.txt", index));
            File nextFile = new File(taskDir, String.format("%d/collect-result-next.txt", index));

            // The old and new configs are exported as a pair, so a device with only one of the two
            // result files exports neither.
            if (!prevFile.exists() || !nextFile.exists()) {
                continue;
            }

            String name;
            if (StringUtils.isBlank(configFile.getDeviceIp())) {
                name = String.format(BatchConfigNLSMessage.batch_config_task_name_format,
                        task.getTaskName(), customerName, configFile.getDeviceName(), dateTime, username, configFile.getIndex());
            } else {
                name = String.format(BatchConfigNLSMessage.batch_config_task_name_customer_ip_format,
                        task.getTaskName(), customerName, configFile.getDeviceIp(), configFile.getDeviceName(),
                        dateTime, username, configFile.getIndex());
            }
            name = FileUtils.replaceIllegalChars(name, "_");

            // Both copies share one base name and differ only by the _old.txt and _new.txt
            // suffixes, which lets the two folders be matched file by file.
            FileUtil.copy(prevFile, new File(prevDir, name + "_old.txt"), true);
            FileUtil.copy(nextFile, new File(nextDir, name + "_new.txt"), true);
        }

    }
}
