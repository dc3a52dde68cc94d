/*
 * Runs one device inspection as a Runnable. run marks the task active and creates its output
 * directory under the task package. inspect then opens a CollectService on the URI, plus an
 * optional outer AC session bound into its scripts, logs in, starts a progress estimator and
 * evaluates each detection function listed in detection-template.xml. The JSON results, the
 * captured terminal log and the script's report map are written as XML files in the task
 * directory. Once that directory exists, run records the end state, times and abort reason in
 * task-result.xml and posts a TaskEndEvent, whether inspect succeeded, was canceled or failed. The
 * fields progress, state, canceled and initTime are shared by the task thread, the estimator loop
 * and callers of cancel, and setTaskPackageId, plus setDebugOutput when a log is wanted, must be
 * called before run.
 */
package com.prirarix.pctool.toolkit.medical.domain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.inspect.domain.TaskOptions;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.toolkit.medical.event.TaskEndEvent;
import com.prirarix.pctool.toolkit.medical.misc.TaskResult;
import com.prirarix.pctool.toolkit.medical.util.MedicalPathUtils;
import com.prirarix.pctool.toolkit.medical.util.XmlUtils;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.io.RiipDebugOutputStream;
import com.prirarix.pctool.crt.event.StringReceivedEvent;
import com.prirarix.pctool.crt.event.StringReceivedListener;
import com.prirarix.pctool.plugins.device.service.CollectService;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicalTask implements Runnable, Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(MedicalTask.class);

    /**
     * URI
     */
    private URI uri;

    /**
     * Session to the device at uri. initCollect creates it; login, loadScript, collect and
     * reportHandle use it; the finally block of inspect logs it out.
     */
    private CollectService collectService;

    /**
     * 实际执行命令
     */
    @Expose
    private List<String> commandList = new ArrayList<String>();

    private TaskResult logCollectTaskResult = new TaskResult();

    /** 任务包标识 */
    @Expose
    protected String taskPackageId;

    /** 任务标识 */
    @Expose
    protected String taskId;

    /** 任务输出目录 */
    @Expose
    protected File taskDir;

    /** 插件标识 */
    @Expose
    protected String pluginId;

    /** 任务中止原因 */
    @Expose
    protected String abortReason = "";

    /** 开始时间 */
    @Expose
    protected Date beginTime;

    /** 结束时间 */
    @Expose
    protected Date endTime;

    /** 进度 */
    @Expose
    protected int progress = 0;

    /** 任务状态 */
    @Expose
    protected volatile TaskState state = TaskState.STANDBY;

    /** 任务是否被取消 */
    @Expose
    protected volatile boolean canceled = false;

    /** SSH框框调试内容 */
    private RiipDebugOutputStream debugOutput = null;

    /** 任务结果 */
    protected TaskResult taskResult = new TaskResult();

    /** 任务选项 */
    @Expose
    protected TaskOptions taskOptions = new TaskOptions();

    /** 外网AC */
    private Device outerAc;

    /** 外网AC的CollectService */
    private CollectService outerCollectService;

    /**
     * Sleep interval in milliseconds for the estimator loop in timeEstimate, which adds 2000 after
     * each sleep. The waits are therefore 1 s, 3 s, 5 s and so on, so n ticks take about n²
     * seconds (three ticks take 1 + 3 + 5 = 9 s). collect resets it to 1000 before every detection
     * item.
     */
    private int initTime = 1000;

    /** 任务包类型 */
    protected TaskPackageType taskPackageType;

    /**
     * 构造函数。
     *
     * @param taskId 任务标识符
     * @param taskOptions 任务选项
     * @param uri URI
     * @param outerAc 外网AC
     */
    public MedicalTask(String taskId, TaskOptions taskOptions, URI uri, Device outerAc) {
        // taskOptions must not be null, because every one of its device, customer, user and app
        // getters is called here. The values copied into taskResult end up in task-result.xml.
        super();
        this.taskId = taskId;
        this.taskOptions = taskOptions;

        // 设置任务结果中的直系设备信息
        taskResult.setDeviceId(taskOptions.getDeviceId());
        taskResult.setDeviceIp(taskOptions.getDeviceIp());
        taskResult.setDeviceName(taskOptions.getDeviceName());
        taskResult.setDeviceType(taskOptions.getDeviceType());
        taskResult.setDeviceModel(taskOptions.getDeviceModel());
        taskResult.setSerialNumber(taskOptions.getDeviceSerialNumber());
        taskResult.setSoftwareVersion(taskOptions.getDeviceSoftwareVersion());
        taskResult.setHardwareVersion(taskOptions.getDeviceHardwareVersion());
        taskResult.setCustomerId(taskOptions.getCustomerId());
        taskResult.setCustomerName(taskOptions.getCustomerName());
        taskResult.setUserId(taskOptions.getUserId());
        taskResult.setUserName(taskOptions.getUserName());
        taskResult.setAppVersion(taskOptions.getAppVersion());

        // A null outerAc makes initCollect open only the main session and bind no outerAc object
        // into the scripts.
        this.outerAc = outerAc;
        // 设置URI
        this.uri = uri;
    }

    /**
     * 运行任务。
     */
    @Override
    public void run() {
        // 设置任务状态为“执行中”
        this.state = TaskState.ACTIVE;

        // 设置开始时间
        this.beginTime = new Date();

        // 创建任务输出目录
        createTaskDir();

        // createTaskDir runs before this try block. A missing taskPackageId therefore throws out
        // of run with the state still ACTIVE, and neither task-result.xml nor a TaskEndEvent is
        // produced.
        try {
            // 执行任务
            inspect();

            // 设置任务状态为“已完成”
            synchronized (this) { this.state = TaskState.COMPLETED; }
        } catch (CancellationException exp) {
            // 设置任务状态为“已取消”
            synchronized (this) { this.state = TaskState.CANCELED; }
            // 设置任务中止原因为“已取消”
            abortReason = "已取消";
        } catch (Exception exp) {
            // Every other failure aborts the task, including a failed login or a script error
            // wrapped by collect. The cause is appended after a line break and reads "null" when
            // there is none.
            LOGGER.error("执行任务异常", exp);
            // 设置任务状态为“已中止”
            synchronized (this) { this.state = TaskState.ABORTED; }
            // 设置任务中止原因
            abortReason = exp.getMessage() + System.lineSeparator() + exp.getCause();
        }
        finally {
            // 设置结束时间
            this.endTime = new Date();
            // 设置任务进度为100
            this.progress = 100;
        }
        // 任务处理
        taskResultHandle();
    }

    /**
     * Runs after the finally block in run, so state, endTime and the elapsed seconds are already
     * final. Writing the file and posting the event share one try block, so a failed write also
     * suppresses the TaskEndEvent and is only logged.
     */
    private void taskResultHandle() {
        // 设置任务运行结果
        taskResult.setTaskId(taskId); // 任务标识符
        taskResult.setTaskPackageId(taskPackageId); // 任务包标识符
        taskResult.setTaskCreatedDate(beginTime); // 任务创建时间
        taskResult.setTaskEndState(state.getText()); // 任务结束状态
        taskResult.setTaskAbortReason(abortReason); // 任务中止原因
        taskResult.setTaskElapsedSeconds(getElapsedSeconds());
        try {
            // 保存任务结果到文件
            File outputFile = new File(taskDir + "/task-result.xml");
            TaskResult.toXmlFile(taskResult, outputFile);
            // 触发任务完成事件
            EventBusUtils.getEventBus()
                    .post(new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state, abortReason));
        } catch (Exception exp) {
            LOGGER.error("保存任务结果失败" + exp);
        }
    }

    /**
     * 获取任务执行的耗时（秒），等于结束时间减去开始时间
     *
     * @return 执行已耗费时间（秒）
     */
    public long getElapsedSeconds() {
        // There are three cases: before start it returns 0, while running it measures up to now,
        // and after finishing it uses endTime. The long division by 1000 truncates before
        // Math.round sees the value, so 2999 ms yields 2, not 3.
        if (beginTime == null) {
            return 0;
        } else if (endTime == null) {
            Date now = new Date();
            return Math.round((now.getTime() - beginTime.getTime()) / 1000);
        } else {
            return Math.round((endTime.getTime() - beginTime.getTime()) / 1000);
        }
    }

    /**
     * 创建任务输出目录。
     */
    protected void createTaskDir() {
        // taskPackageId must be set through setTaskPackageId before run. The directory is the
        // package's tasks directory plus taskId. The boolean from mkdirs is ignored, and it is
        // also false when the directory already exists.
        if (taskPackageId == null) {
            throw new RuntimeException("taskPackageId不能为空");
        }

        // 设置任务输出目录
        this.taskDir = new File(MedicalPathUtils.getTasksDir(this.taskPackageId) + "/" + taskId);
        // 创建目录结构
        this.taskDir.mkdirs();
    }

    /**
     * The collect service is always logged out, even on failure. The outer AC session is read back
     * from the field set by initCollect, so it is logged out here as well.
     */
    public void inspect() throws Exception {
        // Collects the terminal text of both sessions through the listeners that initCollect
        // registers when debugOutput is set.
        StringBuilder logText = new StringBuilder();
        CollectService outerCollectService = null;
        try {
            // 初始化采集使用
            initCollect(logText, outerCollectService);
            outerCollectService = this.outerCollectService;

            // 登录
            login();

            // 耗时预估
            timeEstimate();

            // 采集诊断
            collect();

        } catch (Exception exp) {
            throw exp;
        } finally {
            // The null checks cover a failure in initCollect before a session was assigned.
            // Otherwise both sessions are logged out whether collection succeeded or threw.
            if (collectService != null) {
                collectService.logout();
            }
            if (outerCollectService != null) {
                outerCollectService.logout();
            }
        }
    }

    /**
     * Runs after login. It loads the scripts, evaluates each detection function in template order
     * and writes the XML outputs only after the loop finishes. One failing item therefore aborts
     * the task before collect-result.xml, detection-result.xml or detection-report.xml is written.
     */
    private void collect() throws Exception {
        // 加载采集用到的js脚本文件
        loadScript();

        // 保存最终的检测结果
        DetectionResultTemplate resultTemplate = new DetectionResultTemplate();

        // 加载detection-template模板文件
        String detectionXmlString = MedicalPathUtils.loadFile("detection-template.xml");
        // 把detection-template文件转换为Java对象
        DetectionTemplate detectionTemplate = (DetectionTemplate) XmlUtils
                .xmlStringToJava(detectionXmlString, DetectionTemplate.class);

        // detectionCount also scales progress after each item. (i + 1) * 100 / detectionCount is
        // integer division before * 0.9 + 10 is applied, so with 3 items the steps are 33→40,
        // 66→69 and 100→100. With an empty template the loop never runs and that division is never
        // reached.
        int detectionCount = detectionTemplate.getDetectionItemList().size();
        Type type = new TypeToken<DetectionResultItem>() {
        }.getType();
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
        // 循环执行脚本采集。
        for (int i = 0; i < detectionCount; i++) {
            // 判断任务是否取消
            if (canceled) {
                // Cancellation is noticed only here, between items. A cancel during login or
                // during a long eval takes effect when the next item is about to start.
                throw new CancellationException("已取消");
            }

            // Restarting the interval makes the estimator tick quickly again after each item,
            // instead of keeping the ever longer waits from earlier items.
            initTime = 1000; // 回归正常状态
            // 执行当前采集项
            DetectionItem detectionItem = detectionTemplate.getDetectionItemList().get(i);
            try {
                LOGGER.info("开始执行检测项：{}", detectionItem.getDetectionFunction());
                // eval runs the function text inside the loaded scripts and must return a JSON
                // string. A non-String result makes the cast throw, and the catch below wraps that
                // exception too.
                String json = (String) collectService.eval(detectionItem.getDetectionFunction());
                // Gson builds the item through DetectionResultItem's no-argument constructor
                // before filling in the fields present in the JSON.
                DetectionResultItem detectionResultItem = gson.fromJson(json, type);
                resultTemplate.getDetectionResultItemList().add(detectionResultItem);
            } catch (Exception e) {
                // Wrapping keeps the failing function text in the message, and run copies it into
                // abortReason together with the original cause.
                throw new Exception(
                        "执行medical脚本【" + (detectionItem.getDetectionFunction()) + "】" + "异常", e);
            }
            // 进度段（10-100）
            progress = (int) Math.round(((i + 1) * 100) / detectionCount * 0.9 + 10);
        }
        // 采集结果处理
        collectResultHandle(resultTemplate);

        // 报告处理
        reportHandle();
    }

    /**
     * 加载采集用到的js脚本文件
     *
     * @throws IOException
     */
    private void loadScript() throws IOException {
        // 载入通用必要命令
        String commonHeaderScript = MedicalPathUtils.loadFile("common-header.js");
        // All three scripts go to the same collectService after login, in the order common header,
        // detection header, medical.js. reportHandle later calls getReportMap() in this same
        // script context.
        collectService.loadHeaderScript(commonHeaderScript);

        // 载入采集专用必要命令
        String collectHeaderScript = MedicalPathUtils.loadFile("detection-header.js");
        collectService.loadHeaderScript(collectHeaderScript);

        String medicalScript = MedicalPathUtils.loadFile("medical.js");
        collectService.loadHeaderScript(medicalScript);
    }

    /**
     * 登录
     *
     * @throws RiipLoginException
     * @throws IOException
     */
    private void login() throws RiipLoginException, Exception, IOException {
        // 加载驱动脚本
        String driverScript = MedicalPathUtils.loadFile("driver.js");
        // 执行登录
        boolean isLogined = collectService.login(driverScript);
        // A false return goes through the generic catch in run, which aborts the task with this
        // message as the abort reason.
        if (!isLogined) {
            throw new Exception("登录失败");
        }

        // Setting 10 here, before timeEstimate starts, is what lets the estimator loop run,
        // because the loop exits at once while progress is below 10.
        progress = 10;
    }

    /**
     * 采集结果处理 输出内容到xml文件格式
     *
     * @param resultTemplate 采集结果
     * @throws JAXBException
     */
    private void collectResultHandle(DetectionResultTemplate resultTemplate) throws JAXBException {
        // Without a debugOutput set via setDebugOutput, the SSH log is written empty.
        // Backspace characters from the terminal stream are replaced with spaces so the XML stays
        // valid.
        File collectFile = new File(taskDir.getPath() + "/collect-result.xml");
        // SSH日志
        LogDomain logDomain = new LogDomain(debugOutput == null ? "" : debugOutput.toString().replaceAll("\b", " "));
        XmlUtils.javaToXml(collectFile, logDomain);

        // 检测结果
        File detectionFile = new File(taskDir.getPath() + "/detection-result.xml");
        // Items are written in the order collect appended them, one per template entry.
        XmlUtils.javaToXml(detectionFile, resultTemplate);
    }

    private void reportHandle() throws JAXBException {

        // Created before the eval so that detection-report.xml is still written, with the default
        // empty map, when the script call or JSON parsing fails and only a stack trace is printed.
        DetectionReport report = new DetectionReport();
        // The raw HashMap type leaves value types to Gson, which yields numbers as Double and
        // nested objects and arrays as its own map and list types.
        Type type = new TypeToken<HashMap>() {
        }.getType();
        Gson gson = new GsonBuilder().disableInnerClassSerialization().enableComplexMapKeySerialization()
                .create();
        try {
            String reportGson = (String) collectService.eval("getReportMap()");
            HashMap<String, Object> reportMap = gson.fromJson(reportGson, type);
            report.setReportMap(reportMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        File reportXmlFile = new File(taskDir.getPath() + "/detection-report.xml");
        XmlUtils.javaToXml(reportXmlFile, report);
    }

    /**
     * 初始化采集使用
     *
     * @param logText 外网日志信息
     * @param outerCollectService 外网CollectService
     * @throws Exception
     * @throws IOException
     */
    private void initCollect(final StringBuilder logText, CollectService outerCollectService)
            throws Exception, IOException {
        // Assigning the field first lets inspect log this session out even when the outer AC
        // connection below fails.
        CollectService collectService = new CollectService(uri);
        this.collectService = collectService;

        // 如果有外网，建立外网链接
        if (outerAc != null) {
            // 建立外网AC链接
            outerCollectService = createOuterACCollectService(outerAc);
            // Only this field reaches inspect, because assigning the parameter does not change the
            // caller's variable.
            this.outerCollectService = outerCollectService;
            // Scripts evaluated on the main session can reach the outer AC session under the name
            // outerAc.
            collectService.getBindings().put("outerAc", outerCollectService);
            LOGGER.info("注入外网AC：{}", outerAc.getIp());
        }

        // 设置SSH框框
        if (debugOutput != null) {
            // Listeners are attached only when setDebugOutput was called before run. Each received
            // chunk goes to the debug stream as bytes in the platform default charset and is
            // appended to logText. A write failure is logged and does not stop collection.
            collectService
                    .addStringReceviedListener(new StringReceivedListener() {
                        @Override
                        public void handle(StringReceivedEvent event) {
                            String result = event.getResult();
                            try {
                                debugOutput.write(result.getBytes());
                                logText.append(result);
                            } catch (IOException e) {
                                LOGGER.error("", e);
                            }
                        }
                    });

            // The outer session's output is written to the same stream and builder, so one log
            // holds the terminal text of both sessions.
            if (outerCollectService != null) {
                outerCollectService
                        .addStringReceviedListener(new StringReceivedListener() {

                            @Override
                            public void handle(StringReceivedEvent event) {
                                String result = event.getResult();
                                try {
                                    debugOutput.write(result.getBytes());
                                    logText.append(result);
                                } catch (IOException e) {
                                    LOGGER.error("", e);
                                }
                            }
                        });
            }
        }
    }

    /**
     * 外网AC登录
     *
     * @param outerAC 外网AC
     * @return CollectService
     * @throws Exception
     */
    public static CollectService createOuterACCollectService(Device outerAC) throws Exception {
        // The outer session differs from the main one in three ways: it loads the common header
        // before login, it loads the detection header after login, and it never loads medical.js.
        // A failed login throws, which aborts the task when this is called from initCollect.
        CollectService outerCollectService = new CollectService(new URI(outerAC.getUri()));

        String commonHeaderScript = MedicalPathUtils.loadFile("common-header.js");
        outerCollectService.loadHeaderScript(commonHeaderScript);

        // 加载驱动脚本
        String driverScript = MedicalPathUtils.loadFile("driver.js");

        boolean isLogined = outerCollectService.login(driverScript);
        if (!isLogined) {
            throw new Exception("外网AC登录失败");
        }

        // 载入采集专用必要命令
        String collectHeaderScript = MedicalPathUtils.loadFile("detection-header.js");
        outerCollectService.loadHeaderScript(collectHeaderScript);

        return outerCollectService;
    }

    /**
     * 采集时间预估
     */
    public void timeEstimate() {
        // 开启线程，按逐渐拉长的间隔在10-80之间递增进度
        ThreadUtils.run(() -> {
            // The loop stops once progress leaves the range 10 to 79 or the task is aborted or
            // canceled. Normal completion stops it too, because run sets progress to 100. progress
            // is checked again after the sleep because collect may have raised it in the meantime.
            while (true) {
                try {
                    if (progress < 10 || progress >= 80
                            || state == TaskState.ABORTED || state == TaskState.CANCELED) {
                        break;
                    }
                    Thread.sleep(initTime);
                    initTime = initTime + 2000;
                    if (progress >= 10 && progress < 80) {
                        progress++;
                    }
                } catch (InterruptedException e) {
                    // An interrupt only prints the stack trace. The loop then goes back and checks
                    // its exit condition again.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only requests cancellation. collect reads the flag before each item, and the state moves to
     * CANCELLING unless the task has already finished. It becomes CANCELED when run catches the
     * resulting CancellationException. The lock is shared with the state updates in run, so a
     * finished state is never overwritten here.
     */
    public synchronized void cancel() {
        this.canceled = true;
        if (state != TaskState.COMPLETED && state != TaskState.ABORTED && state != TaskState.CANCELED) {
            this.state = TaskState.CANCELLING;
        }
    }

    /**
     * Must be set before run for the terminal log to be captured and written to
     * collect-result.xml.
     */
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

    /**
     * Returns an empty string rather than null, because setAbortReason accepts null.
     */
    public String getAbortReason() {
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
        return logCollectTaskResult;
    }

    public void setLogCollectTaskResult(TaskResult logCollectTaskResult) {
        this.logCollectTaskResult = logCollectTaskResult;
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
