/*
 * Backs the batch-config opening scene page with CEF-callable methods: it opens child dialogs
 * (task creation, task execution, command preview, config comparison), passes task list, record
 * and delete requests to the injected task service, and serves per-task folders and zip exports.
 * For the commands, logs and configs folders it opens the folder at once when it already holds
 * files. Otherwise it runs a build task in a modal progress dialog, and that task's completion
 * callback opens the folder. Both zip exports first ask for a target file through a save dialog.
 * Each progress dialog cancels its task if the window is closed while the task is still running.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningConfigFileDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningTaskDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigOpeningTaskService;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigOpeningAllFileZipBuildTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigOpeningCommandBuildTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigOpeningLogBuildTask;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigOpeningTextBuildTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.map.HashedMap;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 批量配置开局场景对应的控制器绑定类。
 */
@Creatable
public class BatchConfigOpeningSceneBinder extends DefaultCefWindowBinder<CefDialog> {

    @Inject
    private BatchConfigOpeningTaskService taskService;

    @Inject
    protected StatisticsService statisticsService;

    /**
     * Shared message for the log, config and export build failures, so all four catch blocks
     * report the same text.
     */
    private static final String MSG_CREATED_LOG_FAIL = BatchConfigNLSMessage.batch_config_log_file_creation_failed;
    private static final String OPEN_CMD_DIR = BatchConfigNLSMessage.batch_config_open_command_parameters_folder;

    /**
     * 打开新建任务创建向导弹窗
     */
    @CefMethod
    public void openCreateDialog() {
        // The wizard binder comes from DIUtils, unlike the preview binder in
        // openSingleCommandDialog, and it gets the current window as its parent before the dialog
        // opens.
        final BatchConfigOpeningCreateTaskBinder binder = DIUtils.get(BatchConfigOpeningCreateTaskBinder.class);
        binder.setParentWindow(this.getCurrentWindow());
        CefDialogUtils.openDialog(this.getCurrentWindow(), true, Rect.of(1280, 720),
            BatchConfigNLSMessage.batch_config_new_device_batch_configuration_task,
            "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.batch_config/web/batch-config/views/opening/create-task.vue",
            binder, CefDialogUtils.PARAM_DEF_WIN_BTN);
    }

    /**
     * 打开任务执行弹窗
     * 
     * @param taskId 任务ID
     */
    @CefMethod
    public void openConfigExecDialog(final String taskId) {
        // taskId is put first and the default window-button parameters are added after it, so a
        // key present in both keeps the default's value.
        Map<String, String> paramMap = new HashedMap<>();
        paramMap.put("taskId", taskId);
        paramMap.putAll(CefDialogUtils.PARAM_DEF_WIN_BTN);

        // As in openCreateDialog, the execution binder comes from DIUtils and is told its parent
        // window before the dialog opens.
        final BatchConfigOpeningConfigExecBinder binder = DIUtils.get(BatchConfigOpeningConfigExecBinder.class);
        binder.setParentWindow(this.getCurrentWindow());

        CefDialogUtils.openDialog(this.getCurrentWindow(), true, Rect.of(1280, 720),
            BatchConfigNLSMessage.batch_config_task_execution,
            "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.batch_config/web/batch-config/views/opening/task-execute.vue",
            binder, paramMap);
    }

    /**
     * 获取任务列表
     * 
     * @return 任务列表
     */
    @CefMethod
    public List<BatchConfigOpeningTaskDto> taskList() {
        return this.taskService.taskList();
    }

    /**
     * 删除任务
     * 
     * @param taskId 任务ID
     */
    @CefMethod
    public void deleteTask(final String taskId) {
        this.taskService.deleteTaskById(taskId);
    }

    /**
     * 获取任务子项列表
     * 
     * @param taskId 任务ID
     * @return 任务子项列表
     */
    @CefMethod
    public List<BatchConfigOpeningConfigFileDto> taskRecordList(final String taskId) {
        return this.taskService.taskRecordList(taskId);
    }

    /**
     * 获取任务配置信息
     * 
     * @param taskId 任务ID
     * @return 任务信息Dto
     */
    @CefMethod
    public BatchConfigOpeningTaskDto taskRecordData(final String taskId) {
        return this.taskService.taskRecordData(taskId);
    }

    /**
     * 打开单个命令预览弹窗
     * 
     * @param taskId 任务ID
     * @param configFileIndex 子任务ID
     */
    @CefMethod
    public void openSingleCommandDialog(@CefParam(value = "taskId") String taskId,
        @CefParam(value = "configFileIndex") String configFileIndex) {
        // Non-modal preview; the binder is built directly with the task and sub-task identifiers,
        // so the page reads the command for exactly that pair.
        CefDialogUtils.openDialog(this.getCurrentWindow(), false, Rect.of(720, 540),
            BatchConfigNLSMessage.batch_config_command_preview,
            "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.batch_config/web/batch-config/views/changing/command-preview.vue",
            new BatchConfigTaskCommandPageBinder(taskId, configFileIndex), CefDialogUtils.PARAM_DEF_WIN_BTN);
    }
    
