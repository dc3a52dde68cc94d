/*
 * Runs one configuration job against one device and records the outcome. run takes the task
 * through init, collect and resultHandle, then posts a TaskEndEvent on the shared event bus, where
 * TaskPackage counts it. collect logs in through a CollectService built from uri and saves the
 * running configuration. It then sends each entry of commandList, logs out, logs in again on a
 * fresh service and saves the configuration once more, writing each text into the task directory.
 * progress rises along these steps to 100, and state, canceled and abortReason are read or changed
 * by callers of cancel and the getters while the task runs.
 */
package com.prirarix.pctool.toolkit.config.domain;

import com.google.gson.annotations.Expose;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.toolkit.config.event.TaskEndEvent;
import com.prirarix.pctool.toolkit.config.misc.TaskResult;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.exception.RiipScriptException;
import com.prirarix.pctool.crt.io.RiipDebugOutputStream;
import com.prirarix.pctool.crt.event.StringReceivedEvent;
import com.prirarix.pctool.crt.event.StringReceivedListener;
import com.prirarix.pctool.plugins.device.service.CollectService;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备配置任务
 */
public class ConfigCollectTask implements Runnable, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigCollectTask.class);

    /**
     * Device address; initConnection builds a new CollectService from it for each of the two
     * logins.
     */
    private URI uri;

    /**
     * Replaced on each initConnection call, so after collect it refers to the second session; the
     * finally block in collect logs out whichever one is current.
     */
    private CollectService collectService;

    @Expose
    private List<String> commandList = new ArrayList<String>();

    /**
     * Filled with device, customer and user data by the constructor and completed by resultHandle,
     * which writes it to task-result.xml.
     */
    private TaskResult configTaskResult = new TaskResult();

    /**
     * 所属任务包ID
     */
    @Expose
    protected String taskPackageId;

    /**
     * 当前任务ID
     */
    @Expose
    protected String taskId;

    /**
     * 任务目录
     */
    @Expose
    protected File taskDir;

    /**
     * 任务所使用的插件ID，具体插件信息查看PluginLoaderExt类
     */
    @Expose
    protected String pluginId;

    /**
     * 终止原因
     */
    @Expose
    protected String abortReason = "";

    /**
     * 任务开始时间
     */
    @Expose
    protected Date beginTime;

    /**
     * 任务结束时间
     */
    @Expose
    protected Date endTime;

    /**
     * 任务执行进度,0<=progress<=100
     */
    @Expose
    protected int progress = 0;

    /**
     * 任务当前状态参见TaskState枚举
     */
    @Expose
    protected volatile TaskState state = TaskState.STANDBY;

    /**
     * validateConfig fails the task when a configuration read contains any of these texts.
     */
    private String[] errorReturns = {"Command \"show\" isn't supported!"};

    /**
     * 用户手工取消任务的标识
     */
    @Expose
    protected volatile boolean canceled = false;

    /**
     * Only picked up by debugOutput during the first connection, so it has to be set before run.
     */
    private RiipDebugOutputStream debugOutput = null;

    /**
     * Device name plus '#', passed as the second argument of execute in the two configuration
     * reads; logCollect passes a bare '#' instead.
     */
    private String hostName = "";

    /**
     * 任务启动参数
     */
    @Expose
    protected TaskOptions taskOptions = new TaskOptions();

    /**
     * 构造器
     * 
     * @param taskId
     * @param pluginId
     * @param taskOptions
     * @param uri
     * @param commandList
     */
    public ConfigCollectTask(String taskId, String pluginId, TaskOptions taskOptions,
            URI uri, List<String> commandList) {
        // taskPackageId is left null here, and createTaskDir throws unless it is set before run;
        // TaskPackage.addTask sets it.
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

        configTaskResult.setCommandList(commandList);
        this.commandList = commandList;
    }

    @Override
    public void run() {
        // Order matters: init creates the directory that collect and resultHandle write into, and
        // resultHandle needs the end state set by collect. An exception from init, such as a
        // missing taskPackageId, leaves run before the TaskEndEvent is posted, so the package
        // never counts this task.
        init();
        collect();
        resultHandle();
        // Posted after the result file is written; TaskPackage's handler counts it toward its
        // finished and aborted totals.
        EventBusUtils.getEventBus().post(
                new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state, abortReason));
    }

    private void init() {
        // 设置任务状态
        state = TaskState.ACTIVE;

        // 设置任务开始时间
        beginTime = new Date();

        // 创建任务目录
        createTaskDir();
    }

    /**
     * 以taskPackageId和taskId创建目录
     */
    protected void createTaskDir() {
        if (taskPackageId == null) {
            throw new RuntimeException("taskPackageId不能为空");
        }

        // <userDir>/device-config/task-package/<packageId>/tasks/<taskId>.
        taskDir = new File(InspectPathUtilsExt.getUserDir() + "/device-config/task-package/"
                + taskPackageId + "/tasks/" + taskId);
        taskDir.mkdirs();
    }

    /**
     * 标记当前状态为取消
     */
    public synchronized void cancel() {
        // canceled is the flag logCollect polls; the state change only informs readers and leaves
        // tasks that already ended untouched.
        canceled = true;
        if (state != TaskState.COMPLETED && state != TaskState.ABORTED && state != TaskState.CANCELED) {
            state = TaskState.CANCELLING;
        }
    }

    /**
     * 获取当前任务已执行的秒数
     * 
     * @return
     */
    public long getElapsedSeconds() {
        // The long division already drops the milliseconds before Math.round sees the value, e.g.
        // 2999 ms gives 2; while endTime is null the count runs against the current time.
        if (beginTime == null) {
            return 0;
        }
        if (endTime == null) {
            Date now = new Date();
            return Math.round((now.getTime() - beginTime.getTime()) / 1000);
        }
        return Math.round((endTime.getTime() - beginTime.getTime()) / 1000);
    }

    /**
     * 执行配置任务
     */
    public void collect() {
        try {
            // The first session also attaches the debug listener and sets progress to 10.
            initConnection(true);

            // 执行配置前
            String configPre = configPre();
            // A failed validation throws into the generic catch below and aborts the task with
            // that message.
            validateConfig(configPre);

            // 执行批量采集
            logCollect();

            // 登录
            collectService.logout();
            initConnection(false);

            // 执行采集后
            String configNext = configNext();
            validateConfig(configNext);

            // Reached once both reads validated; commands that failed one by one inside logCollect
            // do not prevent it.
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
            // Runs on every path, including the returns in the catch blocks, and closes the
            // session that initConnection opened last.
            if (collectService != null) {
                collectService.logout();
            }
        }
    }

    private void nextExpHandle(Exception exp) {
        // progress is exactly 70 from the end of the command loop until configNext's first command
        // sets 80, so any failure in that window, such as the second login, gets this fixed
        // message; a failure at 30, for instance, reports the exception's own text.
        if (progress == 70) {
            abortReason = "批量配置已成功下发，但设备第二次登陆失败，请检查账户密码是否被修改！";
        } else {
            abortReason = exp.getMessage();
        }
        synchronized (this) { state = TaskState.ABORTED; }
        endTime = new Date();
    }

    private void initConnection(boolean first) throws Exception {
        // A new service is built on every call, and the previous one is not reused.
        collectService = new CollectService(uri);
        String collectHeaderScript =
                PluginLoaderUtils.getPluginLoaderExt().getCollectHeaderScript(pluginId);

        collectService.loadHeaderScript(collectHeaderScript);
        // Only the first connection forwards output to debugOutput.
        if (first) {
            debugOutput();
        }

        login(first);
    }

    /**
     * 验证配置是否成功
     * 
     * @param content
     * @throws Exception
     */
    public void validateConfig(String content) throws Exception {
        // A substring match on each listed text; content that contains none of them passes.
        for (String errorReturn : errorReturns) {
            if (content.contains(errorReturn)) {
                throw new Exception("执行采集命令失败");
            }
        }
    }

    private String configPre() throws Exception {
        try {
            // Paging is turned off first so that show run returns the whole configuration in a
            // single read.
            collectService.collect("execute('terminal length 0', '" + hostName + "', " + 5 + ")");
            progress = 20;

            String configPre =
                    collectService.collect("execute('show run', '" + hostName + "', " + 30 + ")");
            saveLogToFile("collect-result-prev.txt", configPre);
            progress = 30;
            return configPre;
        } catch (Exception exp) {
            LOGGER.error("读取配置前的配置情况出错：", exp);
            // Rewrapped with the message only, so nextExpHandle reports this prefix followed by
            // the cause's text.
            throw new Exception("读取配置前的配置情况出错：" + exp.getMessage());
        }
    }

    private String configNext() throws Exception {
        try {
            // Reaching 80 here is what tells nextExpHandle that the second login went through.
            collectService.collect("execute('terminal length 0', '" + hostName + "', " + 5 + ")");
            progress = 80;

            String configNext =
                    collectService.collect("execute('show run', '" + hostName + "', " + 30 + ")");
            saveLogToFile("collect-result-next.txt", configNext);
            progress = 90;
            return configNext;
        } catch (Exception exp) {
            LOGGER.error("读取配置后的配置情况出错：", exp);
            throw new Exception("读取配置后的配置情况出错：" + exp.getMessage());
        }
    }

    private void logCollect() throws PctoolException, IOException {
        StringBuilder sb = new StringBuilder();
        // 所有远程采集处理
        String command = "";
        for (int i = 0; i < commandList.size(); i++) {
            if (canceled) {
                throw new CancellationException("cancle");
            }
            try {
                command = commandList.get(i);
                // Escapes each single quote with a backslash so the command stays inside the
                // single-quoted script literal, e.g. description 'core' becomes description
                // \'core\'.
                command = command.replaceAll("'", "\\\\'");

                String commandOutput = collectService.collect("execute('" + command + "', '#', " + 60 + ")");

                // The Java literal \b is the backspace character, so this strips backspaces from
                // the output before it is kept.
                commandOutput = commandOutput.replaceAll("\b", "");
                sb.append(commandOutput);
            } catch (Exception exp) {
                LOGGER.error("执行批量配置脚本异常," + "脚本为：" + command, exp);
            }

            // 批量配置环节占进度的40到70
            this.progress = (int) Math.round((i + 1) * 100 / commandList.size() * 0.3 + 40);
        }
        // Written only after the loop, so a cancelled run leaves no collect-result.txt.
        saveLogToFile("collect-result.txt", sb.toString());
    }

    private void saveLogToFile(String fileName, String content) throws IOException {
        File collectResult = new File(taskDir + "//" + fileName);
        // Written in the platform default charset.
        FileUtils.writeStringToFile(collectResult, content);
    }

    private void login(boolean first) throws RiipLoginException, PctoolException {
        String driverScript =
                PluginLoaderUtils.getPluginLoaderExt().getDriver(this.pluginId).getScript();
        // The driver script comes from the plugin named by pluginId; a false result aborts the
        // task with the connection message.
        boolean isLogined = collectService.login(driverScript);
        if (!isLogined) {
            throw new PctoolException("设备登录失败，请检查连接信息");
        }

        if (first) {
            // The second login keeps progress at 70, which nextExpHandle relies on.
            this.progress = 10;
        }

        try {
            // A script without initHostName is tolerated; the error is only logged.
            collectService.eval("initHostName()");
        } catch (RiipScriptException exp) {
            LOGGER.error("initHostName not define!", exp);
        }
    }

    /**
     * 配置结果处理
     */
    public void resultHandle() {
        // 设置任务结束时间
        endTime = new Date();

        // collect leaves one of these three states on every path that returns normally; any other
        // state, e.g. one set through setState, skips the record but still reaches progress 100.
        if (state == TaskState.COMPLETED || state == TaskState.ABORTED
                || state == TaskState.CANCELED) {

            // 设置任务ID
            configTaskResult.setTaskId(taskId);
            configTaskResult.setTaskPackageId(taskPackageId);

            // 设置任务创建日期
            configTaskResult.setTaskCreatedDate(beginTime);

            // 设置任务状态
            configTaskResult.setTaskEndState(state.getText());

            // 设置任务终止原因
            configTaskResult.setTaskAbortReason(abortReason);

            // 设置任务花了多少秒
            configTaskResult.setTaskElapsedSeconds(getElapsedSeconds());
            try {
                File outputFile = new File(taskDir + "/task-result.xml");
                TaskResult.toXmlFile(configTaskResult, outputFile);
            } catch (Exception exp) {
                // A write failure is only logged; run still posts the TaskEndEvent.
                LOGGER.error("保存设备配置结果失败" + exp);
            }

        }
        // Set on every path, so a finished task reports 100 whatever its outcome.
        this.progress = 100;
    }

    private void debugOutput() {
        /* 配置JS脚本的控制台打印信息 */
        if(debugOutput != null) {
            // With no stream set beforehand nothing is registered, and the second session never
            // gets a listener.
            collectService.addStringReceviedListener(new StringReceivedListener() {
                @Override
                public void handle(StringReceivedEvent event) {
                    String result = event.getResult();
                    try {
                        // Bytes use the platform default charset.
                        debugOutput.write(result.getBytes());
                    } catch (IOException e) {
                        LOGGER.error("在控制台打印出配置到的文本抛出异常：", e);
                    }
                }
    
            });
        }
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

    public void setState(TaskState state) {
        this.state = state;
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public String getAbortReason() {
        // Never returns null, even after setAbortReason(null).
        return abortReason == null ? "" : abortReason;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public CollectService getCollectService() {
        return collectService;
    }

    public void setCollectService(CollectService collectService) {
        this.collectService = collectService;
    }

    public List<String> getCommandList() {
        return commandList;
    }

    public void setCommandList(List<String> commandList) {
        this.commandList = commandList;
    }

    public TaskResult getLogCollectTaskResult() {
        return configTaskResult;
    }

    public void setLogCollectTaskResult(TaskResult configTaskResult) {
        this.configTaskResult = configTaskResult;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public TaskOptions getTaskOptions() {
        return taskOptions;
    }

    public void setTaskOptions(TaskOptions taskOptions) {
        this.taskOptions = taskOptions;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTaskDir(File taskDir) {
        this.taskDir = taskDir;
    }

    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }
}
