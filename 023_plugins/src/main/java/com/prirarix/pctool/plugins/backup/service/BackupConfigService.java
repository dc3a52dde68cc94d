/*
 * Backs the configuration-backup plugin. It turns a finished sub-task folder into a named config
 * log and copies it into a per-device folder (buildLog, createLog, taskAsSave). It creates task
 * packages that run now or on a schedule, and lists or pages package history, overlaying the live
 * state that TaskDispatcher holds in memory on the database rows. It also deletes packages and
 * their folders, and opens the log folder, building logs behind a progress dialog when none exist.
 * It compares a device's live running config, read over two CLI sessions, with the backed-up file.
 */
package com.prirarix.pctool.plugins.backup.service;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.crt.extension.inspect.CliLogCollector;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.parser.DriverParser;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.util.io.IOStreamUtils;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.backup.domain.BackupConfigTask;
import com.prirarix.pctool.plugins.backup.domain.LogBuildTask;
import com.prirarix.pctool.plugins.backup.domain.TaskPackage;
import com.prirarix.pctool.plugins.backup.dto.BackupConfigDto;
import com.prirarix.pctool.plugins.backup.entity.TaskOptions;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.plugins.backup.event.TaskPackageBeginEvent;
import com.prirarix.pctool.plugins.backup.misc.TaskDispatcher;
import com.prirarix.pctool.plugins.backup.util.EntityUtils;
import com.prirarix.pctool.plugins.backup.vo.TaskResultVo;
import com.prirarix.pctool.plugins.collect.handle.LogBuildHandle;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskPackageHistoryDTO;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.plugins.inspect.service.TaskPackageHistoryService;
import com.prirarix.pctool.crt.io.RiipDebugOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.bind.JAXBException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置备份服务
 */
