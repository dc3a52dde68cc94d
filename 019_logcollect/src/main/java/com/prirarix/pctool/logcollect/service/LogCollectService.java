/*
 * Builds log-collection task packages from selected devices, hands them to the shared
 * TaskDispatcher and saves a history record, then manages the files that finished tasks leave on
 * disk. Results sit in two trees under the user dir: log-collect/task-package/<packageId>, which
 * holds tasks/<n>/task-result.xml and a logs folder, and
 * log-collect/task-device/<deviceId>/<packageId>. logHandle turns one finished task folder into a
 * named log file and mirrors the result and the log into the device tree. showTaskDetail reads the
 * package tree back, and clearTaskPackage removes the history record and both trees. showDialog
 * opens the UI and refuses to close while the dispatcher still holds packages.
 */
package com.prirarix.pctool.logcollect.service;

import com.google.gson.annotations.Expose;
import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.service.DeviceGroupService;
import com.prirarix.pctool.basic.service.TaskPackageHistoryService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogParam;
import com.prirarix.pctool.common.ui.component.dialog.DialogType;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.common.util.lang.StringUtilsExt;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.logcollect.domain.LogCollectTask;
import com.prirarix.pctool.logcollect.domain.TaskOptions;
import com.prirarix.pctool.logcollect.domain.TaskPackage;
import com.prirarix.pctool.logcollect.misc.TaskDispatcher;
import com.prirarix.pctool.logcollect.misc.TaskResult;
import com.prirarix.pctool.logcollect.util.EntityUtils;
import com.prirarix.pctool.logcollect.vo.TaskPackageHistoryVo;
import com.prirarix.pctool.logcollect.vo.TaskResultVo;
import com.prirarix.pctool.crt.io.RiipDebugOutputStream;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.DialogEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class LogCollectService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogCollectService.class);
    @Inject
    private DeviceGroupService groupService;
    @Inject
    private UserService userService;
    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;
    @Inject
    private StatService statService;


    /**
     * 创建使用时间戳或设备信息命名的本地日志文件，一个日志文件对应设备的某次任务结果
     */
    public void logHandle(File taskDir) throws JAXBException, IOException {
        // A missing task-result.xml means the task produced nothing to archive and the call
        // returns silently.
        File taskResultFile = new File(taskDir + "/task-result.xml");
        // The check must come before parsing, because TaskResult.fromXmlFile would fail on a
        // missing file.
        if (!taskResultFile.exists()) {
            return;
        }

        //crate log
        TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
        // createLog returns null when there is no collect-result.txt, and taskAsSave then skips
        // the device-tree copy.
        File logFile = createLog(taskDir, taskResult);

        //task as save
        taskAsSave(taskResultFile, logFile, taskResult);
    }

    /**
     * 将采集结果日志copy到指定位置
     */
    private File createLog(File taskDir, TaskResult taskResult) throws JAXBException, IOException {

        // Only tasks that wrote collect-result.txt get a log; without it, null goes back to
        // logHandle.
        File collectResultFile = new File(taskDir + "/collect-result.txt");
        if (!collectResultFile.exists()) {
            return null;
        }

        //create log name
        String logsDir = taskDir.getParentFile().getParentFile() + "/logs";
        //获取采集时间
        SimpleDateFormat formatter = new SimpleDateFormat(("yyyyMMdd-HHmm"));
        // The date has minute precision, so two runs in the same minute give the same date part,
        // and the task id at the end of the name keeps their names apart.
        String dateDetailString = formatter.format(taskResult.getTaskCreatedDate());

        String logName = StringUtilsExt.format("R_终端({})_IP({})_设备名({})_时间({})_姓名({})_{}",
                taskResult.getCustomerName(),
                taskResult.getDeviceIp(),
                taskResult.getDeviceName(),
                dateDetailString,
                taskResult.getUserName(),
                taskResult.getTaskId());


        //替换掉windows系统文件名中特殊字符
        logName = logName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");

        //logFile
        File logFile = new File(logsDir + "/" + logName + ".txt");
        // An existing file is returned without a second copy, so repeated logHandle calls on the
        // same task are cheap, and taskAsSave still refreshes the device-tree copy.
        if (logFile.exists()) {
            //已经导出到此文件，已处理过
            return logFile;
        }

        FileUtils.copyFile(collectResultFile, logFile);
        return logFile;
    }

    /**
     * 临时：每次匹配到日志时将结果文件夹以设备维度保存
     */
    private void taskAsSave(File taskResultFile, File logFile, TaskResult taskResult) throws IOException {

        // A null log means createLog found no collect-result.txt, so nothing is mirrored for this
        // task.
        if (logFile == null) {
            return;
        }

        //task as save 暂且以设备维度分离任务结果文件夹
        File saveDir = getDeviceDimensionTaskDir(taskResult);
        // Layout is task-device/deviceId/taskPackageId/{log,task}, mirrored by getTaskList and
        // clearTaskPackage, which read and delete the same paths.
        File logDir = new File(saveDir + "/log");
        File taskDir = new File(saveDir + "/task");

        if (!saveDir.exists()) {
            FileUtils.forceMkdir(saveDir);
        }

        if (!logDir.exists()) {
            FileUtils.forceMkdir(logDir);
        }

        if (!taskDir.exists()) {
            FileUtils.forceMkdir(taskDir);
        }

        // Both copies overwrite same-named files, so handling the same task again replaces the
        // mirrored result and log.
        FileUtils.copyFileToDirectory(taskResultFile, taskDir);
        FileUtils.copyFileToDirectory(logFile, logDir);

    }

    /**
     * 日志汇总目录
     */
    @Expose
    protected File logsDir;

    /**
     * Sets the shared logsDir field to the package's logs folder and creates it, including any
     * missing parents; a null id is rejected before any path is built.
     */
    protected void createLogsDir(String taskPackageId) {
        if (taskPackageId == null) {
            throw new RuntimeException("taskPackageId不能为空");
        }

        logsDir = new File(getTaskPackageDir(taskPackageId) + "/logs/");
        logsDir.mkdirs();
    }

    /**
     * 获取任务包目录
     */
    public File getTaskPackageDir(String taskPackageId) {
        // The folder is not created here; callers check exists() or create it themselves.
        File packageDir = new File(InspectPathUtilsExt.getUserDir() + "/log-collect/task-package/" + taskPackageId);
        return packageDir;
    }

    /**
     * 获取任务包日志目录
     */
    public File getLogsDir(String taskPackageId) {
        File logsDir = new File(getTaskPackageDir(taskPackageId) + "/logs/");
        return logsDir;
    }

    /**
     * 任务分发
     */
    public void addToTaskPackage(String taskPackageName, List<String> commandList, List<DeviceVo> deviceVoList) {

        TaskPackage taskPackage = new TaskPackage(taskPackageName);
        // The dispatcher is started before any package is added.
        TaskDispatcher.getInstance().start();
        // A counter that starts at 1 and is raised only after a task has been added, so ids run
        // 1..n over the devices that succeeded, with no gaps where a device failed.
        int index = 1;
        for (DeviceVo deviceVo : deviceVoList) {
            try {
                TaskOptions options = getTaskInfo(deviceVo);
                URI uri = new URI(deviceVo.getUri());
                LogCollectTask task = new LogCollectTask(Integer.toString(index), deviceVo.getPluginId(), options, uri, commandList);
                if (SystemPreferenceUtils.getPctoolDebug()) {
                    task.setDebugOutput(new RiipDebugOutputStream());
                }
                taskPackage.addTask(task);
                index++;
                String auditMsg = MessageFormat.format("用户将客户：{0} 下IP为：{1}的设备加入日志采集任务",
                        deviceVo.getCustomerName(), deviceVo.getIp());

                String id = "pctool/com.prirarix.pctool.logcollect/log-collect/add-log-collect/start-task";
                statService.func(id, auditMsg);

            } catch (Exception exp) {
                LOGGER.error("", exp);
            }
        }

        // Nothing is saved or dispatched when every device failed or the list was empty.
        if (taskPackage.getTaskItems().size() > 0) {
            // The history record is saved with the CANCEL state, and only the in-memory package is
            // switched to PROGRESS before the dispatcher gets it.
            taskPackage.setState(TaskPackageState.CANCEL);
            //新创建的任务包
            TaskPackageHistory history = EntityUtils.toEntiry(taskPackage);
            taskPackageHistoryService.saveOrUpdate(history);

            taskPackage.setState(TaskPackageState.PROGRESS);
            //添加本次的任务包
            TaskDispatcher.getInstance().addTaskPackage(taskPackage);

            //统计采集的日志数量
            String auditMsg = MessageFormat.format("用户选择日志采集新建采集任务{0}条", --index);
            String id = "pctool/com.prirarix.pctool.logcollect/log-collect/add-log-collect/task-size";
            statService.func(id , "taskSize= " + index, auditMsg);
        }
    }

    /**
     * 获取任务具体信息
     */
    private TaskOptions getTaskInfo(DeviceVo deviceVo) throws URISyntaxException, Exception {
        TaskOptions options = new TaskOptions();
        options.setDeviceId(deviceVo.getId());
        options.setDeviceIp(deviceVo.getIp());
        options.setDeviceName(deviceVo.getName());
        options.setDeviceModel(deviceVo.getModel());
        options.setDeviceType(deviceVo.getType().getText());
        // The region is set only for devices in a group; otherwise it stays unset.
        if (StringUtils.isNotBlank(deviceVo.getGroupId())) {
            String groupName = groupService.selectByPrimaryKey(deviceVo.getGroupId()).getName();
            options.setDeviceRegion(groupName);
        }
        options.setDeviceSerialNumber(deviceVo.getSerialNumber());
        options.setDeviceSoftwareVersion(deviceVo.getSoftwareVersion());
        options.setDeviceHardwareVersion(deviceVo.getHardwareVersion());
        options.setCustomerId(deviceVo.getCustomerId());
        options.setCustomerName(deviceVo.getCustomerName());

        User user = userService.getLoginUser();
        // A missing login user is only logged, and the options are returned without user id or
        // name.
        if (user == null) {
            LOGGER.error("用户不能为空");
        } else {
            options.setUserId(user.getUserId());
            options.setUserName(user.getUserName());
        }
        return options;
    }

    /**
     * 任务包历史展示
     */
    public List<TaskResultVo> showTaskDetail(TaskPackageHistoryVo history) {

        List<TaskResultVo> taskResultVoList = new ArrayList<>();

        // Returns null, not an empty list, for a null history or a package without a tasks folder,
        // so callers must check both.
        if (history == null) {
            return null;
        }
        //根据任务包id遍历task-package目录下对应文件之中的任务的执行结果文件
        String taskPackageId = history.getId();
        File dir = new File(getTaskPackageDir(taskPackageId) + "/tasks");

        if (!dir.exists()) {
            return null;
        }

        // Each subfolder is one task; folders without task-result.xml are skipped, and parse or
        // copy failures are logged so the rest still load.
        for (File file : dir.listFiles()) {
            try {

                File taskResultFile = new File(file + "/task-result.xml");
                if (taskResultFile.exists()) {
                    TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
                    TaskResultVo taskResultVo = new TaskResultVo();
                    BeanUtilsExt.copyProperties(taskResultVo, taskResult);
                    taskResultVoList.add(taskResultVo);
                }
            } catch (Exception exp) {
                LOGGER.error("加载rule-result.xml失败", exp);
            }
        }

        //对vo列表按照taskId排序
        taskResultVoList.sort(new Comparator<TaskResultVo>() {
            @Override
            public int compare(TaskResultVo o1, TaskResultVo o2) {
                try {
                    // Ids compare as numbers, so "2" sorts before "10"; an id that fails to parse
                    // compares equal to any other.
                    return Integer.parseInt(o1.getTaskId()) - Integer.parseInt(o2.getTaskId());
                } catch (Exception exp) {
                    return 0;
                }
            }
        });

        return taskResultVoList;
    }

    /**
     * 临时：待优化，TaskResult,挺大对象，不可序列化传递。 此处根据页面展示需求只保留了部分属性
     */
    public List<TaskResultVo> taskToTaskResultVo(List<LogCollectTask> taskResultList) {

        List<TaskResultVo> taskResultVoList = new ArrayList<>();
        for (LogCollectTask task : taskResultList) {
            TaskResultVo taskResultVo = new TaskResultVo();
            taskResultVo.setTaskId(task.getTaskId());
            taskResultVo.setTaskEndState(task.getState().getText());
            taskResultVo.setDeviceName(task.getTaskOptions().getDeviceName());
            taskResultVo.setDeviceType(task.getTaskOptions().getDeviceType());
            taskResultVo.setDeviceModel(task.getTaskOptions().getDeviceModel());
            taskResultVo.setDeviceIp(task.getTaskOptions().getDeviceIp());
            taskResultVo.setSerialNumber(task.getTaskOptions().getDeviceSerialNumber());
            taskResultVo.setTaskPackageId(task.getTaskPackageId());
            // The upload state is left blank for the UI.
            taskResultVo.setLogUploadState("");
            taskResultVo.setTaskAbortReason(task.getAbortReason());
            taskResultVoList.add(taskResultVo);
        }

        return taskResultVoList;
    }

    /**
     * 清理任务包
     */
    public void clearTaskPackage(List<TaskPackageHistoryVo> taskPackageHistoryVoList) throws IOException {

        for (TaskPackageHistoryVo taskPackageHistoryVo : taskPackageHistoryVoList) {
            // Packages are cleared in list order; an IOException from one stops the rest.
            clearTaskPackage(taskPackageHistoryVo);
        }
    }

    /**
     * 清理任务包
     *
     * @param taskPackageHistoryVo
     * @throws IOException
     */
    public void clearTaskPackage(TaskPackageHistoryVo taskPackageHistoryVo) throws IOException {

        //删除db记录
        taskPackageHistoryService.deleteByPrimaryKey(taskPackageHistoryVo.getId());

        //删除目录文件
        File taskPackageDir = getTaskPackageDir(taskPackageHistoryVo.getId());
        if (taskPackageDir.exists()) {
            try {
                // A failure here is only logged, and the device-tree cleanup below still runs.
                FileUtils.deleteDirectory(taskPackageDir);
            } catch (IOException e) {
                LOGGER.error("任务包删除失败", e);
            }
        }

        //删除设备维度
        for (LogCollectTask task : taskPackageHistoryVo.getTaskItems()) {
            TaskResult taskResult = task.getLogCollectTaskResult();
            File taskDir = getDeviceDimensionTaskDir(taskResult);
            // When this package's folder is the only entry under its device folder, the whole
            // device folder goes, so TaskHistoryService no longer reports that device; otherwise
            // only the package folder is removed.
            if (taskDir.exists() && taskDir.getParentFile().listFiles().length == 1) {
                //taskDir父目录下只有这一个目录，可以将父目录也删除
                FileUtils.deleteDirectory(taskDir.getParentFile());
            } else {
                FileUtils.deleteDirectory(taskDir);
            }
        }
    }

    /**
     * Example: device "d1" in package "p1" resolves to <userDir>/log-collect/task-device/d1/p1,
     * the same folder that taskAsSave writes to.
     */
    private File getDeviceDimensionTaskDir(TaskResult taskResult) {
        //设备维度保存，deviceId\taskPackageId
        String taskDirPath = InspectPathUtilsExt.getUserDir() + "/log-collect/task-device/" + taskResult.getDeviceId() + "/" + taskResult.getTaskPackageId();
        File taskDir = new File(taskDirPath);
        return taskDir;
    }

    /**
     * 显示日志采集窗口
     */
    public void showDialog(FXMLLoader loader) {
        try{

            // Modality.NONE keeps the rest of the application usable while the window is open.
            JFXAlert<Void> dialog = DialogUtils.openWithFxml(loader
                    , "日志采集"
                    , "platform:/plugin/com.prirarix.pctool.logcollect/fxml/log-collect-main.fxml"
                    , Modality.NONE);

            StackPane parentPane = (StackPane) dialog.getDialogPane().lookup("#logCollectPane");
            dialog.setOnCloseRequest((DialogEvent event) -> {
                // The close is consumed while the dispatcher holds any package, and a warning is
                // shown inside logCollectPane instead.
                if (TaskDispatcher.getInstance().getTaskPackages().size() > 0) {
                    event.consume();
                    DialogUtils.open(new DialogParam().setParentPane(parentPane)
                            .setType(DialogType.WARN)
                            .setTextContent("检测到日志采集任务正在运行(强制关闭后定时任务会丢失)，请先停止任务后再关闭窗口！"));
                }
            });

            //dialog stat
            String id = "pctool/com.prirarix.pctool.home/quick-entry/log-collect";
            statService.pv(id, "用户从首页打开了设备日志采集");
        }catch (Exception e){
            LOGGER.error("打开日志采集任务页面失败", e);
        }
    }
}