    /**
     * 查看单个日志信息
     * 
     * @param taskId 任务ID
     * @param configFileIndex 子任务ID
     */
    @CefMethod
    public void openSingleLogFile(@CefParam(value = "taskId") String taskId,
        @CefParam(value = "configFileIndex") String configFileIndex) {
        this.taskService.openSingleLogFile(taskId, configFileIndex);
    }

    /**
     * 打开单个配置文件
     * 
     * @param taskId 任务ID
     * @param configFileIndex 子任务ID
     */
    @CefMethod
    public void openSingleConfigFile(@CefParam(value = "taskId") String taskId,
        @CefParam(value = "configFileIndex") String configFileIndex) {
        this.taskService.openSingleConfigFile(taskId, configFileIndex);
    }

    /**
     * 打开单个配置对比窗口
     *
     * @param taskId          任务ID
     * @param configFileIndex 子任务ID
     */
    @CefMethod
    public void openSingleConfigDiffDialog(@CefParam(value = "taskId") String taskId,
                                           @CefParam(value = "configFileIndex") String configFileIndex) {
        try {
            // Both snapshots sit under <batchConfigDir>/<taskId>/tasks/<configFileIndex>/; for
            // taskId "t1" and index "0" this gives .../t1/tasks/0/collect-result-prev.txt and
            // .../t1/tasks/0/collect-result-next.txt.
            Path prev = Paths.get(BatchConfigConstants.getBatchConfigDir(), taskId, "tasks", configFileIndex, "collect-result-prev.txt");
            Path next = Paths.get(BatchConfigConstants.getBatchConfigDir(), taskId, "tasks", configFileIndex, "collect-result-next.txt");
            // The comparison needs both sides, so if either file is missing the iframe is not
            // opened.
            if (!Files.exists(prev) || !Files.exists(next)) {
                throw new BusinessException(BatchConfigNLSMessage.batch_config_file_not_found);
            }
            CefDialogUtils.openIframe(this.getCurrentWindow(), false, Rect.of(800, 600),
                    BatchConfigNLSMessage.batch_config_view_config_comparison,
                    "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/batch-config/compareTool/index.html",
                    new BatchConfigDiffPageBinder(taskId, configFileIndex), CefDialogUtils.PARAM_DEF_WIN_BTN, true);
        } catch (Exception e) {
            // Every failure in the try block, including the missing-file exception thrown just
            // above, leaves here as a new BusinessException with the open-log-failed message and
            // the original as its cause.
            throw new BusinessException(BatchConfigNLSMessage.batch_config_open_log_file_failed, e);
        }
    }

    /**
     * 打开命令参数目录。
     *
     * @param taskId 任务id。
     */
    @CefMethod
    public void openCommandDir(final String taskId) {
        File workspace = new File(BatchConfigConstants.getBatchConfigDir(), taskId);
        File configDir = new File(workspace, "commands");
        // The folder counts as ready only when it exists and listFiles returns a non-null,
        // non-empty array; a missing, empty or unreadable folder leads to regeneration below.
        if (configDir.exists()) {
            File[] files = configDir.listFiles();
            if (files != null && files.length > 0) {
                RuntimeUtils.openDir(configDir);
                // Returning here skips regeneration, so commands already on disk are shown as they
                // are.
                return;
            }
        }
        try {
            // The build task gets the same folder in its callback, so the folder opens only after
            // generation finishes.
            final BatchConfigOpeningCommandBuildTask logBuildTask =
                new BatchConfigOpeningCommandBuildTask(taskId, t -> RuntimeUtils.openDir(configDir));
            CefProgressDialog<Void> dialog = CefProgressDialog.of(this.getCurrentWindow(), true, BatchConfigNLSMessage.batch_config_log_generation, logBuildTask);
            // Closing the progress window stops a task that is still running instead of letting it
            // go on in the background.
            dialog.addWindowCloseEventHandler(event -> {
                if (logBuildTask.isRunning()) {
                    logBuildTask.cancel();
                }
            });
            dialog.open(3000, null);
        } catch (Exception e) {
            // The original exception is not attached, so only the message reaches the caller.
            throw new BusinessException(BatchConfigNLSMessage.batch_config_config_file_generation_failed);
        }
    }

    /**
     * 打开日志目录。
     * 
     * @param taskId 任务id。
     */
    @CefMethod
    public void openLogDir(final String taskId) {
        File workspace = new File(BatchConfigConstants.getBatchConfigDir(), taskId);
        File logDir = new File(workspace, "logs");
        // Same readiness rule as openCommandDir, applied to the logs folder.
        if (logDir.exists()) {
            File[] files = logDir.listFiles();
            if (files != null && files.length > 0) {
                RuntimeUtils.openDir(logDir);
                return;
            }
        }
        try {
            final BatchConfigOpeningLogBuildTask logBuildTask =
                new BatchConfigOpeningLogBuildTask(taskId, t -> RuntimeUtils.openDir(logDir));
            CefProgressDialog<Void> dialog = CefProgressDialog.of(this.getCurrentWindow(), true, BatchConfigNLSMessage.batch_config_log_generation, logBuildTask);
            dialog.addWindowCloseEventHandler(event -> {
                if (logBuildTask.isRunning()) {
                    logBuildTask.cancel();
                }
            });
            dialog.open(3000, null);
        } catch (Exception e) {
            // Same handling as openCommandDir: the cause is dropped and the shared log-creation
            // failure message is reported.
            throw new BusinessException(MSG_CREATED_LOG_FAIL);
        }
    }

