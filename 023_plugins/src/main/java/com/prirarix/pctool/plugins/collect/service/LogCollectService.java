/*
 * Manages log-collection task packages from request to cleanup. A request is validated and turned
 * into one online collection task per device, using either user-supplied commands or the device
 * template's collect rules. One package history row and one result row per task are stored, and
 * the bundle is handed to the shared TaskDispatcher to run now or on a schedule. Each time a
 * scheduled bundle fires, createNewTaskBundleFromScheduledBundle clones it into a fresh run
 * bundle. Listeners registered here write bundle and task state changes back to the history and
 * result tables, and push refresh events to the single dialog held in currentDialog. Packages can
 * also be paged, listed, deleted with their folders, opened as log folders, and pending scheduled
 * packages reloaded from on-disk metadata.
 */
package com.prirarix.pctool.plugins.collect.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOfflineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.CliOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.RestfulOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.rssp.RsspRestfulOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.io.InvertByteInputStream;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.collect.misc.TaskDispatcher;
import com.prirarix.pctool.plugins.collect.pojo.bo.CollectConfigDTO;
import com.prirarix.pctool.plugins.collect.pojo.bo.CollectLogConfigReqDTO;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskPackageHistoryDTO;
import com.prirarix.pctool.plugins.collect.pojo.vo.TaskResultVo;
import com.prirarix.pctool.plugins.collect.task.LogBuildTask;
import com.prirarix.pctool.plugins.collect.task.LogCollectOnlineTask;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.MachineAgentDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.backup.enums.ScheduleRepeat;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.plugins.inspect.misc.InspectRuleStatistic;
import com.prirarix.pctool.plugins.inspect.misc.TaskInitializer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;
import com.prirarix.pctool.plugins.inspect.service.LogService;
import com.prirarix.pctool.plugins.inspect.service.TaskPackageHistoryService;
import com.prirarix.pctool.common.util.id.IdGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志采集 Service
 *
 */
