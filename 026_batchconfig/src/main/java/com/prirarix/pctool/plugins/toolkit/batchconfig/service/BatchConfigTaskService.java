/*
 * Runs batch configuration bundles and keeps the in-memory registries of running tasks, active
 * bundles and pending scheduled bundles. A scheduled bundle goes through startScheduledBundle,
 * which works out a delay and registers a timer in scheduledBundleMap. When the timer fires, a
 * one-shot bundle runs itself, while a repeating bundle is copied into a new bundle with its own
 * database rows; either way the bundle runs through startTaskBundle. Task and bundle listeners
 * then write state to the database, record statistics and push events to the change-scene window.
 * When a bundle finishes, fireActiveScheduledBundleEvent schedules the next run of its scheduled
 * parent. Scheduled bundles are also written to local files so
 * reloadAllScheduledTaskBundleFormLocal can rebuild them for the logged-in user.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.event.InspectPointEvent;
import com.prirarix.pctool.crt.extension.inspect.feature.CliOnlineTask;
import com.prirarix.pctool.crt.io.InvertByteInputStream;
import com.prirarix.pctool.crt.io.InvertByteOutputStream;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.MachineAgentDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskBundleDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskInfoDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigScheduleTaskBaseInfoDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigTaskInfoDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskBundle;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskInfo;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleState;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleType;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.misc.TaskBundle;
import com.prirarix.pctool.plugins.toolkit.batchconfig.misc.TaskBundleMeta;
import com.prirarix.pctool.plugins.toolkit.batchconfig.misc.WindowManager;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigCmdTask;
import com.prirarix.pctool.common.util.id.IdGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量配置任务服务接口类
 */
