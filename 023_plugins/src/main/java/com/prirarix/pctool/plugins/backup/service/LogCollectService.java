/*
 * Turns a finished task directory into a named log file and archives copies per device, and also
 * serves the task list with task options, history checks and command lists. buildLog parses
 * task-result.xml, then createLog copies collect-result.txt into a logs folder under a name built
 * from the parsed fields. taskAsSave then copies both files into a per-device, per-package folder
 * under the user directory. getTaskInfo fills TaskOptions from a device, its group and the current
 * user. hasCollectLogs and listCommands look up package history by package ID, and listCommands
 * also records a statistics event.
 */
package com.prirarix.pctool.plugins.backup.service;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.plugins.backup.entity.TaskOptions;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.plugins.collect.constants.LogCollectConstants;
import com.prirarix.pctool.plugins.collect.handle.LogBuildHandle;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.service.DeviceGroupService;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.service.LogService;
import com.prirarix.pctool.plugins.inspect.service.TaskPackageHistoryService;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Description: 日志采集服务
 * 
 */
@Creatable
@Singleton
public class LogCollectService implements LogBuildHandle {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogCollectService.class);

    @Inject
    private DeviceGroupService groupService;
    
    @Inject
    private TaskPackageHistoryDao packageHistoryDao;
    
    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;
    @Inject
    private StatisticsService statisticsService;
    
    /**
     * A backslash, so paths built by getDeviceDimensionTaskDir use Windows-style separators.
     */
    private static final String SEPARATOR = "\\";
    
    /**
     * 
     * Title: buildLog
     * Description:日志构建，将任务目录构建为日志
     *     流程：
     *         1：读取任务目录下的task-result.xml文件，不存在返回null
     *         2：取出其中的客户名称、设备IP、设备名称、创建时间、姓名、任务ID构建日志名称
     *         3：将任务目录下的collect-result.txt文件以第2步的名称拷贝至logs目录下
     *         4：将task-result.xml和日志文件另存至设备维度的任务目录
     *         
     */
    @Override
    public File buildLog(File taskDir) {
        // Without task-result.xml there is nothing to name the log from, so the caller gets null
        // and nothing is archived.
        File taskResultFile = new File(taskDir, "task-result.xml");
        if (!taskResultFile.exists()) {
            return null;
        }
        try {
            TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
            File logFile = this.createLog(taskDir, taskResult);
            // Archiving runs after createLog and is skipped when it returned null, so buildLog can
            // return null even though task-result.xml exists.
            this.taskAsSave(taskResultFile, logFile, taskResult);
            return logFile;
        } catch (IOException e) {
            // Any IOException from the copy or archive steps is rethrown unchecked as
            // BusinessException.
            throw new BusinessException(e);
        }
    }

    private File createLog(File taskDir, TaskResult taskResult) throws IOException {
        File collectResultFile = new File(taskDir, "collect-result.txt");
        // Without collect-result.txt no log is made, and buildLog then skips archiving.
        if (!collectResultFile.exists()) {
            return null;
        }
        // Two levels up from the task directory: for a task at pkg\tasks\t1 the logs go to
        // pkg\logs, matching the packageDir\tasks layout that listCommands reads.
        String logsDir = taskDir.getParentFile().getParentFile() + "\\logs";
        // Minute precision: an eight-digit date, a dash, then four digits of hour and minute.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
        String dateDetailString = formatter.format(taskResult.getTaskCreatedDate());
        // The name joins customer, device IP, device name, creation time, user name and task ID,
        // so each task gets its own log name.
        String logName = String.format("R_终端(%s)_IP(%s)_设备名(%s)_时间(%s)_姓名(%s)_%s",
            taskResult.getCustomerName(), taskResult.getDeviceIp(), taskResult.getDeviceName(), dateDetailString,
            taskResult.getUserName(), taskResult.getTaskId());
        // Every match of the shared LogService pattern becomes an underscore before the name is
        // used as a file name.
        logName = LogService.PATTERN_LOG_NAME_CHECK.matcher(logName).replaceAll("_");
        File logFile = new File(logsDir, logName + ".txt");
        // An existing log is returned without recopying, so a rebuild keeps the first copy even if
        // collect-result.txt has changed.
        if (logFile.exists()) {
            return logFile;
        }
        // Commons IO copyFile creates the logs folder if it is missing.
        FileUtils.copyFile(collectResultFile, logFile);
        return logFile;
    }

    private void taskAsSave(File taskResultFile, File logFile, TaskResult taskResult) throws IOException {
        if (logFile == null) {
            return;
        }
        // Layout is saveDir\log for the log copy and saveDir\task for task-result.xml. The folders
        // are created before the copies below, which need them to exist.
        File saveDir = getDeviceDimensionTaskDir(taskResult);
        File logDir = new File(saveDir, "log");
        File taskDir = new File(saveDir, "task");
        if (!saveDir.exists()) {
            FileUtils.forceMkdir(saveDir);
        }
        if (!logDir.exists()) {
            FileUtils.forceMkdir(logDir);
        }
        if (!taskDir.exists()) {
            FileUtils.forceMkdir(taskDir);
        }
        // copyFileToDirectory keeps the file name and overwrites an earlier copy, so a repeated
        // build refreshes the archive.
        FileUtils.copyFileToDirectory(taskResultFile, taskDir);
        FileUtils.copyFileToDirectory(logFile, logDir);
    }

    /**
     * 
     * Title: getTaskInfo
     * Description: 组装成日志采集元素
     * @param deviceVo
     * @return
     *          
     */
    public   TaskOptions getTaskInfo(DeviceDTO deviceVo) {
        TaskOptions options = new TaskOptions();
        options.setDeviceId(deviceVo.getId());
        options.setDeviceIp(deviceVo.getIp());
        options.setDeviceName(deviceVo.getName());
        options.setDeviceModel(deviceVo.getModel());
        // getType() is dereferenced, so the device must have a type or this throws
        // NullPointerException.
        options.setDeviceType(deviceVo.getType().getText());
        // Region is set only when the device has a non-blank group ID and that group is found.
        // Otherwise it stays unset.
        if (StringUtils.isNotBlank(deviceVo.getGroupId())) {
            DeviceGroup group = groupService.getById(deviceVo.getGroupId());
            if (group != null) {
                String groupName = group.getName();
                options.setDeviceRegion(groupName);
            }
        }
        options.setDeviceSerialNumber(deviceVo.getSerialNumber());
        options.setDeviceSoftwareVersion(deviceVo.getSoftwareVersion());
        options.setDeviceHardwareVersion(deviceVo.getHardwareVersion());
        options.setCustomerId(deviceVo.getCustomerId());
        options.setCustomerName(deviceVo.getCustomerName());
        // If there is no current user, the error is only logged and the options are returned
        // without user ID or name.
        UserDto user = UserUtils.get();
        if (user == null) {
            LOGGER.error("用户不能为空");

        } else {
            options.setUserId(user.getUserId());
            options.setUserName(user.getUserName());
        }
        return options;
    }

    /**
     * True exactly when a history record is stored under this package ID.
     */
    public boolean hasCollectLogs(String packageId) {
        TaskPackageHistory history = packageHistoryDao.getById(packageId);
        return !Objects.isNull(history);
    }
    /**
     * 
     * Title: listCommands
     * Description: 查询命令
     * @param packageId
     * @param packageDir
     * @return
     * @throws JAXBException
     *          
     */
    public List<String> listCommands(String packageId, File packageDir) throws JAXBException {
        // Commands come from the task-result.xml of one task folder under packageDir\tasks. Every
        // missing piece along the way yields an empty list rather than an error.
        File taskDir = new File(packageDir, "tasks");
        if (!taskDir.exists()) {
            return Collections.emptyList();
        }
        File[] files = taskDir.listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        // listFiles gives no guaranteed order, so "first" is whichever task folder the file system
        // returns first.
        File first = Arrays.stream(files).filter(File::isDirectory).findFirst().orElse(null);
        if (first == null) {
            return Collections.emptyList();
        }
        File taskResultXml = new File(first, "task-result.xml");
        if (!taskResultXml.exists()) {
            return Collections.emptyList();
        }
        // The history record serves both as a guard and as the source of the task name in the
        // audit message below.
        TaskPackageHistory history = packageHistoryDao.getById(packageId);
        if (history == null) {
            return Collections.emptyList();
        }
        // Parse errors are logged and fall through to the empty list at the end. The finally block
        // records one statistics event whether parsing succeeds or fails.
        try {
            TaskResult taskResult = TaskResult.fromXmlFile(taskResultXml);
            return taskResult.getCommandList();
        } catch (Exception e) {
            LOGGER.error("获取命令失败", e);
        }finally{
            // {0} is filled with the history's task name.
            String auditMsg = MessageFormat.format("用户点击查看任务名称为：{0}的任务包的采集命令", history.getTaskName());
            String id = LogCollectConstants.STAT_PREFIX + "log-collect/task-list/check-command";
            statisticsService.func(id, auditMsg);
        }
        return Collections.emptyList();
    }

    private File getDeviceDimensionTaskDir(TaskResult taskResult){
        // Resolves to userDir\log-collect\task-device\<deviceId>\<taskPackageId>, giving one
        // folder per device and package.
        String taskDirPath = InspectPathUtilsExt.getUserDir() + SEPARATOR + "log-collect" + SEPARATOR
            + "task-device" +SEPARATOR + taskResult.getDeviceId()+SEPARATOR+taskResult.getTaskPackageId();
        return new File(taskDirPath);
    }
}