@Creatable
@Singleton
public class LogCollectService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogCollectService.class);

    /**
     * Module name carried by every CustomEvent this service dispatches to the current dialog, so
     * the page can route the refresh events.
     */
    private static final String MODULE_NAME = "collect";

    /**
     * Sort clause for package listings: the CASE gives scheduled packages 1 and all others -1, so
     * with DESC the scheduled packages come first. Within each group rows run newest CREATE_TIME
     * first. For example, a scheduled package created yesterday is listed above a one-off package
     * created today.
     */
    private static final String ORDER_LOG_COLLECT_SCHEDULED_HISTORY_SQL = "ORDER BY " +
        "(CASE WHEN TYPE = 'LOG_COLLECT_SCHEDULED' THEN 1 ELSE -1 END) DESC, " +
        "CREATE_TIME DESC";

    /**
     * Used for single-row lookups by id in hasCollectLogs, listCommands and openLogDir.
     */
    @Inject
    private TaskPackageHistoryDao packageHistoryDao;

    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;
    @Inject
    private StatisticsService statisticsService;

    @Inject
    private MachineAgentDao machineAgentDao;

    @Inject
    private TaskResultDao taskResultDao;

    @Inject
    private LogService logService;

    @Inject
    private DeviceDao deviceDao;

    @Inject
    private DeviceService deviceService;

    /**
     * Same DAO type as packageHistoryDao. This instance is used only by the scheduled-package
     * reload, both to query pending rows and to delete rows that fail to reload.
     */
    @Inject
    private TaskPackageHistoryDao taskPackageHistoryDao;

    /**
     * File name of the per-package command list. It is written when a package is built from
     * explicit commands. listCommands, the scheduled clone and the reload each test whether it
     * exists to decide how commands are found.
     */
    private static final String COMMAND_TXT = "command.txt";

    /**
     * Event name shared by the completed, cancel and timing-completed bundle handlers; each sends
     * the updated history row as the payload.
     */
    private static final String REFRESH_PACKAGE_ROW = "refreshPackageRow";
    /**
     * The one dialog that receives refresh events. Every handler reads it and skips dispatching
     * when it is null, so state is still persisted while no dialog is registered.
     */
    private final AtomicReference<CefDialog> currentDialog = new AtomicReference<>();

    /**
     * Merges live bundle state from the dispatcher into a DTO copied from the stored history row.
     * It returns null when the dispatcher holds no bundle with that history id, and the caller
     * then keeps the plain row.
     */
    private TaskPackageHistoryDTO taskPackageHistoryToDto(TaskPackageHistory history, Map<String, TaskBundle> bundleMap) {
        TaskBundle bundle = bundleMap.get(history.getId());
        if (bundle == null) {
            return null;
        }
        final TaskPackageHistoryDTO dto = new TaskPackageHistoryDTO();
        BeanUtilsExt.copyProperties(dto, history);

        dto.setBeginTime(bundle.getBeginTime());
        dto.setEndTime(bundle.getEndTime());

        Date bt = bundle.getBeginTime();
        Date et = bundle.getEndTime();
        // Elapsed time is set only when both ends are known, and fractions are truncated. For
        // example, begin 10:00:00.000 and end 10:00:02.900 give 2900 ms, then 2.9 s, then 2.
        if (bt != null && et != null) {
            final long ms = et.getTime() - bt.getTime();
            final double s = ms / 1000.;
            dto.setElapsedSeconds((long) s);
        }
        dto.setState(bundle.getState());
        dto.setAbortedTaskCount(bundle.getAbortedTaskCount());
        dto.setProgress(bundle.getProgress());
        return dto;
    }

    /**
     * Returns one page of the logged-in user's histories of the given types, in the
     * scheduled-first order. Each row whose bundle is still held by the dispatcher is replaced
     * with a DTO carrying its live progress, state and times.
     */
    public PageQuery<TaskPackageHistory> pagePackages(long pageNumber, long pageSize, TaskPackageType... types) {
        final Map<String, TaskBundle> bundleMap = TaskDispatcher.INSTANCE.getBundlesMap();

        final PageQuery<TaskPackageHistory> histories = taskPackageHistoryService.pageAllWithLoginUserSQL(types, ORDER_LOG_COLLECT_SCHEDULED_HISTORY_SQL, pageNumber, pageSize);
        // The page is returned untouched only when both the dispatcher map and the page are empty.
        // With an empty map but rows present, the loop still runs and every row falls back to
        // itself.
        if (bundleMap.isEmpty() && CollUtil.isEmpty(histories.getList())) {
            return histories;
        }

        final List<TaskPackageHistory> historyDTOS = new ArrayList<>(histories.getList().size());
        for (TaskPackageHistory history : histories.getList()) {
            final TaskPackageHistoryDTO dto = taskPackageHistoryToDto(history, bundleMap);
            // The list therefore mixes plain history rows and live DTOs. The DTO can be added to a
            // List of TaskPackageHistory because it is assignable to that type.
            historyDTOS.add((dto == null) ? history : dto);
        }
        histories.setList(historyDTOS);
        return histories;
    }

    /**
     * Unpaged variant of pagePackages with the same user filter and ordering. It does not overlay
     * live bundle state.
     */
    public List<TaskPackageHistory> listPackages(TaskPackageType... types) {
        return taskPackageHistoryService.selectAllWithLoginUserSQL(types, ORDER_LOG_COLLECT_SCHEDULED_HISTORY_SQL);
    }

    /**
     * Package folder under the user directory, joined with backslash separators and the raw
     * package id. getLogsDir and the background deletion in clearTaskPackage build on this path.
     */
    public File getTaskPackageDir(String taskPackageId) {
        return new File(InspectPathUtilsExt.getUserDir() + "\\log-collect\\task-package\\" + taskPackageId);
    }

    /**
     * The logs subfolder that openLogDir opens, and fills first through LogBuildTask when it is
     * missing or empty.
     */
    public File getLogsDir(String taskPackageId) {
        return new File(getTaskPackageDir(taskPackageId), "logs");
    }

    /**
     * First registration wins. A second dialog is ignored until clearCurrentDialog resets the
     * reference to null.
     */
    public void setCurrentDialog(CefDialog dialog) {
        if (currentDialog.get() == null) {
            currentDialog.set(dialog);
        }
    }

    public void clearCurrentDialog() {
        currentDialog.set(null);
    }

    /**
     * Creates and dispatches a package. collectType 0 runs the given commands on every device, and
     * 1 uses each device template's collect rules. The order is: validate, escape, create the
     * bundle, set schedule fields, write command.txt, build tasks, save one result row per task,
     * then dispatch and insert the history row.
     */
    public void addToTaskPackage(CollectLogConfigReqDTO collectLogConfigReqDTO,
                                 List<String> commandList, int collectType) {
        // Only 0 or 1 is accepted; any other value fails before any state is created.
        if (collectType != 0 && collectType != 1) {
            throw new BusinessException("采集类型有误");
        }
        // Escaping runs before the emptiness check and turns null into an empty list. A null
        // command list with collectType 0 is therefore rejected just like an empty one.
        commandList = escapeCommandList(commandList);
        if (collectType == 0 && CollectionUtils.isEmpty(commandList)) {
            throw new BusinessException("日志收集命令为空");
        }
        // A logged-in user with a non-blank id is required, because that id forms the workspace
        // path and fills the bundle's owner fields.
        UserDto user = UserUtils.get();
        if (user == null || StringUtils.isBlank(user.getUserId())) {
            throw new BusinessException("用户获取失败");
        }
        final CollectConfigDTO config = collectLogConfigReqDTO.getCollectConfigDTO();
        final List<DeviceDTO> deviceDTOList = collectLogConfigReqDTO.getDevices();

        TaskBundle taskBundle = createBundle(config, user);
        taskBundle.setScheduledTime(collectLogConfigReqDTO.getScheduledTime());
        // A missing end time becomes LocalDateTime.MAX, meaning no end, and a missing repeat
        // interval becomes 0 minutes.
        taskBundle.setScheduledEndTime((LocalDateTime) ObjectUtil.defaultIfNull(collectLogConfigReqDTO.getScheduledEndTime(), LocalDateTime.MAX));
        taskBundle.setRepeatMinutes(ObjectUtil.defaultIfNull(collectLogConfigReqDTO.getRepeatMinutes(), 0L));
        taskBundle.setType(collectLogConfigReqDTO.getType());
        if (CollectionUtils.isNotEmpty(commandList)) {
            // Relative layout workspace/<userId>/log-collect/task-package/<bundleId>.
            // createTaskBundleTasks uses the same root for its tasks folder, so command.txt sits
            // beside tasks/1, tasks/2 and so on.
            Path workspace = Paths.get("workspace", user.getUserId(), "log-collect", "task-package", taskBundle.getId());
            FileUtil.writeLines(commandList, new File(workspace.toFile(), COMMAND_TXT), StandardCharsets.UTF_8);
        }

        // Devices whose template, URI or driver cannot be resolved are logged and skipped inside
        // createTaskBundleTasks, so fewer tasks than devices may come back.
        final List<BaseTask<?, TaskInfoDTO>> tasks = createTaskBundleTasks(user, deviceDTOList, taskBundle, commandList, collectType);

        // When every device failed, only a message is shown and nothing is saved or dispatched,
        // although command.txt may already have been written. A partial failure shows a warning
        // and goes on with the tasks that were built.
        if (tasks.isEmpty()) {
            CefDialogUtils.showInnerMessage("添加失败，请确保设备的模板有效", "error");
            return;
        } else if (tasks.size() != deviceDTOList.size()) {
            CefDialogUtils.showInnerMessage("部分设备添加失败，请确保对应设备的模板有效", "warning");
        }

        // Result rows are saved before dispatch. saveTaskResult stores each row id into the task
        // info, and every task event handler later loads the row by that id.
        for (final BaseTask<?, TaskInfoDTO> task : tasks) {
            saveTaskResult(taskBundle, task);
        }
        taskBundle.setTasks(tasks);
        TaskPackageHistory entity = taskBundle.toEntity();
        entity.setCreateTime(new Date());
        // A scheduled package is stored as TIMING with its begin time set to the scheduled time in
        // the system zone, so getScheduledTime must be set for this type. The dispatcher receives
        // createNewTaskBundleFromScheduledBundle as the factory for each run; reloaded packages
        // pass false as the last argument instead of true.
        if (taskBundle.getType() == TaskPackageType.LOG_COLLECT_SCHEDULED) {
            entity.setState(TaskBundleState.TIMING);
            entity.setBeginTime(Date.from(taskBundle.getScheduledTime().atZone(ZoneId.systemDefault()).toInstant()));
            TaskDispatcher.INSTANCE.addScheduledBundle(taskBundle, this::createNewTaskBundleFromScheduledBundle, true);
        } else {
            // Immediate packages start as PROGRESS, stamped with the current time, and are queued
            // with the dispatcher right away.
            entity.setState(TaskBundleState.PROGRESS);
            entity.setBeginTime(new Date());
            TaskDispatcher.INSTANCE.addBundle(taskBundle);
        }

        entity.setGroupName(config.getGroupName());
        // The history insert follows dispatch. The bundle handlers return early when they find no
        // history row for the bundle id.
        taskPackageHistoryService.insert(entity);
    }

    /**
     * Factory the dispatcher calls each time a scheduled bundle fires. It clones the bundle into a
     * new LOG_COLLECT run and inserts a separate PROGRESS history row for it. It then saves result
     * rows so the clone's task events can find them, and returns the clone for the dispatcher to
     * run. The scheduled row itself is left as it was.
     */
    public TaskBundle createNewTaskBundleFromScheduledBundle(TaskBundle scheduledBundle) {
        final TaskBundle taskBundle = cloneFromScheduledBundle(scheduledBundle);
        TaskPackageHistory hs = taskBundle.toEntity();
        hs.setState(TaskBundleState.PROGRESS);
        hs.setType(TaskPackageType.LOG_COLLECT);
        hs.setBeginTime(new Date());
        hs.setCreateTime(new Date());
        taskPackageHistoryService.insert(hs);

        for (final BaseTask<?, TaskInfoDTO> task : taskBundle.getTasks()) {
            saveTaskResult(taskBundle, task);
        }
        return taskBundle;
    }


    /**
     * Builds a run bundle from a scheduled one. The run gets a new id and so its own workspace,
     * and its tasks are renumbered 1..n in source order. Each source task must be a
     * LogCollectOnlineTask or an RsspRestfulOnlineTask, otherwise IllegalArgumentException is
     * thrown and no clone is returned.
     */
    public TaskBundle cloneFromScheduledBundle(TaskBundle scheduledBundle) {
        final TaskBundle bundle = new TaskBundle();
        TaskBundle.copyBaseInfo(scheduledBundle, bundle);
        bundle.setId(IdGenerator.getId1());
        bundle.setType(TaskPackageType.LOG_COLLECT);
        bundle.setState(scheduledBundle.getState());
        bundle.addStateListener(this::handleTaskBundleStateEvent);
        bundle.addProgressListener(this::handleTaskBundleProgressEvent);
        // Starts with an empty task list sized to the source. The loop below adds one new task per
        // source task.
        bundle.setTasks(new ArrayList<>(scheduledBundle.getTasks().size()));

        final Path workspace = Paths.get("workspace", bundle.getUserId(), "log-collect", "task-package", bundle.getId());
        List<BaseTask<?, TaskInfoDTO>> tasks = scheduledBundle.getTasks();
        int num = 0;
        for (BaseTask<?, TaskInfoDTO> task : tasks) {
            num += 1;
            final String taskId = Integer.toString(num);
            final String taskFolder = Paths.get(workspace.toString(), "tasks", taskId).toString();
            final Path xLogFile = Paths.get(taskFolder, "collect.bin");

            final AbstractOnlineTask<?, TaskInfoDTO> onlineTask;

            // Each clone gets a fresh TaskInfoDTO, the source task's device and agent URIs, and a
            // collect.bin under the new run's own task folder. A point-statistics listener is also
            // attached, typed CLI here and RESTFUL in the branch below.
            if (task instanceof LogCollectOnlineTask) {
                @SuppressWarnings("unchecked")
                LogCollectOnlineTask<TaskInfoDTO> tk = (LogCollectOnlineTask<TaskInfoDTO>) task;
                onlineTask = new LogCollectOnlineTask<>(new TaskInfoDTO(), tk.getUri(), tk.getAgentUri(), xLogFile.toFile(), false);
                InspectRuleStatistic<CliOnlineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
                pointEvent.setTaskType(TemplateProtocolEnum.CLI);
                ((LogCollectOnlineTask<TaskInfoDTO>) onlineTask).addInspectPointEventListener(pointEvent);
            } else if (task instanceof RsspRestfulOnlineTask) {
                @SuppressWarnings("unchecked")
                RestfulOnlineTask<TaskInfoDTO> tk = (RestfulOnlineTask<TaskInfoDTO>) task;
                onlineTask = new RsspRestfulOnlineTask(new TaskInfoDTO(), tk.getUri(), tk.getAgentUri(), xLogFile.toFile(), false);
                InspectRuleStatistic<RestfulOnlineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
                pointEvent.setTaskType(TemplateProtocolEnum.RESTFUL);
                ((RestfulOnlineTask<TaskInfoDTO>) onlineTask).addInspectPointEventListener(pointEvent);
            } else {
                throw new IllegalArgumentException();
            }

            // The source is read as an online task to take its collect rules and driver script.
            // Ids, parent id, bundle and template in the new info are then set for the new run.
            final AbstractOnlineTask<?, TaskInfoDTO> sourceTask = (AbstractOnlineTask<?, TaskInfoDTO>) task;
            final TaskInfoDTO info = onlineTask.getInfo();
            TaskBundle.copyBaseInfo(task, onlineTask);
            info.setId(taskId);
            info.setPId(bundle.getId());
            info.setTaskBundle(bundle);
            info.setTemplate(task.getInfo().getTemplate());
            onlineTask.setWorkspace(new File(taskFolder));
            onlineTask.setAlgorithms(sourceTask.getAlgorithms());
            // Runs only on the first task, where num is 1. If the scheduled package had a
            // command.txt, the first task's rule commands are written to a new command.txt in the
            // run's workspace. In a command-built package every task received the same command
            // list, so one task is enough. For example, rules holding "show log" yield a one-line
            // command.txt.
            if (num < 2) {
                // The path is resolved to an absolute path and the file name is appended after a
                // backslash, checking the scheduled package's folder rather than the new one.
                final File commandFile = new File(Paths.get("workspace", bundle.getUserId(), "log-collect",
                        "task-package", scheduledBundle.getId()).toAbsolutePath() + "\\command.txt");
                boolean isCommandList = commandFile.exists();
                if (isCommandList) {
                    List<String> commandList = setCmdAlgorithms2CommandList(onlineTask.getAlgorithms());
                    if (CollectionUtils.isNotEmpty(commandList)) {
                        FileUtil.writeLines(commandList, new File(workspace.toFile(), COMMAND_TXT), StandardCharsets.UTF_8);
                    }
                }
            }
            // Listener order matches createTaskBundleTasks: this service's handlers first, then
            // forwarding to the new bundle rather than the scheduled one.
            onlineTask.setDriverScript(sourceTask.getDriverScript());
            onlineTask.addStateChangeListener(this::handleTaskStateEvent);
            onlineTask.addProgressChangeListener(this::handleTaskProgressEvent);

            onlineTask.addStateChangeListener(bundle::fireTaskStateEvent);
            onlineTask.addProgressChangeListener(bundle::fireTaskProgressEvent);

            bundle.getTasks().add(onlineTask);
        }
        return bundle;
    }

    /**
     * Returns a new list, or an empty immutable list for null or empty input. Each single quote is
     * replaced by the three characters backslash, backslash, quote, and every backspace character
     * is removed. For example, it's becomes it\\'s.
     */
    private static List<String> escapeCommandList(List<String> commandList) {
        if (CollectionUtils.isEmpty(commandList)) {
            return Collections.emptyList();
        }
        final List<String> list = new ArrayList<>(commandList.size());
        for (String command : commandList) {
            command = command.replace("'", "\\\\'");
            command = command.replace("\b", "");
            list.add(command);
        }
        return list;
    }


    /**
     * Fresh bundle with a new id, names from the request config and owner fields from the user. It
     * starts as PROGRESS even for scheduled packages; the TIMING state is set on the history
     * entity only. Both listeners are attached so every bundle state and progress change reaches
     * this service.
     */
    private TaskBundle createBundle(CollectConfigDTO config, UserDto user) {
        final TaskBundle taskBundle = new TaskBundle();
        taskBundle.setId(IdGenerator.getId1());
        taskBundle.setName(config.getTaskName());
        taskBundle.setCustomerId(config.getCustomerId());
        taskBundle.setCustomerName(config.getCustomerName());
        taskBundle.setGroupId(config.getGroupId());
        taskBundle.setGroupName(config.getGroupName());
        taskBundle.setUserId(user.getUserId());
        taskBundle.setUserName(user.getUserName());
        taskBundle.setUserType(user.getUserType());
        taskBundle.setState(TaskBundleState.PROGRESS);
        taskBundle.addStateListener(this::handleTaskBundleStateEvent);
        taskBundle.addProgressListener(this::handleTaskBundleProgressEvent);
        return taskBundle;
    }

    /**
     * Builds one online task per device. Agents, template collect rules and driver scripts are
     * cached per call by agent id or template id, so devices sharing one are loaded once. Task ids
     * follow device position, and failed devices still use up a number. For example, with devices
     * A, B and C where B fails, the tasks are "1" and "3".
     */
    private List<BaseTask<?, TaskInfoDTO>> createTaskBundleTasks(UserDto user, List<DeviceDTO> deviceDTOS,
                                                                 TaskBundle taskBundle, List<String> commandList, int collectType) {
        final Path workspace = Paths.get("workspace", user.getUserId(), "log-collect", "task-package", taskBundle.getId());
        final Map<String, MachineAgent> machineAgentMap = new HashMap<>();
        final Map<String, List<CmdFeature.CmdRule>> collectMap = new HashMap<>();
        final Map<String, String> driverMap = new HashMap<>();
        int num = 0;
        List<BaseTask<?, TaskInfoDTO>> tasks = new ArrayList<>();
        for (DeviceDTO deviceDTO : deviceDTOS) {
            num += 1;
            final String taskId = Integer.toString(num);
            final String taskFolder = Paths.get(workspace.toString(), "tasks", taskId).toString();
            final Path xLogFile = Paths.get(taskFolder, "collect.bin");
            try {
                // The template is looked up by the device's plugin id. A missing template raises
                // BusinessException, which the catch below turns into a logged skip.
                final Optional<TemplateDto> templateDtoOptional = TemplateBsonDataLoader.getInstance().getTemplateById(deviceDTO.getPluginId());

                TemplateDto templateDto = templateDtoOptional.orElseThrow(() -> new BusinessException("获取模板失败"));
                final TemplateEntry templateEntry = templateDto.getTemplateEntry();

                final TaskInfoDTO info = new TaskInfoDTO();
                info.copyDeviceFrom(deviceDTO);

                final URI uri = new URI(DeviceLoginService.buildUri(deviceDTO));

                URI agentUri = null;
                // The agent is optional. When the DAO returns null, computeIfAbsent stores
                // nothing, agentUri stays null, and the next device with that agent id queries
                // again.
                if (StringUtils.isNotBlank(deviceDTO.getMachineAgentId())) {
                    final MachineAgent agent = machineAgentMap.computeIfAbsent(deviceDTO.getMachineAgentId(), k -> machineAgentDao.getAgentById(k));
                    if (agent != null) {
                        agentUri = new URI(DeviceLoginService.buildAgentUri(agent, deviceDTO.getEncoding()));
                    }
                }
                final AbstractOnlineTask<?, TaskInfoDTO> onlineTask;
                // Only the exact protocol "restful" selects the RESTful task. Any other value,
                // including null, gets the CLI log-collect task.
                if ("restful".equals(deviceDTO.getProtocol())) {
                    onlineTask = new RsspRestfulOnlineTask(info, uri, agentUri, xLogFile.toFile(), false);
                    InspectRuleStatistic<RestfulOnlineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
                    pointEvent.setTaskType(TemplateProtocolEnum.RESTFUL);
                    ((RestfulOnlineTask<TaskInfoDTO>) onlineTask).addInspectPointEventListener(pointEvent);
                } else {
                    onlineTask = new LogCollectOnlineTask<>(info, uri, agentUri, xLogFile.toFile(), false);
                    InspectRuleStatistic<CliOnlineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
                    pointEvent.setTaskType(TemplateProtocolEnum.CLI);
                    ((LogCollectOnlineTask<TaskInfoDTO>) onlineTask).addInspectPointEventListener(pointEvent);
                }
                // Custom templates also pass their id, name and client file to the task's extend
                // data. All others pass only the task info fields.
                if (templateEntry.getType() == TemplateTypeEnum.CUSTOM) {
                    onlineTask.setExtendDataGetter(tk -> LogCollectService.this.handleCustomTemplateExtendDataGetter(templateEntry, tk));
                } else {
                    onlineTask.setExtendDataGetter(LogCollectService.this::handleExtendDataGetter);
                }
                // This info object was passed to the task's constructor, so setting ids and the
                // template here updates what the task reports.
                info.setId(taskId);
                info.setPId(taskBundle.getId());
                info.setTaskBundle(taskBundle);
                info.setTemplate(templateEntry);

                onlineTask.setWorkspace(new File(taskFolder));

                // This service's handlers are added before the bundle's forwarding listeners, the
                // same order cloneFromScheduledBundle uses.
                onlineTask.addStateChangeListener(this::handleTaskStateEvent);
                onlineTask.addProgressChangeListener(this::handleTaskProgressEvent);

                onlineTask.addStateChangeListener(taskBundle::fireTaskStateEvent);
                onlineTask.addProgressChangeListener(taskBundle::fireTaskProgressEvent);

                // A template without a client path aborts this device before it is added. This
                // also guarantees the path the custom extend-data getter reads is present.
                final String realPath = templateEntry.getClientAbsolutePath();
                if (realPath == null) {
                    throw new FileNotFoundException("template is not found");
                }
                // The driver script is keyed by the template entry's id, not the device plugin id
                // used for the lookup above.
                setDriverScript(driverMap, onlineTask, templateEntry.getId());
                // collectType 0 gives every task the same user commands as rules. Otherwise each
                // task gets its template's collect rules.
                if (collectType == 0) {
                    setCommandList2CmdAlgorithms(commandList, onlineTask);
                } else {
                    setCmdAlgorithms(collectMap, onlineTask, templateEntry.getId());
                }
                tasks.add(onlineTask);

                // One audit record per device that was added. taskSize is the running count, so
                // three good devices report 1, 2 and 3.
                String auditMsg = MessageFormat.format("用户将客户：{0} 下IP为：{1}的设备加入日志采集任务",
                        deviceDTO.getCustomerName(),
                        deviceDTO.getIp());
                String id = "pctool/com.prirarix.pctool.logcollect/log-collect/add-log-collect/start-task";
                statisticsService.func(id, "taskSize= " + tasks.size(), auditMsg);
            } catch (Exception e) {
                LOGGER.error("文件巡检错误：", e);
            }
        }
        return tasks;
    }

    /**
     * Caches one driver script per template id. A missing template raises NoSuchFileException
     * wrapped in BusinessException, which leaves out of computeIfAbsent with nothing cached and
     * reaches the caller's per-device catch.
     */
    private static void setDriverScript(Map<String, String> driverMap,
                                        AbstractOfflineTask<?, TaskInfoDTO> task, String templateId) {
        final String driver = driverMap.computeIfAbsent(templateId, k -> {
            try {
                final Optional<TemplateDto> templateDtoOptional = TemplateBsonDataLoader.getInstance().getTemplateById(templateId);
                if (!templateDtoOptional.isPresent()) {
                    throw new NoSuchFileException("未找到该模板文件");
                }
                final DriverEntry driverEntry = templateDtoOptional.get().getDriverEntry();
                return driverEntry.getScript();
            } catch (IOException e) {
                throw new BusinessException(e);
            }
        });
        task.setDriverScript(driver);
    }

    /**
     * Caches one rule list per template id, and that same list object is handed to every task
     * using the template. A missing template caches an empty list instead of failing. Lookup
     * errors are wrapped in BusinessException.
     */
    public static void setCmdAlgorithms(Map<String, List<CmdFeature.CmdRule>> collectMap,
                                        AbstractOnlineTask<?, TaskInfoDTO> task, String templateId) {
        final List<CmdFeature.CmdRule> collectList = collectMap.computeIfAbsent(templateId, k -> {
            try {
                final Optional<TemplateDto> templateDtoOptional = TemplateBsonDataLoader.getInstance().getTemplateById(templateId);
                if (templateDtoOptional.isPresent()) {
                    final List<CollectEntry> entries = templateDtoOptional.get().getCollectEntry();
                    // A template with no collect entries gets an immutable empty list.
                    if (entries.isEmpty()) {
                        return Collections.emptyList();
                    }
                    List<CmdFeature.CmdRule> algorithms = new ArrayList<>(entries.size());
                    for (CollectEntry entry : entries) {
                        CmdFeature.CmdRule algorithm = new CmdFeature.CmdRule();
                        // Same-named properties are copied by Hutool. The version is set by hand
                        // because the entry's getVersion maps to the rule's ver.
                        BeanUtil.copyProperties(entry, algorithm);
                        algorithm.setVer(entry.getVersion());
                        algorithms.add(algorithm);
                    }
                    return algorithms;
                }
            } catch (Exception e) {
                throw new BusinessException(e);
            }
            return Collections.emptyList();
        });
        task.setAlgorithms(collectList);
    }

    /**
     * Turns rules back into their command strings, in the same order. cloneFromScheduledBundle
     * uses it to rebuild command.txt. Null input gives an empty, mutable list.
     */
    public static List<String> setCmdAlgorithms2CommandList(List<CmdFeature.CmdRule> resultList) {
        List<String> commandList = new ArrayList<>();
        if (Objects.isNull(resultList)) {
            return commandList;
        }
        for (CmdFeature.CmdRule cmdRule : resultList) {
            commandList.add(cmdRule.getCmd());
        }
        return commandList;
    }

    /**
     * Each command becomes a rule whose cmd and reg are both the command text, with a fixed mode
     * label and type 0. Each call builds a new list, so each task owns its own. An empty command
     * list leaves the task's rules unchanged.
     */
    private static void setCommandList2CmdAlgorithms(List<String> commandList, AbstractOnlineTask<?, TaskInfoDTO> task) {
        if (CollectionUtils.isEmpty(commandList)) {
            return;
        }

        List<CmdFeature.CmdRule> resultList = new ArrayList<>();
        for (String command : commandList) {
            CmdFeature.CmdRule cmd = new CmdFeature.CmdRule();
            cmd.setCmd(command);
            cmd.setReg(command);
            cmd.setCmdMode("未知模式");
            cmd.setType(0);
            resultList.add(cmd);
        }
        task.setAlgorithms(resultList);
    }

    /**
     * Inserts the initial result row for a task and stores the generated id into the task info as
     * taskResultId. The begin, complete, cancel and abort handlers all load the row by that id.
     */
    public void saveTaskResult(TaskBundle bundle, BaseTask<?, TaskInfoDTO> task) {
        final TaskInfoDTO info = task.getInfo();

        TaskResult taskResult = new TaskResult();
        BeanUtilsExt.copyProperties(taskResult, info);
        BeanUtilsExt.copyProperties(taskResult, bundle);
        info.copyDeviceToSelective(taskResult);
        // Clears any id picked up from the info or bundle copies, so the insert creates a new row.
        // The task and package ids are then set explicitly.
        taskResult.setId(null);
        taskResult.setTaskId(task.getId());

        taskResult.setTaskPackageId(bundle.getId());
        info.copyDeviceToSelective(taskResult);
        taskResult.setTaskEndState(task.getState());
        taskResult.setTaskCreatedDate(new Date());
        taskResultDao.insert(taskResult, true);
        info.setTaskResultId(taskResult.getId());
    }

    /**
     * Loads result rows for a package as view objects. A blank id or no rows gives an empty
     * immutable list, and rows that fail to copy are logged and dropped. Sorting is numeric by
     * task id, so "2" comes before "10". A non-numeric id makes that comparison return equal.
     */
    public List<TaskResultVo> showTaskDetail(String packageId) {
        List<TaskResultVo> taskResultVoList = new ArrayList<>();
        if (StringUtils.isBlank(packageId)) {
            return Collections.emptyList();
        }
        List<TaskResult> taskResults = taskResultDao.listTask(packageId);
        if (CollectionUtils.isEmpty(taskResults)) {
            return Collections.emptyList();
        }
        for (final TaskResult ts : taskResults) {
            try {
                final TaskResultVo vo = new TaskResultVo();
                BeanUtilsExt.copyProperties(vo, ts);
                taskResultVoList.add(vo);
            } catch (Exception exp) {
                LOGGER.error("加载TaskResultVo失败", exp);
            }
        }
        taskResultVoList.sort((o1, o2) -> {
            try {
                int i1 = Integer.parseInt(o1.getTaskId());
                int i2 = Integer.parseInt(o2.getTaskId());
                return i1 - i2;
            } catch (Exception exp) {
                return 0;
            }
        });
        return taskResultVoList;
    }


    /**
     * Builds view objects from in-memory tasks rather than stored rows, one per task in input
     * order.
     */
    public List<TaskResultVo> taskToTaskResultVo(List<BaseTask<?, TaskInfoDTO>> taskResultList) {

        List<TaskResultVo> taskResultVoList = new ArrayList<>();
        for (BaseTask<?, TaskInfoDTO> task : taskResultList) {

            taskResultVoList.add(toTaskResultVo(task));
        }
        return taskResultVoList;
    }

    public void clearTaskPackage(List<String> packageIds) {
        for (String pkgId : packageIds) {
            clearTaskPackage(pkgId);
        }
    }

    /**
     * Cancels the bundle in the dispatcher and deletes the history row at once. File removal runs
     * on a background thread. The package's result rows are read to find each device folder,
     * userDir/log-collect/task-device/<deviceId>/<packageId>, which is deleted.
     */
    public void clearTaskPackage(String pkgId) {
        TaskDispatcher.INSTANCE.cancelBundle(pkgId);
        taskPackageHistoryService.deleteById(pkgId);

        // 异步删除日志
        ThreadUtils.run(() -> {
            try {
                List<TaskResultVo> resultVos = showTaskDetail(pkgId);
                for (final TaskResultVo taskResult : resultVos) {
                    final File taskDir = getDeviceDimensionTaskDir(taskResult);
                    if (taskDir.exists()) {
                        FileUtils.deleteQuietly(taskDir);
                    }
                    File parentFile = taskDir.getParentFile();
                    final String[] list = parentFile.list();
                    // A device directory left empty after deletion is removed as well.
                    // The check runs whether or not the task directory existed.
                    if (list != null && list.length == 0) {
                        FileUtils.deleteQuietly(parentFile);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("删除设备维度日志失败", e);
            }

            // Runs after the device cleanup even when that part threw, since it sits outside the
            // try.
            final File taskPackageDir = getTaskPackageDir(pkgId);
            if (taskPackageDir.exists()) {
                FileUtils.deleteQuietly(taskPackageDir);
            }
        });
    }

    /**
     * Uses the package folder under the user directory.
     */
    public List<String> listCommands(String packageId) throws IOException {
        return listCommands(packageId, getTaskPackageDir(packageId));
    }

    /**
     * Checks only that a history row exists; log files on disk are not examined.
     */
    public boolean hasCollectLogs(String packageId) {
        TaskPackageHistory history = packageHistoryDao.getById(packageId);
        return !Objects.isNull(history);
    }

    /**
     * Prefers the UTF-8 command.txt. Otherwise it reads commands from collect.bin in a task
     * subfolder, and this path needs a history row for the audit name. The audit in finally is
     * recorded whether parsing succeeds or fails, but not on the earlier returns.
     */
    public List<String> listCommands(String packageId, File packageDir) throws IOException {
        final File commandFile = new File(packageDir, COMMAND_TXT);
        if (commandFile.exists()) {
            return FileUtil.readLines(commandFile, StandardCharsets.UTF_8);
        }

        final File taskDir = new File(packageDir, "tasks");
        if (!taskDir.exists()) {
            return Collections.emptyList();
        }
        final File[] files = taskDir.listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        // Takes the first directory in listFiles order, which the file system does not define, on
        // the basis that all tasks share one command set.
        final File logFile = Arrays.stream(files).filter(File::isDirectory).findFirst().orElse(null);
        if (logFile == null) {
            return Collections.emptyList();
        }
        TaskPackageHistory history = packageHistoryDao.getById(packageId);
        if (history == null) {
            return Collections.emptyList();
        }
        try {
            return CrtUtils.getCommands(new File(logFile, "collect.bin"));
        } catch (Exception e) {
            LOGGER.error("获取命令失败", e);
        } finally {
            //审查
            String auditMsg = MessageFormat.format("用户点击查看任务名称为：{0}的任务包的采集命令",
                    history.getTaskName());
            String id = "pctool/com.prirarix.pctool.logcollect/log-collect/task-list/check-command";
            statisticsService.func(id, auditMsg);
        }

        // Reached only when reading collect.bin threw.
        return Collections.emptyList();
    }

    /**
     * Opens the logs folder directly when it has files. Otherwise LogBuildTask builds it inside a
     * progress dialog, and the folder opens from the dialog callback. Closing the window cancels a
     * running build. listFiles returns null for a missing folder, which the combined check covers.
     * The view audit runs on a background thread.
     */
    public void openLogDir(String packageId) {
        File logsDir = getLogsDir(packageId);
        final File[] files = logsDir.listFiles();
        if (!logsDir.exists() || files == null || files.length == 0) {
            File packageDir = getTaskPackageDir(packageId);
            LogBuildTask task = new LogBuildTask(packageDir, packageId, logService, null);
            CefProgressDialog<Void> dialog = CefProgressDialog.of(true, "日志生成", task);
            dialog.addWindowCloseEventHandler(event -> {
                if (task.isRunning()) {
                    task.cancel();
                }
            });
            dialog.open(3000, (tk) -> RuntimeUtils.openDir(logsDir));
        } else {
            RuntimeUtils.openDir(logsDir);
        }
        //审查
        ThreadUtils.run(() -> {
            TaskPackageHistory history = packageHistoryDao.getById(packageId);
            String auditMsg = MessageFormat.format("用户点击查看任务名称为：{0}的任务包的日志文件",
                    history.getTaskName());
            String id = "pctool/com.prirarix.pctool.logcollect/log-collect/task-list/check-log";
            statisticsService.func(id, auditMsg);
        });
    }

    /**
     * Per-device log folder, for example userDir/log-collect/task-device/<deviceId>/<packageId>.
     * It takes a TaskResultVo from clearTaskPackage, which is therefore assignable to this
     * parameter type.
     */
    private File getDeviceDimensionTaskDir(com.prirarix.pctool.crt.template.plugin.misc.TaskResult taskResult) {
        final File userDir = InspectPathUtilsExt.getUserDir();
        final Path path = Paths.get(userDir.getAbsolutePath(), "log-collect", "task-device", taskResult.getDeviceId(),
                taskResult.getTaskPackageId());
        return path.toFile();
    }

    // =========================================  deal with bundle event =======================================================

    /**
     * 处理任务包状态改变事件
     *
     */
    public void handleTaskBundleStateEvent(TaskBundle bundle, TaskBundleState state) {
        // COMPLETED and COMPLETED_WITH_DIRTY share one handler, which stores the actual state.
        // CANCEL and CANCELING are both stored as CANCEL. Other states, such as TIMING, are
        // ignored.
        switch (state) {
            case PROGRESS:
                handleTaskBundleBeginEvent(bundle);
                break;
            case COMPLETED:
            case COMPLETED_WITH_DIRTY:
                handleTaskBundleCompletedEvent(bundle, state);
                break;
            case CANCEL:
            case CANCELING:
                handleTaskBundleCancelEvent(bundle);
                break;
            case TIMING_COMPLETED:
                handleTaskBundleTimeCompletedEvent(bundle);
                break;
            default:
                break;
        }
    }

    /**
     * 处理任务状态改变事件
     *
     */
    public void handleTaskStateEvent(BaseTask<?, TaskInfoDTO> task, BaseTask.State state) {
        // Only ACTIVE, COMPLETED, CANCELED and ABORTED are handled; every other task state is
        // ignored.
        switch (state) {
            case ACTIVE:
                handleTaskBeginEvent(task);
                break;
            case COMPLETED:
                handleTaskCompletedEvent(task);
                break;
            case CANCELED:
                handleTaskCancelEvent(task);
                break;
            case ABORTED:
                handleTaskAbortEvent(task);
                break;
            default:
                break;
        }
    }

    /**
     * 处理任务包进度改变事件
     *
     */
    public void handleTaskBundleProgressEvent(TaskBundle bundle, int progress) {

        // Progress is only forwarded to the dialog as the bundle id plus a value; nothing is
        // persisted.
        final Map<String, Object> map = new HashMap<>();
        map.put("id", bundle.getId());
        map.put("progress", progress);

        CefDialog cefDialog = currentDialog.get();
        if(cefDialog != null) {

            JfxCefUtils.dispatchEvent(cefDialog, new CustomEvent(MODULE_NAME, "refreshPackageProgress", map));
        }
    }


    /**
     * Marks the stored row PROGRESS. The dialog is told the bundle id to refresh and select. With
     * no history row there is no update and no event.
     */
    private void handleTaskBundleBeginEvent(TaskBundle bundle) {
        final TaskPackageHistory history = taskPackageHistoryService.selectByPrimaryKey(bundle.getId());
        if (history == null) {
            return;
        }
        history.setState(TaskBundleState.PROGRESS);
        taskPackageHistoryService.saveOrUpdate(history);

        CefDialog cefDialog = currentDialog.get();
        if(cefDialog != null) {

            JfxCefUtils.dispatchEvent(cefDialog, new CustomEvent(MODULE_NAME, "refreshPackageAndSelectOne", bundle.getId()));
        }
    }

    /**
     * A scheduled package whose schedule has ended is stored with zero elapsed seconds and the
     * current time as its end.
     */
    private void handleTaskBundleTimeCompletedEvent(TaskBundle bundle) {
        final String bundleId = bundle.getId();

        final TaskPackageHistory history = taskPackageHistoryService.selectByPrimaryKey(bundleId);
        if (history == null) {
            return;
        }
        history.setState(TaskBundleState.TIMING_COMPLETED);
        history.setElapsedSeconds(0L);
        history.setEndTime(new Date());
        taskPackageHistoryService.saveOrUpdate(history);

        CefDialog cefDialog = currentDialog.get();
        if(cefDialog != null) {

            JfxCefUtils.dispatchEvent(cefDialog, new CustomEvent(MODULE_NAME, REFRESH_PACKAGE_ROW, history));
        }
    }


    /**
     * Stores the final state. End time and elapsed seconds are computed from the bundle's begin
     * time to now; without a begin time they stay as stored. The aborted count includes every task
     * whose state text differs from the text of TaskBundleState.COMPLETED. For example, with three
     * tasks of which one text matches, the count is 2.
     */
    private void handleTaskBundleCompletedEvent(TaskBundle bundle, TaskBundleState state) {
        final TaskPackageHistory history = taskPackageHistoryService.selectByPrimaryKey(bundle.getId());
        if (history == null) {
            return;
        }
        history.setState(state);

        Date bt = bundle.getBeginTime();
        if (bt != null) {
            final Date et = new Date();
            final long ms = et.getTime() - bt.getTime();
            final double s = ms / 1000.;

            history.setEndTime(et);
            history.setElapsedSeconds((long) s);
        }

        final int abortedTaskCount = (int) bundle.getTasks().stream().filter(task -> !task.getState().getText().equals(TaskBundleState.COMPLETED.getText())).count();
        history.setAbortedTaskCount(abortedTaskCount);
        taskPackageHistoryService.saveOrUpdate(history);

        CefDialog cefDialog = currentDialog.get();
        if(cefDialog != null) {

            JfxCefUtils.dispatchEvent(cefDialog, new CustomEvent(MODULE_NAME, REFRESH_PACKAGE_ROW, history));
        }
    }

    /**
     * Both CANCEL and CANCELING end here and are stored as CANCEL.
     */
    private void handleTaskBundleCancelEvent(TaskBundle bundle) {
        final TaskPackageHistory history = taskPackageHistoryService.selectByPrimaryKey(bundle.getId());
        if (history == null) {
            return;
        }
        history.setState(TaskBundleState.CANCEL);
        taskPackageHistoryService.saveOrUpdate(history);

        CefDialog cefDialog = currentDialog.get();
        if(cefDialog != null) {

            JfxCefUtils.dispatchEvent(cefDialog, new CustomEvent(MODULE_NAME, REFRESH_PACKAGE_ROW, history));
        }
    }

    // =========================================  deal with task event =======================================================

    /**
     * 处理任务开始事件
     *
     */
    public void handleTaskBeginEvent(BaseTask<?, TaskInfoDTO> task) {
        // Refreshes the task's result row from the info and bundle when the task starts. It needs
        // the taskResultId that saveTaskResult stored. The created date is reset to the start
        // time.
        final TaskInfoDTO info = task.getInfo();
        final TaskBundle bundle = info.getTaskBundle();

        final String resultId = info.getTaskResultId();
        final TaskResult taskResult = taskResultDao.getById(resultId);

        BeanUtilsExt.copyProperties(taskResult, info);
        BeanUtilsExt.copyProperties(taskResult, bundle);

        info.copyDeviceToSelective(taskResult);
        // The id is restored after the copies, so the update targets the stored row.
        taskResult.setId(resultId);
        taskResult.setTaskId(task.getId());
        taskResult.setTaskPackageId(bundle.getId());
        info.copyDeviceToSelective(taskResult);
        taskResult.setTaskEndState(task.getState());
        taskResult.setTaskCreatedDate(new Date());
        taskResultDao.updateById(taskResult);

        CefDialog cefDialog = currentDialog.get();
        if(cefDialog != null) {

            JfxCefUtils.dispatchEvent(cefDialog, new CustomEvent(MODULE_NAME, "refreshTaskRow", taskResult));
        }
    }

    /**
     * 处理任务进度改变事件
     *
     */
    public void handleTaskProgressEvent(BaseTask<?, TaskInfoDTO> task, int progress) {
        // Task progress goes only to the dialog, keyed by package id and task id.
        final Map<String, Object> map = new HashMap<>();
        map.put("taskPackageId", task.getInfo().getPId());
        map.put("taskId", task.getId());
        map.put("progress", progress);

        CefDialog cefDialog = currentDialog.get();
        if(cefDialog != null) {

            JfxCefUtils.dispatchEvent(cefDialog, new CustomEvent(MODULE_NAME, "refreshTaskProgress", map));
        }
    }


    /**
     * A missing row skips the update, but the dialog event is still sent, with a null payload.
     */
    public void handleTaskCancelEvent(BaseTask<?, TaskInfoDTO> task) {
        final TaskInfoDTO info = task.getInfo();

        final String resultId = info.getTaskResultId();
        final TaskResult taskResult = taskResultDao.getById(resultId);
        if (taskResult != null) {
            taskResult.setTaskEndState(BaseTask.State.CANCELED);
            taskResultDao.updateById(taskResult);
        }

        CefDialog cefDialog = currentDialog.get();
        if(cefDialog != null) {

            JfxCefUtils.dispatchEvent(cefDialog, new CustomEvent(MODULE_NAME, "refreshTaskEnd", taskResult));
        }
    }

    /**
     * A missing row stops here with no dialog event. A null exception message becomes a fixed
     * label. Without an exception, any reason already stored is kept.
     */
    public void handleTaskAbortEvent(BaseTask<?, TaskInfoDTO> task) {
        final TaskInfoDTO info = task.getInfo();

        final String resultId = info.getTaskResultId();
        final TaskResult taskResult = taskResultDao.getById(resultId);
        if (taskResult == null) {
            return;
        }

        Exception exception = task.getException();
        if (exception != null) {
            taskResult.setTaskAbortReason(ObjectUtil.defaultIfNull(exception.getMessage(), "未知异常"));
        }
        taskResult.setTaskEndState(BaseTask.State.ABORTED);
        taskResultDao.updateById(taskResult);

        CefDialog cefDialog = currentDialog.get();
        if(cefDialog != null) {

            JfxCefUtils.dispatchEvent(cefDialog, new CustomEvent(MODULE_NAME, "refreshTaskEnd", taskResult));
        }
    }

    /**
     * 处理任务完成事件
     *
     */
    public void handleTaskCompletedEvent(BaseTask<?, TaskInfoDTO> baseTask) {

        // Every task built here is an online task, and AbstractOnlineTask must be an
        // AbstractOfflineTask subtype since setDriverScript accepts it, so the cast holds for
        // them.
        final AbstractOfflineTask<?, TaskInfoDTO> task = (AbstractOfflineTask<?, TaskInfoDTO>) baseTask;
        final TaskInfoDTO info = task.getInfo();
        final TaskBundle bundle = info.getTaskBundle();

        final String resultId = info.getTaskResultId();
        final TaskResult taskResult = taskResultDao.getById(resultId);

        BeanUtilsExt.copyProperties(taskResult, info);
        BeanUtilsExt.copyProperties(taskResult, bundle);

        info.copyDeviceToSelective(taskResult);

        taskResult.setId(resultId);
        taskResult.setTaskId(task.getId());
        taskResult.setTaskPackageId(bundle.getId());
        info.copyDeviceToSelective(taskResult);
        // The template id and version are recorded when a template is present. Unlike the begin
        // handler, the created date is left as it is.
        if (!Objects.isNull(info.getTemplate())) {
            taskResult.setAppPluginId(info.getTemplate().getId());
            taskResult.setAppPluginVersion(info.getTemplate().getVersion());
        }
        taskResult.setTaskType(bundle.getType());
        taskResult.setUserType(bundle.getUserType());
        taskResult.setTaskEndState(task.getState());

        // The dialog receives a view object built from the live task, with device details, rather
        // than the stored row.
        TaskResultVo taskResultVo = toTaskResultVo(baseTask);

        taskResultDao.updateById(taskResult);

        CefDialog cefDialog = currentDialog.get();
        if(cefDialog != null) {

            JfxCefUtils.dispatchEvent(cefDialog, new CustomEvent(MODULE_NAME, "refreshTaskRow", taskResultVo));
        }
    }

    /**
     * Device fields are filled only when the info has a device. The log upload state starts as an
     * empty string. The abort reason is the exception message, or null when there is no exception.
     */
    private TaskResultVo toTaskResultVo(BaseTask<?, TaskInfoDTO> task) {
        final TaskResultVo taskResultVo = new TaskResultVo();
        taskResultVo.setTaskId(task.getId());
        taskResultVo.setTaskEndState(task.getState().getText());

        final TaskInfoDTO info = task.getInfo();
        info.opDevice().ifPresent(dev -> {
            taskResultVo.setDeviceName(dev.getName());
            taskResultVo.setDeviceType(DeviceType.get(dev.getType()).getText());
            taskResultVo.setDeviceModel(dev.getModel());
            taskResultVo.setDeviceIp(dev.getIp());
            taskResultVo.setSerialNumber(dev.getSerialNumber());
        });
        taskResultVo.setDeviceId(info.getDeviceId());
        taskResultVo.setTaskPackageId(info.getTaskBundle().getId());
        taskResultVo.setLogUploadState("");
        taskResultVo.setTaskAbortReason(task.getException() != null ? task.getException().getMessage() : null);
        return taskResultVo;
    }

    /**
     * 处理扩展数据获取事件
     *
     */
    public Map<String, Object> handleCustomTemplateExtendDataGetter(TemplateEntry template, BaseTask<?, TaskInfoDTO> tk) {
        final TaskInfoDTO taskInfoDTO = tk.getInfo();
        final Map<String, Object> map = new HashMap<>();
        map.put("string.customizedTemplateId", template.getId());
        map.put("string.customizedTemplateName", template.getName());
        map.put("file.customizedTemplate", new File(template.getClientAbsolutePath()));
        TaskInitializer.copyTo(taskInfoDTO, map);
        return map;
    }

    public Map<String, Object> handleExtendDataGetter(BaseTask<?, TaskInfoDTO> tk) {
        final TaskInfoDTO taskInfoDTO = tk.getInfo();
        final Map<String, Object> map = new HashMap<>();
        TaskInitializer.copyTo(taskInfoDTO, map);
        return map;
    }

    /**
     * Re-registers the current user's scheduled packages still in TIMING. Only their ids are
     * selected, and each is rebuilt on its own, so one failure affects only that package.
     */
    public void reloadTimingPackage() {
        final UserDto user = UserUtils.get();
        if (user == null || StringUtils.isBlank(user.getUserId())) {
            return;
        }
        final Path workspace = Paths.get("workspace", user.getUserId(), "log-collect", "task-package");

        final List<String> list = taskPackageHistoryDao.createLambdaQuery()
                .andEq(TaskPackageHistory::getUserId, user.getId())
                .andEq(TaskPackageHistory::getType, TaskPackageType.LOG_COLLECT_SCHEDULED)
                .andEq(TaskPackageHistory::getState, TaskBundleState.TIMING)
                .select(TaskPackageHistory::getId).stream()
                .map(TaskPackageHistory::getId)
                .collect(Collectors.toList());

        for (final String id : list) {
            reloadSingleTimingPackage(user, workspace, id);
        }
    }

    /**
     * Rebuilds one scheduled package from bundle-meta.bin and bundle-task-meta.bin, both read
     * through InvertByteInputStream. The bundle fields come from a JSON TaskBundleMeta, and the
     * state is forced back to TIMING. Any failure deletes the history row, while the folder on
     * disk is left.
     */
    private void reloadSingleTimingPackage(UserDto user, Path workspace, String id) {
        Path bundleFolder = Paths.get(workspace.toString(), id);
        final Path bundleMetaFile = Paths.get(bundleFolder.toString(), "bundle-meta.bin");
        final Path taskMetaFile = Paths.get(bundleFolder.toString(), "bundle-task-meta.bin");
        try (InputStream inputStream = new InvertByteInputStream(Files.newInputStream(bundleMetaFile));
             BufferedReader taskMetaReader = new BufferedReader(
                     new InputStreamReader(
                             new InvertByteInputStream(Files.newInputStream(taskMetaFile)),
                             StandardCharsets.UTF_8))
        ) {
            TaskBundle taskBundle = new TaskBundle(); BeanUtilsExt.copyProperties(taskBundle, JsonUtils.toBean(IOUtils.toString(inputStream, StandardCharsets.UTF_8.name()), com.prirarix.pctool.plugins.inspect.domain.TaskBundleMeta.class));

            taskBundle.setState(TaskBundleState.TIMING);

            taskBundle.addStateListener(this::handleTaskBundleStateEvent);
            taskBundle.addProgressListener(this::handleTaskBundleProgressEvent);

            String line;
            Map<String, String> deviceTemplateIdMap = new HashMap<>();
            // Each non-blank line is a JSON object with deviceId and templateId. A repeated
            // deviceId keeps its last line, and only the device ids are used below.
            while ((line = taskMetaReader.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                Map<String, String> object = JsonUtils.toMap(line, String.class, String.class);
                String deviceId = object.get("deviceId");
                String templateId = object.get("templateId");
                deviceTemplateIdMap.put(deviceId, templateId);
            }
            // Devices are loaded by those ids; an id with no stored device yields no task.
            final List<Device> devices = deviceDao.createLambdaQuery()
                    .andIn(BaseEntity::getId, deviceTemplateIdMap.keySet())
                    .select();
            final List<DeviceDTO> deviceDTOS = deviceService.listDeviceDTOs(devices);
            List<String> commandList = null;
            final Path commandPath = Paths.get(bundleFolder.toString(), COMMAND_TXT);
            if (FileUtil.exist(commandPath.toFile())) {
                // command.txt is read with the platform charset here but written as UTF-8
                // elsewhere. A package without command.txt is rebuilt as collectType 1, taking
                // its rules from each device's template.
                commandList = FileUtil.readLines(commandPath.toAbsolutePath().toString(),
                        Charset.defaultCharset());
            }
            // Packages without command.txt, or with an empty one, are rebuilt as collectType 1
            // from the templates. Otherwise the stored commands are run.
            final List<BaseTask<?, TaskInfoDTO>> tasks = createTaskBundleTasks(user, deviceDTOS, taskBundle, commandList,
                    CollectionUtils.isEmpty(commandList) ? 1 : 0);
            // With no buildable task the package is not scheduled, and its row stays TIMING.
            if (tasks.isEmpty()) {
                return;
            }
            taskBundle.setTasks(tasks);
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime scheduledTime = taskBundle.getScheduledTime();
            // 根据重复类型重新计算定时结束时间与重复间隔
            if (taskBundle.getRepeat() != null) {
                // A repeating package runs with no end and the dispatcher's tick minutes for its
                // repeat type. NOT_REPEAT clears the end time and interval. A null repeat keeps
                // the values from the metadata.
                if (taskBundle.getRepeat() != ScheduleRepeat.NOT_REPEAT) {
                    taskBundle.setScheduledEndTime(LocalDateTime.MAX);
                    taskBundle.setRepeatMinutes(TaskDispatcher.getTickMinutes(taskBundle.getRepeat()));
                } else {
                    taskBundle.setScheduledEndTime(null);
                    taskBundle.setRepeatMinutes(0L);
                }
            }
            // Repeating packages are always rescheduled. A one-shot package is rescheduled only if
            // its time is now or later. For example, one set for 09:00 and reloaded at 10:00 is
            // skipped.
            if (taskBundle.getRepeatMinutes() > 0 || !scheduledTime.isBefore(now)) {
                TaskDispatcher.INSTANCE.addScheduledBundle(taskBundle,
                        this::createNewTaskBundleFromScheduledBundle, false);
            }
        } catch (Exception exp) {
            // Any error while reading or rebuilding, such as a missing meta file or bad JSON,
            // deletes this package's history row.
            taskPackageHistoryDao.createLambdaQuery()
                    .andEq(TaskPackageHistory::getId, id)
                    .delete();
            LOGGER.error("加载定时任务失败，删除该任务:{}", id, exp);
        }
    }
}