@Singleton
@Creatable
public class BatchConfigTaskService implements InspectPointEvent<CliOnlineTask<BatchConfigTaskInfoDto>, BatchConfigTaskInfoDto> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigTaskService.class);

    @Inject
    protected MachineAgentDao machineAgentDao;
    @Inject
    private DeviceDao deviceDao;
    @Inject
    private BatchConfigTaskBundleDao batchConfigTaskBundleDao;
    @Inject
    private BatchConfigTaskInfoDao batchConfigTaskInfoDao;
    @Inject
    private BatchConfigTaskStatService batchConfigTaskStatService;

    /**
     * Running tasks keyed by task id. Entries are added and removed only by the two callbacks that
     * startTaskBundle passes to TaskBundle.start, and hasRunningTask and isDeviceOnTask read from
     * this map.
     */
    private final Map<String, BatchConfigCmdTask> taskMap = new ConcurrentHashMap<>();
    /**
     * Bundles currently executing, keyed by bundle id. An entry is removed when the bundle reaches
     * COMPLETED, COMPLETED_WITH_DIRTY or CANCEL.
     */
    private final Map<String, TaskBundle> taskBundleMap = new ConcurrentHashMap<>();
    /**
     * Scheduled parent bundle id mapped to its pending timer. The scheduled callbacks check
     * whether the entry is present before they run, so removing the entry is what stops further
     * runs.
     */
    private final Map<String, DispatchMeta> scheduledBundleMap = new ConcurrentHashMap<>();

    /**
     * Returns a read-only view that still reflects later changes to the map.
     */
    public Map<String, TaskBundle> getTaskBundleMap() {
        return Collections.unmodifiableMap(taskBundleMap);
    }

    public Map<String, BatchConfigCmdTask> getTaskMap() {
        return Collections.unmodifiableMap(taskMap);
    }

    public BatchConfigCmdTask getTask(String taskId) {
        return taskMap.get(taskId);
    }

    /**
     * Scans every running task and returns true as soon as one task's device id is in the given
     * list.
     */
    public boolean isDeviceOnTask(List<String> ids) {
        return taskMap.values().stream().anyMatch(it -> ids.contains(it.getInfo().getDeviceId()));
    }

    public boolean hasRunningTask() {
        return !taskMap.isEmpty();
    }

    /**
     * 检查系统上的任务数量是否过多（并且我们正在做任务创建与启动）
     *
     * @return true - 过多 false - 不多
     */
    public boolean tooManyTask() {
        // Each bundle counts as min(100, concurrency, task count), and the method returns true
        // when the total is over 100. Example: bundles with concurrency 50 and 80 tasks, and
        // concurrency 60 and 40 tasks, give 50 + 40 = 90, so false; a third bundle with
        // concurrency 20 and 30 tasks brings the total to 110, so true.
        return 100 < taskBundleMap.values().stream()
                                  .mapToInt(it -> Math.min(100,
                                          Math.min(it.getConcurrent(), it.getTasks().size()))).sum();
    }

    /**
     * 检查某个设备是否已经在任务包中在执行任务
     *
     * @param bundleId 任务包id
     * @param deviceId 设备id
     * @return true - 正在执行 false - 没有
     */
    public boolean isOnTaskByDeviceId(String bundleId, String deviceId) {
        // Finds the non-deleted task row for this bundle and device. Whether that task is running
        // is decided by its id being in taskMap, not by the state stored in the row.
        BatchConfigTaskInfo info = batchConfigTaskInfoDao.createLambdaQuery()
                                                         .andEq(BatchConfigTaskInfo::getBundleId, bundleId)
                                                         .andEq(BatchConfigTaskInfo::getDeviceId, deviceId)
                                                         .andEq(BatchConfigTaskInfo::getDeleted, false)
                                                         .single();
        if (info == null) {
            return false;
        }
        return taskMap.containsKey(info.getId());
    }

    /**
     * Loads the current user's non-deleted SCHEDULED bundles that are in TIMING state. It does
     * nothing when no user is logged in or the user id is blank.
     */
    public void reloadAllScheduledTaskBundleFormLocal() {
        UserDto user = UserUtils.get();
        if (user == null || StringUtils.isBlank(user.getUserId())) {
            return;
        }
        List<String> list = batchConfigTaskBundleDao.createLambdaQuery()
                                                    .andEq(BatchConfigTaskBundle::getCreatedBy, user.getUserId())
                                                    .andEq(BatchConfigTaskBundle::getType, TaskBundleType.SCHEDULED)
                                                    .andEq(BatchConfigTaskBundle::getState, TaskBundleState.TIMING)
                                                    .andEq(BatchConfigTaskBundle::getDeleted, false)
                                                    .select(BatchConfigTaskBundle::getId)
                                                    .stream()
                                                    .map(BatchConfigTaskBundle::getId)
                                                    .collect(Collectors.toList());
        for (String id : list) {
            reloadSingleScheduledTaskBundle(user, id);
        }
    }

    private void reloadSingleScheduledTaskBundle(UserDto user, String bundleId) {
        // Both files are read from a folder under the user's batch config directory, named by the
        // bundle id.
        Path bundleFolder = Paths.get(BatchConfigConstants.getBatchConfigDir(user.getUserId()), bundleId);
        Path bundleMetaFile = Paths.get(bundleFolder.toString(), "bundle-meta.bin");
        Path taskMetaFile = Paths.get(bundleFolder.toString(), "bundle-task-meta.bin");
        // The meta file is read through InvertByteInputStream, the counterpart of the
        // InvertByteOutputStream that saveScheduledBundleToLocal writes with. The task file is
        // plain UTF-8 text.
        try (InputStream inputStream = new InvertByteInputStream(Files.newInputStream(bundleMetaFile));
             BufferedReader taskMetaReader = new BufferedReader(new InputStreamReader(Files.newInputStream(taskMetaFile), StandardCharsets.UTF_8))) {
            // the file holds a TaskBundleMeta (see saveScheduledBundleToLocal): read it as one, then take its values
            TaskBundle taskBundle = new TaskBundle();
            BeanUtilsExt.copyProperties(taskBundle, JsonUtils.toBean(IOUtils.toString(inputStream, StandardCharsets.UTF_8.name()), TaskBundleMeta.class));
            // State and type are forced here whatever the file holds.
            taskBundle.setState(TaskBundleState.TIMING);
            taskBundle.setType(TaskBundleType.SCHEDULED);

            // Each non-blank line is one device's JSON entry. The map is keyed by device id, so a
            // later line for the same device replaces an earlier one.
            Map<String, BatchConfigScheduleTaskBaseInfoDto> deviceTaskMap = new HashMap<>();
            String line;
            while ((line = taskMetaReader.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                BatchConfigScheduleTaskBaseInfoDto object = JsonUtils.toBean(line, BatchConfigScheduleTaskBaseInfoDto.class);
                deviceTaskMap.put(object.getDeviceId(), object);
            }

            // Tasks are built from the database rows of the bundle. With no rows, or no surviving
            // devices, the bundle is left unloaded and nothing is scheduled.
            List<BatchConfigCmdTask> tasks = createTaskBundleTasks(deviceTaskMap, taskBundle);
            if (tasks.isEmpty()) {
                return;
            }
            taskBundle.setTasks(tasks);

            LocalDateTime now = LocalDateTime.now();
            LocalDateTime scheduledTime = taskBundle.getScheduledTime();
            // A one-shot bundle whose time passed while it was not loaded is marked
            // TIMING_COMPLETED in the database and is not scheduled. A repeating bundle instead
            // goes to startScheduledBundle, which moves its time forward.
            if (taskBundle.getRepeatMinutes() <= 0 && scheduledTime.isBefore(now)) {
                BatchConfigTaskBundle update = new BatchConfigTaskBundle();
                update.setState(TaskBundleState.TIMING_COMPLETED);
                update.setElapsedSeconds(0);
                update.setEndTime(new Date());
                batchConfigTaskBundleDao.createLambdaQuery().andEq(BatchConfigTaskBundle::getId, taskBundle.getId())
                                        .updateSelective(update);
                return;
            }
            // saveToLocal is false because the local files already exist.
            startScheduledBundle(taskBundle, false);
        } catch (Exception exp) {
            // Each bundle's failure is caught and logged on its own, so the remaining bundles
            // still load.
            LOGGER.error(BatchConfigNLSMessage.batch_config_load_scheduled_task_failed, bundleId, exp);
        }
    }

    /**
     * Builds one BatchConfigCmdTask per stored task row whose device still exists, using the
     * device URI, an optional agent URI, commands from the map and a driver script from the
     * device's template. A template or command-file failure throws BusinessException, and the
     * whole list is dropped.
     */
    private List<BatchConfigCmdTask> createTaskBundleTasks(Map<String, BatchConfigScheduleTaskBaseInfoDto> deviceCommandsMap, TaskBundle taskBundle)
            throws URISyntaxException {
        List<Device> devices = deviceDao.createLambdaQuery()
                                        .andIn(Device::getId, deviceCommandsMap.keySet())
                                        .select();
        Map<String, Device> deviceMap = devices.stream()
                                               .collect(Collectors.toMap(Device::getId, Function.identity()));
        List<BatchConfigTaskInfo> taskInfos = batchConfigTaskInfoDao.listByBundleId(taskBundle.getId());
        List<BatchConfigCmdTask> tasks = new ArrayList<>(taskInfos.size());
        for (BatchConfigTaskInfo info : taskInfos) {
            BatchConfigTaskInfoDto infoDto = new BatchConfigTaskInfoDto();
            BeanUtil.copyProperties(info, infoDto);
            infoDto.setTaskBundle(taskBundle);
            Device device = deviceMap.get(info.getDeviceId());
            // Rows whose device no longer exists are skipped.
            if (device == null) {
                continue;
            }
            String url = DeviceLoginService.buildUriAuto(device);
            URI agentUri = null;
            // The agent URI is set only when the device has an agent id and that agent row is
            // found; otherwise it stays null.
            if (StringUtils.isNotBlank(device.getMachineAgentId())) {
                MachineAgent agent = machineAgentDao.getAgentById(device.getMachineAgentId());
                if (agent != null) {
                    agentUri = new URI(DeviceLoginService.buildAgentUri(agent, device.getEncoding()));
                }
            }
            BatchConfigCmdTask task = new BatchConfigCmdTask(infoDto, new URI(url), agentUri);
            BatchConfigScheduleTaskBaseInfoDto taskBaseInfoDto = deviceCommandsMap.get(info.getDeviceId());
            // Bundle-level auto-save and command interval override the task's own values only when
            // they are set.
            if (taskBundle.getAutoSave() != null) {
                task.setAutoSave(taskBundle.getAutoSave());
            }
            if (taskBundle.getCommandExecuteIntervalSeconds() != null) {
                task.setCommandExecuteIntervalSeconds(taskBundle.getCommandExecuteIntervalSeconds());
            }
            task.setCommands(taskBaseInfoDto.getCommands());
            try {
                Optional<TemplateDto> templateDtoOpt = TemplateBsonDataLoader.getInstance().getTemplateById(device.getPluginId());
                templateDtoOpt.ifPresent(templateDto -> task.setDriverScript(templateDto.getDriverEntry().getScript()));
            } catch (Exception e) {
                throw new BusinessException(BatchConfigNLSMessage.batch_config_load_template_driver_exception, e);
            }

            // Each task works in <batch config dir>/<bundle id>/tasks/<index>; for example, the
            // task with index 3 uses the folder tasks/3.
            Path workspace = Paths.get(BatchConfigConstants.getBatchConfigDir(), taskBundle.getId());
            File taskFolder = Paths.get(workspace.toString(), "tasks",
                    String.valueOf(info.getIndex())).toFile();
            task.setWorkspace(taskFolder);
            // Task events are routed into the bundle, which fires its own progress and state
            // events from them.
            task.addProgressChangeListener(taskBundle::fireTaskProgressEvent);
            task.addStateChangeListener(taskBundle::fireTaskStateEvent);
            try {
                // Commands are written into the workspace before the task is returned, so a
                // failure here stops the list from being built.
                task.writeCommandToFile();
            } catch (Exception e) {
                throw new BusinessException(BatchConfigNLSMessage.batch_config_write_config_failed, e);
            }
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * For a running bundle, it sets CANCELING and cancels only tasks still in STANDBY, so tasks
     * already running reach their own end. Otherwise it treats the id as a pending scheduled
     * bundle.
     */
    public void cancelTaskBundle(String id) {
        TaskBundle taskBundle = taskBundleMap.get(id);
        if (taskBundle != null) {
            taskBundle.setState(TaskBundleState.CANCELING);
            for (BatchConfigCmdTask batchConfigCmdTask : taskBundle.getTasks()) {
                if (batchConfigCmdTask.getState() == BaseTask.State.STANDBY) {
                    batchConfigCmdTask.cancel();
                }
            }
            return;
        }
        // Removing the entry first means a callback that fires anyway finds no entry and returns.
        // The future is cancelled without interrupting a run in progress.
        DispatchMeta dispatchMeta = scheduledBundleMap.remove(id);
        if (dispatchMeta == null) {
            return;
        }
        dispatchMeta.scheduledFuture.cancel(false);
        dispatchMeta.scheduledBundle.setState(TaskBundleState.CANCEL);
    }

    /**
     * Registers the bundle and its listeners before starting it. Of the two callbacks, the first
     * adds each task to taskMap and attaches this service's task listeners, and the second removes
     * the task from taskMap.
     */
    public void startTaskBundle(TaskBundle taskBundle) {
        taskBundleMap.put(taskBundle.getId(), taskBundle);
        taskBundle.addStateListener(this::handleTaskBundleStateEvent);
        taskBundle.addProgressListener(this::handleTaskBundleProgressEvent);
        taskBundle.start(task -> {
            taskMap.put(task.getId(), task);
            task.addProgressChangeListener(this::handleTaskProgressEvent);
            task.addStateChangeListener(this::handleTaskStateEvent);
        }, task -> {
            taskMap.remove(task.getId());
        });
    }

    /**
     * Works out the delay to the next run. One-shot examples: a time already past gives 1 second;
     * a time of 10:30 with now 10:00 gives 1800 seconds. Repeating example: scheduled 08:00,
     * repeat 60 minutes, now 10:15 steps to 09:00, 10:00, then 11:00, giving 2700 seconds. If the
     * end time were 10:45, the bundle would be set to TIMING_COMPLETED and nothing would be
     * scheduled.
     */
    public void startScheduledBundle(TaskBundle scheduledBundle, boolean saveToLocal) throws BusinessException {
        if (CollectionUtils.isEmpty(scheduledBundle.getTasks())) {
            return;
        }
        scheduledBundle.setState(TaskBundleState.TIMING);
        scheduledBundle.addStateListener(this::handleTaskBundleStateEvent);
        // Only SCHEDULED bundles are written to local files, and only when the caller asks for it.
        if (saveToLocal && scheduledBundle.getType() == TaskBundleType.SCHEDULED) {
            try {
                saveScheduledBundleToLocal(scheduledBundle);
            } catch (IOException e) {
                throw new BusinessException(e);
            }
        }
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime scheduledTime = scheduledBundle.getScheduledTime();
        long tick = scheduledBundle.getRepeatMinutes();
        long tickSeconds;
        if (tick <= 0) {
            if (scheduledTime.isBefore(now)) {
                tickSeconds = 1;
            } else {
                tickSeconds = scheduledTime.atZone(ZoneId.systemDefault()).toEpochSecond() -
                        now.atZone(ZoneId.systemDefault()).toEpochSecond();
            }
        } else {
            while (scheduledTime.isBefore(now)) {
                scheduledTime = scheduledTime.plusMinutes(tick);
            }
            if (scheduledTime.isAfter(scheduledBundle.getScheduledEndTime())) {
                scheduledBundle.setState(TaskBundleState.TIMING_COMPLETED);
                return;
            }
            tickSeconds = scheduledTime.atZone(ZoneId.systemDefault()).toEpochSecond() -
                    now.atZone(ZoneId.systemDefault()).toEpochSecond();
        }
        // When the timer fires, a repeating bundle is copied into a new bundle so the parent stays
        // as the template, while a one-shot bundle runs itself. The scheduled id links the running
        // bundle back to its parent for fireActiveScheduledBundleEvent.
        ScheduledFuture<?> future = ThreadUtils.schedule(() -> {
            if (!scheduledBundleMap.containsKey(scheduledBundle.getId())) {
                return;
            }
            TaskBundle newOne;
            if (tick > 0) {
                newOne = copyFromScheduledBundle(scheduledBundle);
            } else {
                newOne = scheduledBundle;
            }
            taskBundleMap.put(newOne.getId(), newOne);
            newOne.setScheduledId(scheduledBundle.getId());
            newOne.setType(TaskBundleType.DEFAULT);
            newOne.setState(TaskBundleState.PROGRESS);
            newOne.setBeginTime(new Date());
            startTaskBundle(newOne);

            CefWindow changeSceneWindow = WindowManager.getChangeSceneWindow();
            if (changeSceneWindow != null) {
                JfxCefUtils.dispatchEvent(changeSceneWindow, new CustomEvent("batch-config", "resetTaskBundleList"));
            }
        }, tickSeconds, TimeUnit.SECONDS);
        // The future is stored next to the bundle so cancelTaskBundle and
        // fireActiveScheduledBundleEvent can stop or replace it.
        scheduledBundleMap.put(scheduledBundle.getId(), new DispatchMeta(scheduledBundle, future));

        CefWindow window = WindowManager.getChangeSceneWindow();
        if (window != null) {
            JfxCefUtils.dispatchEvent(window, new CustomEvent("batch-config", "resetTaskBundleList"));
        }
    }

    /**
     * 将定时任务启动的新定时任务包以刚刚开始执行的角度实现数据复制
     *
     * @param scheduledBundle 定时任务包
     * @return 新创建的普通任务包
     */
    private TaskBundle copyFromScheduledBundle(TaskBundle scheduledBundle) {
        // Stored task rows are mapped by index. Two rows with the same index make Collectors.toMap
        // throw IllegalStateException.
        BatchConfigTaskBundle oldBundleInfo = batchConfigTaskBundleDao.getById(scheduledBundle.getId());
        List<BatchConfigTaskInfo> oldTaskInfos = batchConfigTaskInfoDao.listByBundleId(scheduledBundle.getId());
        Map<Integer, BatchConfigTaskInfo> oldTaskInfoMap = oldTaskInfos.stream().collect(Collectors.toMap(BatchConfigTaskInfo::getIndex, Function.identity()));

        TaskBundle newOne = new TaskBundle();
        TaskBundleMeta newMeta = new TaskBundleMeta();
        // Copying through TaskBundleMeta carries over only the properties that TaskBundleMeta has.
        BeanUtil.copyProperties(scheduledBundle, newMeta);
        BeanUtil.copyProperties(newMeta, newOne);
        String newBundleId = IdGenerator.getId1();
        newOne.setId(newBundleId);
        newOne.setType(TaskBundleType.DEFAULT);

        List<BatchConfigCmdTask> newTasks = new ArrayList<>();
        List<BatchConfigTaskInfo> newTaskInfos = new ArrayList<>();
        List<BatchConfigCmdTask> tasks = scheduledBundle.getTasks();
        for (BatchConfigCmdTask oldTask : tasks) {
            // Each copied task gets a new snowflake id. The parent's stored row object is reused
            // as the new row, with its id, bundle id, state ACTIVE and an empty error message set
            // on it.
            String id = IdUtil.getSnowflakeNextIdStr();
            BatchConfigTaskInfoDto infoDto = new BatchConfigTaskInfoDto();
            BeanUtil.copyProperties(oldTask.getInfo(), infoDto);
            infoDto.setId(id);
            infoDto.setTaskBundle(newOne);
            infoDto.setBundleId(newBundleId);

            BatchConfigTaskInfo oldTaskInfo = oldTaskInfoMap.get(infoDto.getIndex());
            // If a task's index has no stored row, the copy fails and no new bundle is created.
            if (oldTaskInfo == null) {
                throw new BusinessException(BatchConfigNLSMessage.batch_config_data_exception);
            }
            oldTaskInfo.setId(id);
            oldTaskInfo.setBundleId(newBundleId);
            oldTaskInfo.setState(BaseTask.State.ACTIVE);
            oldTaskInfo.setErrorMsg("");
            newTaskInfos.add(oldTaskInfo);

            BatchConfigCmdTask newTask = new BatchConfigCmdTask(infoDto, oldTask.getUri(), oldTask.getAgentUri());
            newTask.setCommands(oldTask.getCommands());
            newTask.setDriverScript(oldTask.getDriverScript());
            if (newOne.getAutoSave() != null) {
                newTask.setAutoSave(newOne.getAutoSave());
            }
            if (newOne.getCommandExecuteIntervalSeconds() != null) {
                newTask.setCommandExecuteIntervalSeconds(newOne.getCommandExecuteIntervalSeconds());
            }
            // The workspace is under the new bundle id, so separate runs do not share task
            // folders.
            Path workspace = Paths.get(BatchConfigConstants.getBatchConfigDir(), newBundleId);
            File taskFolder = Paths.get(workspace.toString(), "tasks",
                    String.valueOf(infoDto.getIndex())).toFile();
            newTask.setWorkspace(taskFolder);
            newTask.addProgressChangeListener(newOne::fireTaskProgressEvent);
            newTask.addStateChangeListener(newOne::fireTaskStateEvent);
            try {
                newTask.writeCommandToFile();
            } catch (Exception e) {
                throw new BusinessException(BatchConfigNLSMessage.batch_config_write_config_failed, e);
            }
            newTasks.add(newTask);
        }
        newOne.setTasks(newTasks);

        // The parent's bundle row is reused as the new row, with its type, state, times, failure
        // count and elapsed seconds reset.
        oldBundleInfo.setId(newBundleId);
        oldBundleInfo.setType(TaskBundleType.DEFAULT);
        oldBundleInfo.setState(TaskBundleState.PROGRESS);
        oldBundleInfo.setCreatedTime(new Date());
        oldBundleInfo.setBeginTime(oldBundleInfo.getCreatedTime());
        oldBundleInfo.setEndTime(null);
        oldBundleInfo.setDeviceFailedCount(0);
        oldBundleInfo.setElapsedSeconds(0);
        String taskName = oldBundleInfo.getTaskName();
        // The text after the last '-' is replaced by a yyyyMMddHHmmss timestamp, so "nightly-old"
        // becomes "nightly-" followed by the timestamp. A null name or a name without '-' gets the
        // default prefix message plus the timestamp.
        int spliter = ObjectUtil.defaultIfNull(taskName, "").lastIndexOf("-");
        if (spliter > -1) {
            String substring = taskName.substring(0, spliter);
            oldBundleInfo.setTaskName(substring + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        } else {
            oldBundleInfo.setTaskName(
                    BatchConfigNLSMessage.batch_config_delivery_operations_toolbox_line + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        }
        // The bundle row and its task rows are inserted in one transaction. A failure rolls back,
        // ignores any rollback error and throws BusinessException, so no new bundle is returned.
        try {
            DSTransactionManager.start();
            batchConfigTaskBundleDao.insert(oldBundleInfo);
            batchConfigTaskInfoDao.insertBatch(newTaskInfos);
            DSTransactionManager.commit();
        } catch (Exception e) {
            try {
                DSTransactionManager.rollback();
            } catch (SQLException ignored) {
            }
            throw new BusinessException(BatchConfigNLSMessage.batch_config_task_execution_data_save_failed, e);
        }
        return newOne;
    }

    /**
     * Writes the bundle's TaskBundleMeta as JSON through InvertByteOutputStream. It then writes
     * one JSON line per task holding deviceId and commands, which is the format
     * reloadSingleScheduledTaskBundle reads back.
     */
    public void saveScheduledBundleToLocal(TaskBundle bundle) throws IOException {
        Path workspace = Paths.get(BatchConfigConstants.getBatchConfigDir(), bundle.getId());
        Path bundleMetaFile = Paths.get(workspace.toString(), "bundle-meta.bin");
        Path taskMetaFile = Paths.get(workspace.toString(), "bundle-task-meta.bin");

        Files.createDirectories(workspace);
        try (OutputStream outputStream = new InvertByteOutputStream(Files.newOutputStream(bundleMetaFile))) {
            TaskBundleMeta meta = new TaskBundleMeta();
            BeanUtilsExt.copyProperties(meta, bundle);
            outputStream.write(JsonUtils.toJson(meta).getBytes(StandardCharsets.UTF_8));
        }

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(taskMetaFile), StandardCharsets.UTF_8))) {
            List<BatchConfigCmdTask> tasks = bundle.getTasks();
            for (BatchConfigCmdTask task : tasks) {
                BatchConfigTaskInfoDto info = task.getInfo();
                Map<String, Object> json = new HashMap<>();
                json.put("deviceId", info.getDeviceId());
                json.put("commands", task.getCommands());
                JsonUtils.toJson(json, writer);
                writer.newLine();
            }
        }
    }

    /**
     * ACTIVE, COMPLETED, CANCELED and RECONNECTING update only the stored state, while ABORTED
     * also stores an error message. Any other state writes nothing. ABORTED, CANCELED and
     * COMPLETED are also recorded as statistics.
     */
    public void handleTaskStateEvent(BaseTask<?, BatchConfigTaskInfoDto> task, BaseTask.State state) {
        switch (state) {
            case ACTIVE:
            case COMPLETED:
            case CANCELED:
            case RECONNECTING:
                handleTaskNormalStateEvent(task);
                break;
            case ABORTED:
                handleTaskAbortEvent(task);
                break;
        }
        if (state == BaseTask.State.ABORTED || state == BaseTask.State.CANCELED || state == BaseTask.State.COMPLETED) {
            batchConfigTaskStatService.insertByTask(task);
        }
    }

    /**
     * 处理任务异常退出事件，设置任务的状态和异常信息
     *
     * @param task 现在任务
     */
    private void handleTaskAbortEvent(BaseTask<?, BatchConfigTaskInfoDto> task) {
        // Reads the full row so the update sends the state and, when an exception exists, an error
        // message. A login exception gets a fixed message, another exception gets its message or
        // the unknown-error text, and with no exception the stored message is left as it is.
        BatchConfigTaskInfoDto info = task.getInfo();
        String resultId = info.getId();
        BatchConfigTaskInfo taskResult = batchConfigTaskInfoDao.getById(resultId);
        taskResult.setState(task.getState());
        Exception exception = task.getException();
        if (exception instanceof RiipLoginException) {
            taskResult.setErrorMsg(BatchConfigNLSMessage.batch_config_device_login_failed);
        } else if (exception != null) {
            taskResult.setErrorMsg(StringUtils.defaultIfBlank(exception.getMessage(), BatchConfigNLSMessage.batch_config_unknown_exception));
        }
        batchConfigTaskInfoDao.createLambdaQuery().andEq(BatchConfigTaskInfo::getId, taskResult.getId())
                              .updateSelective(taskResult);
        CefWindow window = WindowManager.getChangeSceneWindow();
        if (window != null) {
            JfxCefUtils.dispatchEvent(window,
                    new CustomEvent("batch-config", "updateTask", taskResult));
        }
    }

    /**
     * 处理任务在开始，取消和完成事件，设置任务的状态
     *
     * @param task 当前任务
     */
    private void handleTaskNormalStateEvent(BaseTask<?, BatchConfigTaskInfoDto> task) {
        BatchConfigTaskInfoDto info = task.getInfo();
        String resultId = info.getId();
        // The row is built with only the id and state, so updateSelective writes the state and
        // leaves every other column alone.
        BatchConfigTaskInfo taskResult = new BatchConfigTaskInfo();
        taskResult.setId(resultId);
        taskResult.setState(task.getState());
        batchConfigTaskInfoDao.createLambdaQuery().andEq(BatchConfigTaskInfo::getId, taskResult.getId())
                              .updateSelective(taskResult);
        CefWindow window = WindowManager.getChangeSceneWindow();
        if (window != null) {
            JfxCefUtils.dispatchEvent(window,
                    new CustomEvent("batch-config", "updateTaskState", taskResult));
        }
    }

    /**
     * 获取任务完成进度
     *
     * @param task     当前任务
     * @param progress 当前进度
     */
    public void handleTaskProgressEvent(BaseTask<?, BatchConfigTaskInfoDto> task, int progress) {
        // Progress is only pushed to the window and is not stored.
        Map<String, Object> map = new HashMap<>();
        map.put("id", task.getId());
        map.put("progress", progress);
        CefWindow window = WindowManager.getChangeSceneWindow();
        if (window != null) {
            JfxCefUtils.dispatchEvent(window,
                    new CustomEvent("batch-config", "updateTaskProcess", map));
        }
    }

    /**
     * 任务包开始，设置任务包状态；任务包结束，保存结果
     *
     * @param bundle 当前任务包
     * @param state  当前状态
     */
    public void handleTaskBundleStateEvent(TaskBundle bundle, TaskBundleState state) {
        // COMPLETED, COMPLETED_WITH_DIRTY and CANCEL also let the scheduled parent plan its next
        // run. Those three states then drop the bundle from taskBundleMap and upload statistics 3
        // seconds later.
        switch (state) {
            case PROGRESS:
                handleTaskBundleActiveEvent(bundle);
                break;
            case COMPLETED:
            case COMPLETED_WITH_DIRTY:
                handleTaskBundleCompletedEvent(bundle, state);
                fireActiveScheduledBundleEvent(bundle);
                break;
            case CANCEL:
                handleTaskBundleCancelEvent(bundle);
                fireActiveScheduledBundleEvent(bundle);
                break;
            case TIMING_COMPLETED:
                handleTaskBundleTimeCompletedEvent(bundle);
                break;
        }
        if (state == TaskBundleState.COMPLETED || state == TaskBundleState.COMPLETED_WITH_DIRTY ||
                state == TaskBundleState.CANCEL) {
            taskBundleMap.remove(bundle.getId());
            ThreadUtils.runLater(batchConfigTaskStatService::uploadTaskStats, 3L, TimeUnit.SECONDS);
        }
    }

    private void handleTaskBundleActiveEvent(TaskBundle bundle) {
        // Bundles without a stored row are ignored.
        BatchConfigTaskBundle history = batchConfigTaskBundleDao.getById(bundle.getId());
        if (history == null) {
            return;
        }
        BatchConfigTaskBundle update = new BatchConfigTaskBundle();
        update.setId(bundle.getId());
        update.setState(TaskBundleState.PROGRESS);
        batchConfigTaskBundleDao.createLambdaQuery().andEq(BatchConfigTaskBundle::getId, bundle.getId())
                                .updateSelective(update);
    }

    /**
     * 处理任务已结束的事件，并设置相应的任务结束状态
     */
    private void handleTaskBundleCompletedEvent(TaskBundle bundle, TaskBundleState state) {
        BatchConfigTaskBundle history = batchConfigTaskBundleDao.getById(bundle.getId());
        if (history == null) {
            return;
        }
        history.setState(state);
        // Elapsed time is truncated to whole seconds: 125900 ms gives 125.9, which is stored as
        // 125. Without a begin time, the stored elapsed value is kept.
        Date beginTime = bundle.getBeginTime(), endTime;
        if (beginTime != null) {
            endTime = new Date();
            long ms = endTime.getTime() - beginTime.getTime();
            double seconds = ms / 1000.0;
            history.setElapsedSeconds((int) seconds);
        }
        history.setEndTime(new Date());
        // The number of aborted tasks is stored as the device failure count.
        history.setDeviceFailedCount(bundle.getAbortedTaskCount());
        batchConfigTaskBundleDao.updateById(history);
        CefWindow window = WindowManager.getChangeSceneWindow();
        if (window != null) {
            JfxCefUtils.dispatchEvent(window,
                    new CustomEvent("batch-config", "updateBundle", history));
        }
    }

    /**
     * Runs when a bundle ends. Bundles with no scheduled id, or whose parent is no longer
     * registered, are ignored.
     */
    private void fireActiveScheduledBundleEvent(TaskBundle childBundle) {
        String scheduledId = childBundle.getScheduledId();
        if (scheduledId == null) {
            return;
        }
        DispatchMeta dispatchMeta = scheduledBundleMap.get(scheduledId);
        if (dispatchMeta == null) {
            return;
        }
        TaskBundle scheduledBundle = dispatchMeta.scheduledBundle;
        // A one-shot child has finished, so its scheduled parent has no more runs. The entry is
        // removed, its future cancelled, and the parent set to CANCEL unless the child is the parent itself.
        if (scheduledBundle.getRepeatMinutes() <= 0) {
            dispatchMeta = scheduledBundleMap.remove(scheduledId);
            if (dispatchMeta == null) {
                return;
            }
            dispatchMeta.scheduledFuture.cancel(false);
            if (dispatchMeta.scheduledBundle != childBundle) {
                dispatchMeta.scheduledBundle.setState(TaskBundleState.CANCEL);
            }
            return;
        }
        // The parent's scheduled time is never moved forward, so the next run is found again by
        // stepping from the original time. Example: start 08:00, repeat 30 minutes, now 09:10
        // gives 09:30. Passing the end time sets TIMING_COMPLETED and drops the entry.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime scheduledTime = scheduledBundle.getScheduledTime();
        long tick = scheduledBundle.getRepeatMinutes();
        long tickSeconds;
        if (tick <= 0) {
            if (scheduledTime.isBefore(now)) {
                tickSeconds = 1;
            } else {
                tickSeconds = scheduledTime.atZone(ZoneId.systemDefault()).toEpochSecond() -
                        now.atZone(ZoneId.systemDefault()).toEpochSecond();
            }
        } else {
            while (scheduledTime.isBefore(now)) {
                scheduledTime = scheduledTime.plusMinutes(tick);
            }
            if (scheduledTime.isAfter(scheduledBundle.getScheduledEndTime())) {
                scheduledBundle.setState(TaskBundleState.TIMING_COMPLETED);
                scheduledBundleMap.remove(scheduledId);
                return;
            }
            tickSeconds = scheduledTime.atZone(ZoneId.systemDefault()).toEpochSecond() -
                    now.atZone(ZoneId.systemDefault()).toEpochSecond();
        }
        // The entry is read again when the timer fires, so a cancel that happens before then stops
        // the run. Each run is a new copy of the parent.
        ScheduledFuture<?> schedule = ThreadUtils.schedule(() -> {
            DispatchMeta meta = scheduledBundleMap.get(scheduledId);
            if (meta == null) {
                return;
            }
            TaskBundle newOne = copyFromScheduledBundle(meta.scheduledBundle);
            taskBundleMap.put(newOne.getId(), newOne);
            newOne.setScheduledId(scheduledBundle.getId());
            newOne.setType(TaskBundleType.DEFAULT);
            newOne.setState(TaskBundleState.PROGRESS);
            newOne.setBeginTime(new Date());
            startTaskBundle(newOne);
            CefWindow window = WindowManager.getChangeSceneWindow();
            if (window != null) {
                JfxCefUtils.dispatchEvent(window,
                        new CustomEvent("batch-config", "resetTaskBundleList"));
            }
        }, tickSeconds, TimeUnit.SECONDS);
        // Replaces the entry's future with the new one, keeping the same parent bundle.
        scheduledBundleMap.put(scheduledId, new DispatchMeta(dispatchMeta.scheduledBundle, schedule));
    }

    /**
     * Marks the stored row TIMING_COMPLETED with zero elapsed seconds and removes the scheduled
     * entry so no later run starts.
     */
    private void handleTaskBundleTimeCompletedEvent(TaskBundle bundle) {
        BatchConfigTaskBundle history = batchConfigTaskBundleDao.getById(bundle.getId());
        if (history == null) {
            return;
        }
        history.setState(TaskBundleState.TIMING_COMPLETED);
        history.setElapsedSeconds(0);
        history.setEndTime(new Date());
        batchConfigTaskBundleDao.updateById(history);
        scheduledBundleMap.remove(bundle.getId());
        CefWindow window = WindowManager.getChangeSceneWindow();
        if (window != null) {
            JfxCefUtils.dispatchEvent(window, new CustomEvent("batch-config", "updateBundle", history));
        }
    }

    /**
     * Stores CANCEL and an end time; elapsed seconds and the failure count are left unchanged.
     */
    private void handleTaskBundleCancelEvent(TaskBundle bundle) {
        BatchConfigTaskBundle history = batchConfigTaskBundleDao.getById(bundle.getId());
        if (history == null) {
            return;
        }
        history.setState(TaskBundleState.CANCEL);
        history.setEndTime(new Date());
        batchConfigTaskBundleDao.updateById(history);
        CefWindow window = WindowManager.getChangeSceneWindow();
        if (window != null) {
            JfxCefUtils.dispatchEvent(window, new CustomEvent("batch-config", "updateBundle", history));
        }
    }

    /**
     * 获取任务包完成进度
     *
     * @param bundle   当前任务包
     * @param progress 当前进度
     */
    public void handleTaskBundleProgressEvent(TaskBundle bundle, int progress) {
        // Bundle progress is only pushed to the window and is not stored.
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", bundle.getId());
        map.put("progress", progress);
        CefWindow window = WindowManager.getChangeSceneWindow();
        if (window != null) {
            JfxCefUtils.dispatchEvent(window, new CustomEvent("batch-config", "updateBundleProgress", map));
        }
    }

    /**
     * Pairs a scheduled parent bundle with the future of its next pending run. The map entry is
     * replaced each time a run is rescheduled.
     */
    private static class DispatchMeta {
        private TaskBundle scheduledBundle;
        private ScheduledFuture<?> scheduledFuture;

        public DispatchMeta(TaskBundle scheduledBundle, ScheduledFuture<?> scheduledFuture) {
            this.scheduledBundle = scheduledBundle;
            this.scheduledFuture = scheduledFuture;
        }

        public TaskBundle getScheduledBundle() {
            return scheduledBundle;
        }

        public ScheduledFuture<?> getScheduledFuture() {
            return scheduledFuture;
        }

        public void setScheduledBundle(TaskBundle scheduledBundle) {
            this.scheduledBundle = scheduledBundle;
        }

        public void setScheduledFuture(ScheduledFuture<?> scheduledFuture) {
            this.scheduledFuture = scheduledFuture;
        }
    }
}