    /**
     * 打开配置目录。
     *
     * @param taskId 任务id。
     */
    @CefMethod
    public void openConfigDir(final String taskId) {
        File workspace = new File(BatchConfigConstants.getBatchConfigDir(), taskId);
        File configDir = new File(workspace, "configs");
        // The configs folder is reused only when both its "new" and "old" subfolders exist and
        // each holds at least one entry; if either is missing or empty, the whole folder is
        // rebuilt.
        if (configDir.exists()) {
            File newDir = new File(configDir, "new");
            File oldDir = new File(configDir, "old");
            if (newDir.exists() && oldDir.exists()) {
                File[] newFiles = newDir.listFiles();
                File[] oldFiles = oldDir.listFiles();
                if (newFiles != null && newFiles.length > 0 && oldFiles != null && oldFiles.length > 0) {
                    // The parent configs folder is opened, not a subfolder, so both sides are
                    // visible together.
                    RuntimeUtils.openDir(configDir);
                    return;
                }
            }
        }
        try {
            // The text build task regenerates the configs folder, and its callback opens configDir
            // when it finishes.
            final BatchConfigOpeningTextBuildTask logBuildTask =
                new BatchConfigOpeningTextBuildTask(taskId, t -> RuntimeUtils.openDir(configDir));
            CefProgressDialog<Void> dialog = CefProgressDialog.of(this.getCurrentWindow(), true, BatchConfigNLSMessage.batch_config_log_generation, logBuildTask);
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
     * 导出多个日志
     * 
     * @param taskIds taskIds 任务ID集合
     */
    @CefMethod
    public void exportLogsToZip(final List<String> taskIds) {
        // The suggested name is the localized prefix plus a yyyyMMdd-HHmmss timestamp plus ".zip".
        // The formatter is local to this call.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Map<String, List<String>> typeMap =
            FileDialogUtils.getFileTypeMap(new String[] {"*.zip"}, BatchConfigNLSMessage.batch_config_archive);
        File file = FileDialogUtils.openSaveDialog(
            BatchConfigNLSMessage.batch_config_device_batch_configuration_line + dateFormat.format(new Date()) + ".zip",
            BatchConfigNLSMessage.batch_config_save_as, typeMap, this.getCurrentWindow());
        // A null file means the save dialog was cancelled, so the method returns without building
        // anything.
        if (file == null) {
            return;
        }
        try {
            final BatchConfigOpeningAllFileZipBuildTask logBuildTask =
                new BatchConfigOpeningAllFileZipBuildTask(file, taskIds, (t) -> {
                    // When the zip is written, its folder opens with the new file selected.
                    RuntimeUtils.openDirAndSelect(file);
                },true);

            // The progress title reuses the log-generation message, as the other build dialogs in
            // this class do.
            CefProgressDialog<Void> dialog = CefProgressDialog.of(this.getCurrentWindow(), true,
                BatchConfigNLSMessage.batch_config_log_generation, logBuildTask);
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
     * 导出多个配置
     *
     * @param taskIds taskIds 任务ID集合
     */
    @CefMethod
    public void exportConfigsToZip(final List<String> taskIds) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Map<String, List<String>> typeMap =
                FileDialogUtils.getFileTypeMap(new String[] {"*.zip"}, BatchConfigNLSMessage.batch_config_archive);
        // The suggested name uses the same prefix and timestamp as exportLogsToZip, so the two
        // exports share one naming pattern.
        File file = FileDialogUtils.openSaveDialog(
                BatchConfigNLSMessage.batch_config_device_batch_configuration_line + dateFormat.format(new Date()) + ".zip",
                BatchConfigNLSMessage.batch_config_save_as, typeMap, this.getCurrentWindow());
        // A cancelled save dialog returns null, and nothing is built.
        if (file == null) {
            return;
        }
        try {
            final BatchConfigOpeningAllFileZipBuildTask logBuildTask =
                    // 最后一个参数表示导出日志还是导出配置
                    new BatchConfigOpeningAllFileZipBuildTask(file, taskIds, (t) -> {
                        RuntimeUtils.openDirAndSelect(file);
                    },false);

            CefProgressDialog<Void> dialog = CefProgressDialog.of(this.getCurrentWindow(), true,
                    BatchConfigNLSMessage.batch_config_log_generation, logBuildTask);
            // As in the other builders, closing the dialog cancels a task that is still running.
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
}
