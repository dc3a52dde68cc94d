/*
 * Backs up one network device's running configuration over a scripted CLI session and records the
 * outcome. run() creates a per-task directory, then collect() connects and logs in twice: the
 * first session runs a fixed command list and saves the combined output, and the second reads the
 * configuration again and checks it for known error text. resultHandle() writes a TaskResult XML
 * for terminal states, and run() then posts a TaskEndEvent on the event bus. The volatile state
 * and canceled flag are shared with cancel(), which another thread may call while run() is in
 * progress.
 */
package com.prirarix.pctool.plugins.backup.domain;

import com.google.gson.annotations.Expose;
import com.prirarix.pctool.crt.extension.inspect.CliLogCollector;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.parser.DriverParser;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.plugins.backup.entity.TaskOptions;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.plugins.backup.enums.TaskState;
import com.prirarix.pctool.plugins.backup.event.TaskEndEvent;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.crt.io.RiipDebugOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import javax.script.ScriptException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupConfigTask implements Runnable, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupConfigTask.class);

    /**
     * 顶级任务包ID
     */
    @Expose
    protected String taskPackageId;

    /**
     * 任务ID
     */
    @Expose
    protected String taskId;

    /**
     * 每个配置采集任务的文件夹
     */
    @Expose
    protected File taskDir;

    /**
     * 插件ID
     */
    @Expose
    protected String pluginId;

    /**
     * 终止原因
     */
    @Expose
    protected String abortReason = "";

    /**
     * 开始时间
     */
    @Expose
    protected Date beginTime;

    /**
     * 结束时间
     */
    @Expose
    protected Date endTime;

    /**
     * 完成进度
     */
    @Expose
    protected int progress = 0;

    /**
     * 任务状态
     */
    @Expose
    protected volatile TaskState state = TaskState.STANDBY;

    /**
     * crtConnect对象
     */
    private transient CliLogCollector cliLogCollector;

    /**
     * Substrings that, if found in the second configuration read, make validateConfig fail the
     * task.
     */
    private String[] errorReturns = {"Command \"show\" isn't supported!"};

    /**
     * 是否已经中断
     */
    @Expose
    protected volatile boolean canceled = false;

    private transient RiipDebugOutputStream debugOutput = null;

    /**
     * Device name plus '#', used as the text the second session's reads wait for; the first
     * session waits for a bare '#'.
     */
    private String hostName = "";

    /**
     * Device and account details; the constructor copies them into the result and builds hostName
     * from the device name.
     */
    @Expose
    protected TaskOptions taskOptions;

    /**
     * 采集结果
     */
    private transient TaskResult configTaskResult = new TaskResult();

    private static final String SEPARATOR = "//";

    /**
     * 设备连接地址
     */
    private URI uri;

    public TaskOptions getTaskOptions() {
        return taskOptions;
    }

    public String getAbortReason() {
        return abortReason;
    }

    /**
     * Copies device, customer and user details into the result up front, so the XML written later
     * carries them whatever the outcome; taskOptions must not be null because its getters are
     * called directly.
     */
    public BackupConfigTask(String taskId, String pluginId, TaskOptions taskOptions, URI uri) {
        this.uri = uri;
        this.taskId = taskId;
        this.pluginId = pluginId;
        this.taskOptions = taskOptions;
        this.hostName = taskOptions.getDeviceName() + "#";

        configTaskResult.setDeviceId(taskOptions.getDeviceId());
        configTaskResult.setDeviceIp(taskOptions.getDeviceIp());
        configTaskResult.setDeviceName(taskOptions.getDeviceName());
        configTaskResult.setDeviceType(taskOptions.getDeviceType());
        configTaskResult.setDeviceModel(taskOptions.getDeviceModel());
        configTaskResult.setSerialNumber(taskOptions.getDeviceSerialNumber());
        configTaskResult.setSoftwareVersion(taskOptions.getDeviceSoftwareVersion());
        configTaskResult.setHardwareVersion(taskOptions.getDeviceHardwareVersion());

        configTaskResult.setCustomerId(taskOptions.getCustomerId());
        configTaskResult.setCustomerName(taskOptions.getCustomerName());
        configTaskResult.setUserId(taskOptions.getUserId());
        configTaskResult.setUserName(taskOptions.getUserName());
        configTaskResult.setAppVersion(taskOptions.getAppVersion());

    }

    /**
     * The steps must stay in this order: init sets ACTIVE and beginTime, collect leaves a final
     * state, and resultHandle needs that state. If taskPackageId was never set, init throws and no
     * TaskEndEvent is posted.
     */
    @Override
    public void run() {
        init();
        collect();
        resultHandle();
        // 任务结束事件
        EventBusUtils.post(new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state, abortReason, this));
    }

    /**
     * 采集前得初始化
     */
    private void init() {
        this.state = TaskState.ACTIVE;
        this.beginTime = new Date();
        // 创建当前采集任务目录
        createTaskDir();
    }

    /**
     * Builds <user dir>\backup-config\task-package\<package id>\tasks\<task id> with backslash
     * separators and creates missing parents; the mkdirs result is not checked, so a failure only
     * shows when files are written.
     */
    public void createTaskDir() {
        if (taskPackageId == null) {
            throw new BusinessException("taskPackageId不能为空");
        }
        taskDir = new File(InspectPathUtilsExt.getUserDir() + "\\backup-config\\task-package\\" + taskPackageId + "\\tasks\\" + taskId);
        taskDir.mkdirs();
    }

    /**
     * Failures end the task here instead of propagating: a cancellation becomes CANCELED with a
     * fixed reason, and any other exception goes to nextExpHandle, which marks the task ABORTED.
     */
    public void collect() {
        try {
            initConnection();
            logCollect();
            cliLogCollector.close();
            cliLogCollector = null;
            // A fresh connection and login; if this throws, progress is still 70 from logCollect,
            // which nextExpHandle turns into its second-login message.
            initConnection();
            String configNext = configNext();
            validateConfig(configNext);
            // Synchronized like cancel(), so cancel's check-then-set of CANCELLING cannot
            // interleave with this write.
            synchronized (this) { state = TaskState.COMPLETED; }
        } catch (CancellationException exp) {
            synchronized (this) { state = TaskState.CANCELED; }
            endTime = new Date();
            abortReason = "手动取消";
            return;
        } catch (Exception exp) {
            LOGGER.error("执行任务异常", exp);
            nextExpHandle(exp);
            return;
        } finally {
            // Only the most recent collector is closed here. The one opened by the first
            // initConnection() is closed before the second connection is made.
            if (cliLogCollector != null) {
                cliLogCollector.close();
            }
        }
    }

    /**
     * Overwrites endTime even when collect already set it, so the elapsed seconds include result
     * handling. The XML is written only for the three terminal states, a write failure is only
     * logged, and progress reaches 100 either way.
     */
    public void resultHandle() {
        endTime = new Date();
        if (state == TaskState.COMPLETED || state == TaskState.ABORTED || state == TaskState.CANCELED) {
            configTaskResult.setTaskId(taskId);
            configTaskResult.setTaskPackageId(taskPackageId);
            configTaskResult.setTaskCreatedDate(beginTime);
            configTaskResult.setTaskEndState(state.getText());
            configTaskResult.setTaskAbortReason(abortReason);
            configTaskResult.setTaskElapsedSeconds(getElapsedSeconds());
            File outputFile = null;
            try {
                outputFile = new File(taskDir + "\\task-result.xml");
                // 保存结果
                TaskResult.toXmlFile(configTaskResult, outputFile);
            } catch (Exception exp) {
                LOGGER.error("保存设备配置结果失败" + exp);
            }
        }
        // 完成
        progress = 100;
    }

    /**
     * Writes the result XML with the current state but stamps the creation date with the current
     * time instead of beginTime, and leaves abort reason and elapsed time as they were; taskDir
     * must already have been set by createTaskDir.
     */
    public void saveLocal() {
        try {
            configTaskResult.setTaskId(taskId);
            configTaskResult.setTaskPackageId(taskPackageId);
            configTaskResult.setTaskCreatedDate(new Date());
            configTaskResult.setTaskEndState(state.getText());

            File outputFile = new File(taskDir + "\\task-result.xml");
            // 保存结果
            TaskResult.toXmlFile(configTaskResult, outputFile);
        } catch (Exception exp) {
            LOGGER.error("保存设备配置结果失败" + exp);
        }
    }

    /**
     * 执行的命令
     *
     * @throws Exception
     */
    private String configNext() throws Exception {
        // Runs on the second session: turns off paging, then reads the configuration while waiting
        // for hostName, moving progress to 80 and then 90. Any failure is rethrown as
        // BusinessException, so nextExpHandle reports its message.
        String configNext;
        try {
            // 关闭分页
            cliLogCollector.eval("execute('terminal length 0', '" + hostName + "', 5)");
            progress = 80;
            // 读取配置
            configNext = (String) cliLogCollector.eval("execute('show run', '" + hostName + "', 30)");
            // Saved before validateConfig runs, so the raw output stays on disk even when error
            // text is found afterwards.
            saveLogToFile("collect-result-next.txt", configNext);
            progress = 90;
        } catch (Exception e) {
            LOGGER.error("读取配置后的配置情况出错：", e);
            throw new BusinessException("读取配置后的配置情况出错：" + e.getMessage());
        }
        return configNext;
    }

    /**
     * 终止任务
     */
    public synchronized void cancel() {
        // Only sets a flag, which logCollect checks before each command and answers with
        // CancellationException. A task already in a terminal state keeps it; otherwise it shows
        // CANCELLING until collect sets the final state.
        canceled = true;
        if (state != TaskState.COMPLETED && state != TaskState.ABORTED && state != TaskState.CANCELED) {
            state = TaskState.CANCELLING;
        }
    }

    /**
     * 采集命令
     *
     * @throws BusinessException
     * @throws IOException
     */
    private void logCollect() throws BusinessException, IOException {
        // Runs four fixed commands on the first session, waiting for '#' after each. A failing
        // command is logged and skipped, so its output is simply absent from the combined text
        // saved to collect-result.txt.
        StringBuilder sb = new StringBuilder();
        // 创建命令列表
        List<String> commandList = new ArrayList<>();
        commandList.add("terminal length 0");
        commandList.add("terminal width 256");
        commandList.add("show running-config");
        commandList.add("terminal no length");
        String command = "";
        // 逐条执行命令
        for (int i = 0; i < commandList.size(); i++) {
            if (canceled) {
                throw new CancellationException("cancle");
            }
            try {
                command = commandList.get(i);
                String resultTemp = (String) cliLogCollector.eval("execute('" + command + "', '#', 60)");
                // Backspace characters are stripped before the output is appended.
                resultTemp = resultTemp.replace("\b", "");
                sb.append(resultTemp);
            } catch (Exception exp) {
                LOGGER.error("执行设备配置备份脚本异常,脚本为：" + command, exp);
            }
            // 执行完一个命令推送一次进度
            progress = (int) Math.round((i + 1.0) * 100.0 / commandList.size() * 0.3 + 40.0);
        }
        saveLogToFile("collect-result.txt", sb.toString());
    }

    /**
     * 初始化crt配置
     *
     * @throws IOException
     * @throws ScriptException
     */
    private void initConnection() throws IOException, ScriptException {
        // 连接设备
        cliLogCollector = new CliLogCollector(uri, null, null, false);
        // Replaces the field on each call, so the caller must close any earlier collector first;
        // login then runs on this new connection.
        cliLogCollector.connect();
        // 登录
        login();
    }

    /**
     * 使用插件对应驱动的登录脚本登录设备
     *
     * @throws BusinessException
     * @throws ScriptException
     */
    private void login() throws BusinessException, ScriptException {
        // Looks up the driver by pluginId; when found, runs its login script and then defines the
        // JavaScript execute(text, endChar, timeout) helper, which sends the text plus a carriage
        // return and reads until endChar. When no driver is found neither happens, yet progress
        // still becomes 10.
        try {
            Optional<DriverEntry> driverByTemplateId = DriverParser.getInstance().getDriverByTemplateId(pluginId);
            if (driverByTemplateId.isPresent()) {
                DriverEntry driverEntry = driverByTemplateId.get();
                cliLogCollector.login(driverEntry.getScript());
                String function = "function execute(comandText, endChar, timeout) {\n" +
                    "    crt.screen.Send(comandText + \"\\r\");\n" +
                    "    \n" +
                    "    return crt.screen.ReadString(endChar, timeout);\n" +
                    "};";
                cliLogCollector.eval(function);
            }
        } catch (IOException e) {
            // IOException becomes a BusinessException with a user-facing message; ScriptException
            // propagates unchanged.
            LOGGER.error("设备登录异常：", e);
            throw new BusinessException("设备登录失败，请检查连接信息");
        }
        progress = 10;
    }

    /**
     * Example: after logCollect ends at 70 and the second initConnection throws, the fixed
     * second-login message is used; with any other progress value, such as 90 when validateConfig
     * fails, the exception's own message becomes the reason.
     */
    private void nextExpHandle(Exception exp) {
        // 进度为70时说明首次采集已完成，失败发生在第二次登录
        if (progress == 70) {
            abortReason = "批量配置已成功下发，但设备第二次登录失败，请检查账户密码是否被修改！";
        } else {
            abortReason = exp.getMessage();
            LOGGER.error("abortReason信息：" + abortReason);
        }
        synchronized (this) { state = TaskState.ABORTED; }
        endTime = new Date();
    }

    private void saveLogToFile(String fileName, String content) throws IOException {
        // Writes UTF-8 into taskDir, replacing any existing file; java.io.File normalises the
        // doubled slash.
        File collectResult = new File(taskDir + "//" + fileName);
        FileUtils.writeStringToFile(collectResult, content, StandardCharsets.UTF_8.name());
    }

    /**
     * 验证结果中是否包含报错信息
     */
    public void validateConfig(String content) throws BusinessException {
        // Plain substring match against each entry of errorReturns; the first hit throws, and
        // collect turns that into an ABORTED task carrying this message. Content must not be null.
        for (String errorReturn : errorReturns) {
            if (content.contains(errorReturn)) {
                throw new BusinessException("执行采集命令失败");
            }
        }
    }

    /**
     * 报告耗时
     */
    public long getElapsedSeconds() {
        // Whole seconds by integer division, so 2,500 ms reports 2. Without endTime it measures
        // against the current time and clamps a negative result to 0; the finished case is not
        // clamped.
        if (beginTime == null) {
            return 0;
        }
        // 如果没有结束时间，按照当前时间计算
        if (endTime == null) {
            Date now = new Date();
            long round = (now.getTime() - beginTime.getTime()) / 1000;
            if (round < 0) {
                return 0;
            }
            return round;
        }

        return (endTime.getTime() - beginTime.getTime()) / 1000;
    }

    public void setDebugOutput(RiipDebugOutputStream debugOutput) {
        this.debugOutput = debugOutput;
    }

    public RiipDebugOutputStream getDebugOutput() {
        return debugOutput;
    }

    public String getTaskId() {
        return taskId;
    }

    public File getTaskDir() {
        return taskDir;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public TaskState getState() {
        return state;
    }

    /**
     * Does not synchronize like collect and cancel do; the volatile field still makes the write
     * visible to other threads.
     */
    public void setState(TaskState state) {
        this.state = state;
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    /**
     * Must be called before run(), because createTaskDir rejects a null package id.
     */
    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

}