@Creatable
@Singleton
public class BackupConfigService implements LogBuildHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupConfigService.class);

    @Inject
    private DeviceDao deviceDao;
    @Inject
    private DeviceService deviceService;
    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;
    @Inject
    private StatisticsService statisticsService;
    @Inject
    private LogCollectService logCollectService;
    @Inject
    private TaskPackageHistoryDao packageHistoryDao;

    /**
     * Paths built here by string concatenation are joined with this backslash, so they take the
     * Windows separator form.
     */
    private static final String SEPARATOR = "\\";

    @Override
    public File buildLog(File taskDir) throws BusinessException {
        try {
            // task-result.xml supplies the customer, device, user and ids that both the log name
            // and the per-device copy location are built from.
            File taskResultFile = new File(taskDir, "task-result.xml");
            TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
            File logFile = createLog(taskDir, taskResult);
            taskAsSave(taskResultFile, logFile, taskResult);
            return logFile;
        } catch (IOException e) {
            throw new BusinessException(e);
        }
    }


    /**
     * Copies the sub-task's result into a task subfolder and the log into a config subfolder, both
     * under the per-device folder from getDeviceDimensionTaskDir.
     */
    private void taskAsSave(File taskResultFile, File logFile, TaskResult taskResult) throws IOException {
        // A null log means createLog found no backed-up config, so nothing is copied into the
        // per-device folder.
        if (logFile == null) {
            return;
        }
        File saveDir = getDeviceDimensionTaskDir(taskResult);
        File logDir = new File(saveDir + SEPARATOR + "config");
        File taskDir = new File(saveDir + SEPARATOR + "task");
        if (!saveDir.exists()) {
            FileUtils.forceMkdir(saveDir);
        }
        if (!logDir.exists()) {
            FileUtils.forceMkdir(logDir);
        }
        if (!taskDir.exists()) {
            FileUtils.forceMkdir(taskDir);
        }
        FileUtils.copyFileToDirectory(taskResultFile, taskDir);
        FileUtils.copyFileToDirectory(logFile, logDir);
    }

    private File createLog(File taskDir, TaskResult taskResult) throws IOException {
        // collect-result-next.txt holds the backed-up configuration; the log file is a renamed
        // copy of it.
        File collectResultFile = new File(taskDir + SEPARATOR + "collect-result-next.txt");
        if (!collectResultFile.exists()) {
            return null;
        }
        // taskDir is <package>\tasks\<taskId>, so two parents up is the package folder and logs
        // land in <package>\backupconfigs, the same folder openLogDir and compareConfig look in.
        String logsDir = taskDir.getParentFile().getParentFile() + SEPARATOR + "backupconfigs";
        // A new formatter per call means no SimpleDateFormat instance is shared between threads;
        // the pattern gives year-first, minute-precision text.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
        String dateDetailString = formatter.format(taskResult.getTaskCreatedDate());
        String logName = String.format("R_终端(%s)_IP(%s)_设备名(%s)_时间(%s)_姓名(%s)_%s_backupconfigs",
                taskResult.getCustomerName(),
                taskResult.getDeviceIp(),
                taskResult.getDeviceName(),
                dateDetailString,
                taskResult.getUserName(),
                taskResult.getTaskId());
        // Replaces each character that Windows forbids in file names (/ : * ? " < > | \) with an
        // underscore. For example, a device name "core/sw1" becomes "core_sw1" inside the name.
        logName = logName.replaceAll("[/:\\*\\?\"<>\\|\\\\]", "_");

        // 此处只记录log文件路径，不创建。
        File logFile = new File(logsDir + SEPARATOR + logName + ".txt");
        // An existing log with the same name is returned as is, not overwritten. The name holds
        // the task id and creation time, so only a rebuild of the same task hits this.
        if (logFile.exists()) {
            return logFile;
        }
        // Commons IO creates the missing backupconfigs parent folder while copying.
        FileUtils.copyFile(collectResultFile, logFile);
        return logFile;
    }

    /**
     * Builds <userDir>\backup-config\task-device\<deviceId>\<taskPackageId>. clearTaskPackage
     * resolves the same folder to delete it.
     */
    private File getDeviceDimensionTaskDir(TaskResult taskResult) {
        String taskDirPath = InspectPathUtilsExt.getUserDir() + SEPARATOR + "backup-config" +
                SEPARATOR + "task-device" + SEPARATOR + taskResult.getDeviceId() + SEPARATOR + taskResult.getTaskPackageId();
        return new File(taskDirPath);
    }



    /**
     * @param types 获取类型
     * @return 返回所有任务列表
     */
    public List<TaskPackageHistory> listPackages(TaskPackageType... types) {

        // 从内存中拉取
        Map<String, TaskPackage> packagesMap = TaskDispatcher.INSTANCE.getTaskPackageMap();
        // 从数据库拉取
        List<TaskPackageHistory> histories = taskPackageHistoryService.selectAllWithLoginUser(types);
        // Merging is needed only when both sides have entries. With nothing in memory there is no
        // live state to overlay, and with no rows there is nothing to show.
        if (packagesMap.isEmpty() || histories.isEmpty()) {
            // 这样的时候就从数据中返回
            return histories;
        }
        // 内存中有对应任务包时，用内存中的运行状态覆盖数据库记录
        List<TaskPackageHistory> historyDTOS = new ArrayList<>(histories.size());
        for (TaskPackageHistory history : histories) {
            // In-memory packages are keyed by the same id as the history row.
            TaskPackage pkg = packagesMap.get(history.getId());
            if (pkg == null) {
                historyDTOS.add(history);
                continue;
            }
            // 从内存中拿出来的一些字段赋值给对象
            TaskPackageHistoryDTO dto = new TaskPackageHistoryDTO();
            // Copies the row into a fresh DTO, then replaces the runtime fields with the live
            // values; the database row object itself is left unchanged.
            BeanUtilsExt.copyProperties(dto, history);
            dto.setBeginTime(pkg.getBeginTime());
            dto.setEndTime(pkg.getEndTime());
            dto.setElapsedSeconds(pkg.getElapsedSeconds());
            dto.setState(pkg.getState());
            dto.setAbortedTaskCount(pkg.getAbortedTaskCount());
            dto.setProgress(pkg.getProgress());
            historyDTOS.add(dto);
        }
        return historyDTOS;
    }

    /**
     * 分页查询所有的备份任务包列表
     *
     * @param pageNumber 当前页码
     * @param pageSize   页面显示行数
     * @param types      任务包类型
     * @return 返回任务包分页
     */
    public PageQuery<TaskPackageHistory> pagePackages(long pageNumber, long pageSize, TaskPackageType... types) {

        // 从内存中拉取
        Map<String, TaskPackage> packagesMap = TaskDispatcher.INSTANCE.getTaskPackageMap();
        // 分页从数据库中拉取
        PageQuery<TaskPackageHistory> histories = taskPackageHistoryService.pageAllWithLoginUser(types, pageNumber, pageSize, null);
        // Returns the database page untouched when nothing is in memory or the page size is zero.
        if (packagesMap.isEmpty() || histories.getPageSize() == 0) {
            // 这样的时候就从数据中返回
            return histories;
        }
        // 内存中有对应任务包时，用内存中的运行状态覆盖数据库记录
        List<TaskPackageHistory> historyDTOS = new ArrayList<>(histories.getList().size());
        for (TaskPackageHistory history : histories.getList()) {
            // A null result means the row has no live package, so the database row is kept.
            TaskPackageHistoryDTO dto = taskPackageHistoryToDto(history, packagesMap);
            historyDTOS.add(dto == null ? history : dto);
        }
        // Only the row list is swapped, so the paging totals from the query stay as queried.
        histories.setList(historyDTOS);
        return histories;
    }

    /**
     * Returns null when the package is not in memory. Otherwise it returns a copy of the row
     * carrying the live begin/end time, elapsed seconds, state, aborted count and progress.
     */
    private TaskPackageHistoryDTO taskPackageHistoryToDto(TaskPackageHistory history, Map<String, TaskPackage> packagesMap) {
        TaskPackage pkg = packagesMap.get(history.getId());
        if (pkg == null) {
            return null;
        }
        // 从内存中拿出来的一些字段赋值给对象
        TaskPackageHistoryDTO dto = new TaskPackageHistoryDTO();
        BeanUtilsExt.copyProperties(dto, history);

        dto.setBeginTime(pkg.getBeginTime());
        dto.setEndTime(pkg.getEndTime());
        dto.setElapsedSeconds(pkg.getElapsedSeconds());
        dto.setState(pkg.getState());
        dto.setAbortedTaskCount(pkg.getAbortedTaskCount());
        dto.setProgress(pkg.getProgress());
        return dto;
    }

    /**
     * 新增备份任务包
     *
     * @param config         备份配置
     * @param acceptFunction 成功后触发消费者
     */
    public void addToTaskPackage(BackupConfigDto config, Consumer<TaskPackage> acceptFunction) {
        // Device DTOs are built once here; the scheduled callback below reuses this same list each
        // time it fires.
        List<Device> devices = deviceDao.listByIds(config.getDeviceIds());
        List<DeviceDTO> deviceDTOS = deviceService.listDeviceDTOs(devices);

        // 判断是否是定时任务
        String taskType = config.getTaskType();
        // The type is matched case-insensitively, so "scheduled" also takes this branch.
        if ("SCHEDULED".equalsIgnoreCase(taskType)) {
            // 提前创建定时包子任务等信息
            TaskPackage timing = TaskDispatcher.createTimingPackage(config);
            config.setTiming(timing);
            // 创建任务包
            TaskPackageHistory history = saveTaskPackage(timing, config, true);
            // 赋值创建时间
            timing.setCreateTime(history.getCreateTime());
            timing.setBeginTime(history.getBeginTime());
            // 创建子任务信息
            addTask(timing, deviceDTOS);
            // 创建子任务目录并保存到本地
            timing.getTaskItems().forEach(t -> {
                // Each sub-task gets its folder created, then its local save.
                t.createTaskDir();
                t.saveLocal();
            });
            // 执行定时任务
            TaskDispatcher.INSTANCE.addScheduledTaskPackage(config, conf -> {
                TaskPackage pkg = addToTaskPackage(config, deviceDTOS);
                if (pkg == null) {
                    return null;
                }
                // 通知主页面刷新
                JfxCefUtils.dispatchEvent(new CustomEvent("backupConfig", "listPackages"));
                EventBusUtils.post(new TaskPackageBeginEvent(pkg));
                return pkg;
            });
            // The caller receives the placeholder package, not the package each firing builds
            // later.
            acceptFunction.accept(timing);
        } else {
            // Immediate run: null means no device produced a task. The early return then skips
            // dispatch, the callback and the statistics record.
            TaskPackage taskPackage = addToTaskPackage(config, deviceDTOS);
            if (taskPackage == null) {
                return;
            }
            TaskDispatcher.INSTANCE.addTaskPackage(taskPackage);
            acceptFunction.accept(taskPackage);
        }
        // 记录埋点
        int size = config.getDeviceIds().size();
        String auditMsg = MessageFormat.format("用户选择设备备份任务{0}条", size);
        String id = "pctool/com.prirarix.pctool.logcollect/backup_config_tool/add-backup_config_tool/task-size";
        statisticsService.func(id, "taskSize= " + size, auditMsg);
    }

    /**
     * 新增备份任务包
     *
     * @param deviceVoList 设备列表
     * @return 返回新增任务包
     */
    public synchronized TaskPackage addToTaskPackage(BackupConfigDto config, List<DeviceDTO> deviceVoList) {
        // 创建任务包
        TaskPackage taskPackage = new TaskPackage(config);
        // The index advances only after a task is added, so ids stay contiguous. Devices A, B, C
        // with B failing give tasks "1" and "2".
        int index = 1;
        for (DeviceDTO deviceVo : deviceVoList) {
            try {
                // This will build and returns a default task options
                TaskOptions options = logCollectService.getTaskInfo(deviceVo);
                URI uri = new URI(DeviceLoginService.buildUri(deviceVo));
                BackupConfigTask task = new BackupConfigTask(Integer.toString(index), deviceVo.getPluginId(), options, uri);
                // With the debug preference on, each task gets a debug output stream attached.
                if (SystemPreferenceUtils.getPctoolDebug()) {
                    task.setDebugOutput(new RiipDebugOutputStream());
                }
                taskPackage.addTask(task);
                // 自增
                index++;
                // 每次加入备份任务埋点进行记录
                String auditMsg = MessageFormat.format("用户将客户：{0} 下IP为：{1}的设备加入配置备份任务", deviceVo.getCustomerName(), deviceVo.getIp());
                String id = "pctool/com.prirarix.pctool.logcollect/backup_config_tool/add-backup_config_tool/start-task";
                statisticsService.func(id, auditMsg);
            } catch (Exception exp) {
                LOGGER.error("", exp);
            }
        }

        // 等于0表示，全部都没有备份的包
        if (CollectionUtils.isEmpty(taskPackage.getTaskItems())) {
            return null;
        }
        // 保存前先设置任务包初始状态
        taskPackage.setState(TaskBundleState.CANCEL);
        // 有定时时间的任务包状态为定时
        if (config.getScheduledTime() != null) {
            taskPackage.setState(TaskBundleState.TIMING);
        }
        // The scheduled begin time is used only for SCHEDULED configs; other configs record the
        // current time.
        TaskPackageHistory entity = saveTaskPackage(taskPackage, config, "SCHEDULED".equalsIgnoreCase(config.getTaskType()));
        // 赋值包状态为进行中
        taskPackage.setState(TaskBundleState.PROGRESS);
        taskPackage.setBeginTime(entity.getBeginTime());
        taskPackage.setCreateTime(entity.getCreateTime());
        return taskPackage;
    }

    /**
     * Converts the package to a history entity, fills in begin time, counts and group/customer
     * fields from the config, saves or updates it and returns it so callers can read the stored
     * times.
     */
    public TaskPackageHistory saveTaskPackage(TaskPackage taskPackage, BackupConfigDto config, boolean useScheduledTime) {
        TaskPackageHistory entity = EntityUtils.toEntity(taskPackage);
        entity.setBeginTime(new Date());
        if (useScheduledTime && taskPackage.getScheduledTime() != null) {
            // The scheduled time is converted to a Date through the system default time zone.
            Date beginTime = Date.from(taskPackage.getScheduledTime().atZone(ZoneId.systemDefault()).toInstant());
            entity.setBeginTime(beginTime);
        }
        // Task count is the number of requested device ids, even when some produced no sub-task.
        entity.setTaskCount(config.getDeviceIds().size());
        entity.setGroupId(config.getGroupId());
        entity.setGroupName(config.getGroupName());
        entity.setCustomerId(config.getCustomerId());
        entity.setCustomerName(config.getCustomerName());
        taskPackageHistoryService.saveOrUpdate(entity);
        return entity;
    }

    /**
     * 向任务包中添加子任务
     *
     * @param deviceVoList 设备列表
     * @return 返回任务包
     */
    public synchronized TaskPackage addTask(TaskPackage taskPackage, List<DeviceDTO> deviceVoList) {
        // Same per-device task building as the other overload, numbering from 1 and skipping
        // failing devices. It neither saves the package nor changes its state.
        int index = 1;
        for (DeviceDTO deviceVo : deviceVoList) {
            try {
                // This will build and returns a default task options
                TaskOptions options = logCollectService.getTaskInfo(deviceVo);
                URI uri = new URI(DeviceLoginService.buildUri(deviceVo));
                BackupConfigTask task = new BackupConfigTask(Integer.toString(index), deviceVo.getPluginId(), options, uri);
                if (SystemPreferenceUtils.getPctoolDebug()) {
                    task.setDebugOutput(new RiipDebugOutputStream());
                }
                taskPackage.addTask(task);
                // 自增
                index++;
                // 每次加入备份任务埋点进行记录
                String auditMsg = MessageFormat.format("用户将客户：{0} 下IP为：{1}的设备加入配置备份任务", deviceVo.getCustomerName(), deviceVo.getIp());
                String id = "pctool/com.prirarix.pctool.logcollect/backup_config_tool/add-backup_config_tool/start-task";
                statisticsService.func(id, auditMsg);
            } catch (Exception exp) {
                LOGGER.error("", exp);
            }
        }
        return taskPackage;
    }

    /**
     * <userDir>\backup-config\task-package\<id>; the tasks and backupconfigs folders live under
     * it.
     */
    public static File getTaskPackageDir(String taskPackageId) {
        return new File(InspectPathUtilsExt.getUserDir() + SEPARATOR + "backup-config" +
                SEPARATOR + "task-package" + SEPARATOR + taskPackageId);
    }


    /**
     * 将 Task 转换成 TaskResultVo
     *
     * @param taskResultList 任务信息
     * @return 返回转化后的列表
     */
    public List<TaskResultVo> taskToTaskResultVo(List<BackupConfigTask> taskResultList) {
        // Converts each task in list order with the single-task overload.
        List<TaskResultVo> taskResultVoList = new ArrayList<>();
        for (BackupConfigTask task : taskResultList) {
            taskResultVoList.add(taskToTaskResultVo(task));
        }
        return taskResultVoList;
    }

    public TaskResultVo taskToTaskResultVo(BackupConfigTask task) {
        TaskResultVo taskResultVo = new TaskResultVo();
        taskResultVo.setTaskId(task.getTaskId());
        // The state is exposed as its display text, and the log upload state always starts as an
        // empty string.
        taskResultVo.setTaskEndState(task.getState().getText());
        TaskOptions taskOptions = task.getTaskOptions();
        taskResultVo.setDeviceId(taskOptions.getDeviceId());
        taskResultVo.setDeviceName(taskOptions.getDeviceName());
        taskResultVo.setDeviceType(taskOptions.getDeviceType());
        taskResultVo.setDeviceModel(taskOptions.getDeviceModel());
        taskResultVo.setDeviceIp(taskOptions.getDeviceIp());
        taskResultVo.setSerialNumber(taskOptions.getDeviceSerialNumber());
        taskResultVo.setTaskPackageId(task.getTaskPackageId());
        taskResultVo.setLogUploadState("");
        taskResultVo.setTaskAbortReason(task.getAbortReason());
        return taskResultVo;
    }


    /**
     * 展示任务包子任务的结果信息
     *
     * @param packageId 任务包ID
     * @return 返回结果信息
     */
    public List<TaskResultVo> showTaskDetail(String packageId) {
        // Reads task-result.xml from each folder under <package>\tasks. Missing files are skipped,
        // and unreadable ones are logged and skipped, so the result may hold fewer entries than
        // there are folders.
        List<TaskResultVo> taskResultVoList = new ArrayList<>();

        // A null id, a missing tasks folder or an empty listing all give an empty list.
        if (packageId == null) {
            return Collections.emptyList();
        }

        File dir = new File(getTaskPackageDir(packageId), "tasks");

        if (!dir.exists()) {
            return Collections.emptyList();
        }

        // listFiles returns null when the path is not a directory or cannot be read.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        for (File file : files) {
            File taskResultFile = new File(file, "task-result.xml");
            try {
                if (taskResultFile.exists()) {
                    TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
                    TaskResultVo taskResultVo = new TaskResultVo();
                    // Copies the parsed result's matching properties into the view object.
                    BeanUtilsExt.copyProperties(taskResultVo, taskResult);
                    taskResultVoList.add(taskResultVo);
                }
            } catch (Exception exp) {
                LOGGER.error("加载rule-result.xml失败", exp);
            }
        }

        // 子任务Id进行排序
        taskResultVoList.sort((o1, o2) -> {
            try {
                // Ids are compared as integers so "10" sorts after "9". Any pair where either id
                // is not numeric compares as equal.
                return Integer.parseInt(o1.getTaskId()) - Integer.parseInt(o2.getTaskId());
            } catch (Exception exp) {
                return 0;
            }
        });

        return taskResultVoList;
    }

    public void clearTaskPackage(List<String> packageIds) {
        // Each id is cleared one by one; the file deletion for each runs on its own background
        // thread.
        for (String pkgId : packageIds) {
            clearTaskPackage(pkgId);
        }
    }

    /**
     * The database row and the dispatcher entry are removed on the calling thread; folder deletion
     * runs in the background afterwards.
     */
    public void clearTaskPackage(String pkgId) {
        // 删除数据库的记录
        taskPackageHistoryService.deleteById(pkgId);
        // 删除内存中的记录
        TaskDispatcher.INSTANCE.removeScheduleTaskPackage(pkgId);
        //  删除文件夹下的文件
        ThreadUtils.run(() -> {
            try {
                // Results must be read before the package folder below is deleted, because each
                // result carries the device and package ids that locate its per-device folder.
                List<TaskResultVo> resultVos = showTaskDetail(pkgId);
                for (TaskResultVo taskResult : resultVos) {
                    // 设备 - 文件夹
                    File taskDir = getDeviceDimensionTaskDir(taskResult);
                    if (taskDir.exists()) {
                        FileUtils.deleteQuietly(taskDir);
                    }

                    // 设备的上级目录如果为空，就直接删除
                    File parentFile = taskDir.getParentFile();
                    String[] list = parentFile.list();
                    if (list != null && list.length == 0) {
                        FileUtils.deleteQuietly(parentFile);
                    }
                }
            } catch (Exception e) {
                // A failure here is logged and does not stop the package folder from being deleted
                // below.
                LOGGER.error("删除设备维度日志失败", e);
            }
            // 当前任务包文件夹
            File taskPackageDir = getTaskPackageDir(pkgId);
            if (taskPackageDir.exists()) {
                FileUtils.deleteQuietly(taskPackageDir);
            }
        });
    }

    public boolean hasCollectLogs(String packageId) {
        // Delegates to the log-collect service.
        return logCollectService.hasCollectLogs(packageId);
    }

    public void openLogDir(String packageId) {
        // 日志存放路径
        File packageDir = getTaskPackageDir(packageId);
        File taskDirs = new File(packageDir, "tasks");
        File logDirs = new File(packageDir, "backupconfigs");
        // Both listings are null when their folder does not exist, and the condition below checks
        // for that.
        File[] files = taskDirs.listFiles();
        File[] logs = logDirs.listFiles();

        // When there are no sub-task folders or no logs yet, the logs are generated behind a
        // progress dialog, and the log folder opens afterwards.
        if (!taskDirs.exists() || files == null || files.length == 0 || logs == null || logs.length == 0) {
            // 生成日志
            LogBuildTask task = new LogBuildTask(packageDir, this);
            CefProgressDialog<Void> dialog = CefProgressDialog.of(true, "配置生成", task, new CefProgressDialog.CefProgressButton[0]);
            // Closing the dialog window cancels the log-building task if it is still running.
            dialog.addWindowCloseEventHandler(event -> {
                if (task.isRunning()) {
                    task.cancel();
                }
            });
            // The callback opens the backupconfigs folder once the dialog finishes.
            dialog.open(3000, tk -> RuntimeUtils.openDir(logDirs));

        } else {
            RuntimeUtils.openDir(logDirs);
        }

        // The audit record runs on a background thread in both branches and is skipped when the
        // package row is gone.
        ThreadUtils.run(() -> {
            TaskPackageHistory history = packageHistoryDao.getById(packageId);
            if (history != null) {
                // 记录日志查看埋点
                String auditMsg = MessageFormat.format("用户点击查看任务名称为：{0}的任务包的日志文件", history.getTaskName());
                String id = "pctool/com.prirarix.pctool.logcollect/backup_config_tool/task-list/check-log";
                statisticsService.func(id, auditMsg);
            }
        });
    }

    /**
     * Returns a map with "pre" (live config), "next" (backed-up config) and "taskResult". It fails
     * early when the backed-up file or every log is missing.
     */
    public Map<String, Object> compareConfig(String packageId, String taskId, String deviceId) throws IOException, JAXBException {
        Map<String, Object> result = new HashMap<>();
        // 获取备份后文件
        File configNextFile = new File(getTaskPackageDir(packageId) + "\\tasks\\" + taskId + "\\collect-result-next.txt");
        if (!configNextFile.exists()) {
            throw new BusinessException("设备后的配置文件不存在！");
        }
        // 判断设备备份后log日志是否存在
        File logDirs = new File(getTaskPackageDir(packageId), "backupconfigs");
        File[] logs = logDirs.listFiles();
        if (logs == null || logs.length == 0) {
            throw new BusinessException("设备后的日志文件不存在！");
        }
        // 读取子任务结果
        File taskResultFile = new File(getTaskPackageDir(packageId) + "\\tasks\\" + taskId + "\\task-result.xml");
        // This is parsed before any device connection is made, so a missing result file fails
        // without contacting the device.
        TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
        // 1.获取当前配置信息
        String pre = startCommondGetConfig(deviceId);
        // 2.获取备份后的配置
        try (InputStream inputStream = Files.newInputStream(configNextFile.toPath())) {
            byte[] bytes = IOStreamUtils.readAllBytes(inputStream);
            String next = new String(bytes, StandardCharsets.UTF_8);
            result.put("pre", pre);
            result.put("next", next);
            result.put("taskResult", taskResult);
            return result;
        }
    }

    /**
     * 获取设备当前配置信息
     * @param deviceId 设备ID
     * @return 当前配置信息
     */
    public String startCommondGetConfig(String deviceId) {
        Device device = deviceDao.getById(deviceId);
        CliLogCollector cliLogCollector = null;
        try {
            // 1.建立连接
            cliLogCollector = initConnection(device);
            // 2.设置终端格式
            startCommond(cliLogCollector);
            // 3.获取设备配置，改用新的连接
            cliLogCollector.close();
            // Clearing the reference before reconnecting keeps the finally block from closing the
            // first session a second time if the reconnect throws.
            cliLogCollector = null;
            cliLogCollector = initConnection(device);
            return getDeviceConfig(cliLogCollector, device.getName() + "#");
        } catch (BusinessException e) {
            // BusinessException messages are already user-facing, so they are returned as the
            // config text.
            return e.getMessage();
        } catch (Exception e) {
            LOGGER.error("执行任务异常", e);
            // Any other failure is logged and replaced by a fixed unreachable-device message.
            return "获取当前配置信息失败：设备禁止ping，或者设备ping不可达";
        }finally {
            // Closes whichever session is still open on every exit path.
            if (cliLogCollector != null) {
                cliLogCollector.close();
            }
        }
    }

    /**
     * Each command runs through the execute script function defined in initConnection, waiting for
     * "#" for up to 60. Without a matched driver that function does not exist, and the first
     * command throws.
     */
    private static void startCommond(CliLogCollector cliLogCollector) {
        StringBuilder sb = new StringBuilder();
        // 1. 设置每页显示行数为0 让命令行能够一次接收所有执行命令的返回结果
        List<String> commandList = new ArrayList<>();
        // These four commands run in order: paging off, width 256, show running-config, paging
        // back to default.
        commandList.add("terminal length 0");
        // 2. 设置输出终端宽度的字符为命令输出结果不换行
        commandList.add("terminal width 256");
        // 3. 执行终端命令
        commandList.add("show running-config");
        // 4. 设置每页显示行数为默认值
        commandList.add("terminal no length");
        // Holds the current command so the error log names the one that failed.
        String comand = "";
        for (int i = 0; i < commandList.size(); ) {
            try {
                comand = commandList.get(i);
                String resultTemp = (String) cliLogCollector.eval("execute('" + comand + "', '#', 60)");
                sb.append(resultTemp);
                // The index advances only on success, and any failure throws, so the loop never
                // retries a command.
                i++;
            } catch (Exception exp) {
                LOGGER.error("执行设备配置备份脚本异常,脚本为：" + comand, exp);
                throw new BusinessException("获取当前配置信息失败：执行设备配置备份脚本异常," + exp.getMessage());
            }
        }
        // The combined output is only logged; the caller reads the config over a new session
        // instead.
        LOGGER.info("执行立即备份返回结果值：" + sb);
    }

    /**
     * Waits for the prompt "<device name>#" instead of a bare "#".
     */
    private static String getDeviceConfig(CliLogCollector cliLogCollector, String hostName) throws Exception {
        // 主机名放入脚本字符串前先转义
        String escapedHostName = hostName.replace("\\", "\\\\").replace("'", "\\'");
        try {
            cliLogCollector.eval("execute('terminal length 0', '" + escapedHostName + "', 5)");
            // Paging is turned off again on this session before show run, so the full config
            // arrives in one read.
            return (String) cliLogCollector.eval("execute('show run', '" + escapedHostName + "', 30)");
        } catch (Exception e) {
            LOGGER.error("获取当前配置信息失败：", e);
            throw new BusinessException("获取当前配置信息失败：" + e.getMessage());
        }
    }

    private CliLogCollector initConnection(Device device) throws Exception {
        // The URI is built from the device, and the collector connects before any login is
        // attempted.
        URI uri = new URI(DeviceLoginService.buildUri(device));
        CliLogCollector cliLogCollector = new CliLogCollector(uri, null, null, false);
        // 建立连接
        cliLogCollector.connect();
        try {
            // The driver is looked up by the device's plugin id. When none matches, the session is
            // returned connected but not logged in, and without the execute function.
            Optional<DriverEntry> driverByTemplateId = DriverParser.getInstance().getDriverByTemplateId(device.getPluginId());
            if (driverByTemplateId.isPresent()) {
                DriverEntry driverEntry = driverByTemplateId.get();
                // After login, a script function execute(commandText, endChar, timeout) is
                // defined. It sends the text plus a carriage return and returns the screen output
                // read up to endChar or the timeout; startCommond and getDeviceConfig both call
                // it.
                cliLogCollector.login(driverEntry.getScript());
                // 补充自定义命令
                cliLogCollector.eval("function execute(comandText, endChar, timeout) {\n" +
                        "    crt.screen.Send(comandText + \"\\r\");\n" +
                        "    \n"+
                        "    return crt.screen.ReadString(endChar, timeout);\n" +
                        "};");
            }
            return cliLogCollector;
        } catch (IOException e) {
            // An I/O failure during login closes the session and becomes a user-facing
            // BusinessException, which startCommondGetConfig returns as text.
            cliLogCollector.close();
            LOGGER.error("设备ID：{}，设备登录失败，请检查连接信息", device.getId());
            throw new BusinessException("获取当前配置信息失败：设备无法连通，请重新检测连通性");
        } catch (Exception e) {
            // Any other failure closes the session and is rethrown unchanged, ending in the
            // caller's fixed message.
            cliLogCollector.close();
            throw e;
        }
    }
}
