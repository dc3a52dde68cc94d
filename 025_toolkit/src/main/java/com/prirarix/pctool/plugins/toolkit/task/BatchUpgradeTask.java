/*
 * Runs one batch upgrade package for the devices listed in ids. run loads the devices, writes an
 * initial TaskResult for each one, and hands them to worker callables on ThreadUtils threads. When
 * validate is set, it first upgrades one device alone and cancels the rest if that upgrade fails.
 * Each worker registers its devices on the remote service at ip (area, Telnet/SSH template, SNMP
 * template, device), uploads file in 1 MiB chunks, then polls the remote upgrade log until
 * progress is 100 with a state other than 2. The TaskResult list, the stopId and startId sets, the
 * finished flag and the counters are shared by run, the workers, and callers of cancel and
 * cancelSingle. Progress and end states go to the upgrade dialog as events, to per-task XML files,
 * to the package history, and to statistics and upgrade records, while UpgradeLogQueryThread polls
 * the log for one TaskResult that already holds a remote upgrade task id.
 */
package com.prirarix.pctool.plugins.toolkit.task;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.common.util.hardware.SystemUtils;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.toolkit.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.toolkit.entity.TaskResult;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TaskPackageState;
import com.prirarix.pctool.plugins.toolkit.handle.BatchUpgradeToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.TaskPackageHistoryService;
import com.prirarix.pctool.plugins.toolkit.service.UpgradeRecordService;
import com.prirarix.pctool.plugins.toolkit.service.UpgradeSupportDeviceService;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量升级线程
 *
 */
@Data
public class BatchUpgradeTask implements Runnable{

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchUpgradeTask.class);

    /**
     * 请求/响应字段
     */
    private static final String SUCCESS_KEY = "success";
    private static final String MESSAGE_KEY = "message";
    private static final String PROCESS_KEY = "process";
    private static final String STATE_KEY = "state";
    private static final String RESULT_KEY = "result";
    private static final String LOG_STATE_KEY = "logState";
    private static final String DEVICE_IP_KEY = "deviceIp";

    /**
     * 事件参数
     */
    private static final String REFRESH_TASK_ROW_KEY = "refreshTaskRow";
    private static final String REFRESH_PACKAGE_PROGRESS_KEY = "refreshPackageProgress";
    private static final String ALL_FINISHED_KEY = "allFinished";

    private static final String END_VERSION_KEY = "endVersion";
    /**
     * BEARER_KEY ends in a space so that appending the token gives an Authorization value of the
     * form "Bearer token"; the same value is passed to the Hutool auth call in the delete methods.
     */
    private static final String BEARER_KEY = "Bearer ";
    private static final String AUTHORIZATION_KEY = "Authorization";
    /**
     * Prefix for the message of the BusinessException thrown by uploadFileAndUpgrade, placed in
     * front of the underlying error text.
     */
    private static final String MSG_UPLOAD_EXCEPTION = "文件上传升级失败：";
    /**
     * Keys looked up in config. func and upgradeRecord substitute 未知 when config is null, but
     * saveInitTaskResult calls config.get without a check, so config must be set before run.
     */
    private static final String CUSTOMER_NAME = "customerName";
    private static final String GROUP_NAME = "groupName";

    /**
     * 模板默认密码
     */
    private static final String DEFAULT_PASSWORD = "<default-password>";

    /**
     * 弹窗Dialog
     */
    private CefDialog dialog;

    /**
     * 任务包
     */
    private TaskPackageHistory history;

    /**
     * 要升级的ids
     */
    private List<String> ids;

    /**
     * 待升级的设备
     */
    private List<Device> upgradeDeviceList;

    /**
     * 升级包
     */
    private File file;

    /**
     * 是否验证升级
     */
    private boolean validate;

    /**
     * 升级配置
     */
    private Map<String,Object> config;

    /**
     * 设备数据库操作
     */
    private DeviceDao deviceDao;

    /**
     * 用户
     */
    private UserDto dto;

    /**
     * 任务包记录
     */
    private TaskPackageHistoryService taskPackageHistoryService;

    /**
     * 统计
     */
    private StatisticsService statisticsService;

    /**
     * 支持设备记录
     */
    private UpgradeSupportDeviceService upgradeSupportDeviceService;

    /**
     * 底座地址
     */
    private String ip;

    /**
     * 底座token
     */
    private String token;

    /**
     * token最近一次刷新时间
     */
    private long tokenStartTime=System.currentTimeMillis();

    /**
     * 任务工作
     */
    private List<FutureTask<Boolean>> tasks = new CopyOnWriteArrayList<>();

    /**
     * 任务结果
     */
    private List<TaskResult> taskResults = new CopyOnWriteArrayList<>();

    /**
     * 任务停止的id
     */
    private Set<String> stopId = Collections.synchronizedSet(new HashSet<>());

    /**
     * 任务开始的id
     */
    private Set<String> startId = Collections.synchronizedSet(new HashSet<>());

    /**
     * 任务是否结束（含取消）
     */
    private volatile boolean finished;

    /**
     * 已完成任务数量
     */
    private AtomicInteger finishTaskCount=new AtomicInteger();

    /**
     * 被取消任务数量
     */
    private AtomicInteger cancelTaskCount=new AtomicInteger();

    /**
     * 升级日志数据库操作
     */
    private UpgradeRecordService upgradeRecordService;

    /**
     * Expects ids, history (with an id and a begin time), dto, deviceDao, the services, ip, token
     * and file to be set before it starts. It blocks, through getErrorNum, until every submitted
     * FutureTask finishes, then writes the success and error statistics, the support record and
     * the final package state. When the validation upgrade fails it returns early through
     * firstFailHandle, which writes its own state and error statistic instead.
     */
    @Override
    public void run() {
        List<Device> deviceList = deviceDao.listByIds(ids);
        this.upgradeDeviceList = deviceList;
        String auditMsg = MessageFormat.format("用户升级{0}台设备", deviceList.size());
        // The audit message counts every loaded device, including ones that are cancelled later.
        statisticsService.func("pctool/com.prirarix.pctool.batchUpgrade/device-upgrade/upgrade-count", auditMsg);
        //初始化每个任务的结果并保存
        saveInitTaskResult(deviceList);

        // Example with 5 devices and validate on: device 0 runs alone and is awaited, then devices
        // 1 to 4 share one DeviceBatchUpgradeHandle. With 2 devices and validate on, the single
        // remaining device gets its own BatchUpgradeHandle, because a batch handle is only used
        // for more than one device.
        if (deviceList.size()>1){
            int index = 0;
            //如果验证升级
            if (validate) {
                index=1;
                Device device = deviceList.get(0);
                FutureTask<Boolean> firstTask=this.startTask(device);
                Boolean singleResult = false;
                try {
                     // get blocks the run thread until the first device finishes. A failing
                     // BatchUpgradeHandle rethrows its exception, so get throws and singleResult
                     // stays false, which is treated the same as an unsuccessful upgrade.
                     singleResult= firstTask.get();
                } catch (Exception e){
                    LOGGER.error("单台升级出现异常：",e);
                    Thread.currentThread().interrupt();
                }
                // A cancelled first task also returns false here, so cancelling the validation
                // device cancels the whole package.
                if (Boolean.FALSE.equals(singleResult)){
                    firstFailHandle(device, deviceList);
                    return;
                }
            }
            // subList is a view of deviceList that starts after the validated device when index is
            // 1; deviceList itself is not modified afterwards.
            List<Device> devices = deviceList.subList(index, deviceList.size());
            if (devices.size()>1){
                this.startBatchTask(devices);
            }else{
                devices.forEach(this::startTask);
            }
        }else if (deviceList.size()==1){
            this.startTask(deviceList.get(0));
        }
        // getErrorNum waits on every future before counting, so the success count below is
        // computed only after all workers have finished. Example: 8 devices with 1 aborted and 2
        // cancelled give error 3 and a success count of 5.
        int error = this.getErrorNum();
        auditMsg = MessageFormat.format("成功升级{0}台设备", deviceList.size() - error);
        statisticsService.func("pctool/com.prirarix.pctool.batchUpgrade/device-upgrade/success-count", auditMsg);
        auditMsg = MessageFormat.format("升级失败{0}台设备", error);
        statisticsService.func("pctool/com.prirarix.pctool.batchUpgrade/device-upgrade/error-count", auditMsg);
        // The model of the first loaded device is used for the whole package; get(0) here requires
        // at least one loaded device.
        this.addSupportDeviceRecord(deviceList.size() - error, deviceList.get(0).getModel());
        this.executeEndHandle(deviceList,error);
    }

    /**
     * A support record for model is added only when at least 10 devices succeeded in this package.
     * A failure to add it is logged and does not affect the package result.
     */
    public void addSupportDeviceRecord(int successNum, String model) {
        if (successNum >= 10) {
            try {
                upgradeSupportDeviceService.addSupportDeviceRecord(model);
            } catch (Exception e) {
                LOGGER.error("添加支持设备列表记录失败: ",e);
            }
        }
    }

    /**
     * Called after the validation device's upgrade did not succeed. Every other TaskResult is
     * marked 100 and 已取消, refreshed in the dialog and audited through func, then all results are
     * written and the package is closed as SOME_CANCEL. The first device's own result is left as
     * its worker set it. Unlike executeEndHandle, this runs no connectivity test, and it reports
     * the full device count as the error statistic.
     */
    public void firstFailHandle(Device first, List<Device> deviceList){
        // The first task id is found by device id. Task ids are the 1-based positions assigned in
        // saveInitTaskResult, so the first device normally has "1".
        String firstTaskId = taskResults.stream().filter(taskResult -> first.getId().equals(taskResult.getDeviceId())).findFirst().orElse(new TaskResult()).getTaskId();
        taskResults.stream().filter(taskResult -> !taskResult.getTaskId().equalsIgnoreCase(firstTaskId)).forEach(taskResult -> {
            taskResult.setProgress(100);
            taskResult.setTaskEndState("已取消");
            publishEvent(REFRESH_TASK_ROW_KEY, taskResult);
            deviceList.stream().filter(device -> StringUtils.equalsIgnoreCase(device.getId(), taskResult.getDeviceId())).findFirst()
                      .ifPresent(device -> func(device, "已取消", "验证升级取消", device.getSoftwareVersion(),device.getSoftwareVersion()));
        });
        saveTask();
        history.setEndTime(new Date());
        // Elapsed seconds are truncated: a begin time of 10:00:00.000 and an end of 10:02:30.900
        // give 150.9, then 150.
        history.setElapsedSeconds((int) ((history.getEndTime().getTime() - history.getBeginTime().getTime()) / 1000.0));
        history.setState(TaskPackageState.SOME_CANCEL);
        history.setRemark(TaskPackageState.SOME_CANCEL.getText());
        taskPackageHistoryService.saveOrUpdate(history);
        publishEvent(ALL_FINISHED_KEY, history);
        // The package id is removed from the shared task map in BatchUpgradeToolkitHandle after
        // the final event, in the same order as executeEndHandle.
        BatchUpgradeToolkitHandle.getTasks().remove(history.getId());
        String auditMsg = MessageFormat.format("升级失败{0}台设备", deviceList.size());
        statisticsService.func("pctool/com.prirarix.pctool.batchUpgrade/device-upgrade/error-count", auditMsg);
        this.finished=true;
    }

    /**
     * 提交单个任务
     * @param device
     * @return
     */
    public FutureTask<Boolean> startTask(Device device){
        // The device must already have a TaskResult from saveInitTaskResult; otherwise orElseThrow
        // raises a BusinessException before anything is submitted.
        TaskResult result = taskResults.stream().filter(
                taskResult -> device.getId().equals(taskResult.getDeviceId())).findFirst().orElseThrow(BusinessException::new);
        BatchUpgradeHandle handle = new BatchUpgradeHandle(device, result);
        FutureTask<Boolean> task = new FutureTask<>(handle);
        // The task is started on a ThreadUtils thread and then added to tasks, which getErrorNum
        // later waits on entry by entry.
        ThreadUtils.run(task);
        tasks.add(task);
        return task;
    }

    /**
     * 提交批量升级任务
     * @param devices
     * @return
     */
    public FutureTask<Boolean> startBatchTask(List<Device> devices){
        // Only results whose device id is in this sublist go to the handle, so the validated first
        // device's result is not touched again.
        Set<String> deviceIdSet = devices.stream().map(BaseEntity::getId).collect(Collectors.toSet());
        List<TaskResult> batchTaskResults = taskResults.stream().filter(taskResult -> deviceIdSet.contains(taskResult.getDeviceId())).collect(Collectors.toList());
        DeviceBatchUpgradeHandle handle = new DeviceBatchUpgradeHandle(devices, batchTaskResults);
        FutureTask<Boolean> task = new FutureTask<>(handle);
        ThreadUtils.run(task);
        tasks.add(task);
        return task;
    }

    /**
     * 计算错误数量
     * @return
     */
    public int getErrorNum(){
        // With no submitted task, for example when no device was loaded, the error count is 0.
        if (CollectionUtils.isEmpty(tasks)){
            return 0;
        }
        tasks.forEach(task -> {
            try {
                // Blocking on each future keeps the count below from reading results that a worker
                // is still changing. A worker that rethrew makes get throw; this is only logged,
                // because that worker already set its TaskResult to 异常中止.
                task.get();
            }catch (Exception e){
                LOGGER.error("任务异常",e);
                //恢复当前线程的中断标志
                Thread.currentThread().interrupt();
            }
        });
        // Both aborted (异常中止) and cancelled (已取消) results count as errors, so cancelled devices
        // are also excluded from the success count in run.
        return (int) taskResults.stream().filter(t ->"异常中止".equals(t.getTaskEndState()) || "已取消".equals(t.getTaskEndState())).count();
    }

    /**
     * 执行结束处理任务
     *
     */
    public void executeEndHandle(List<Device> deviceList, int error){
        history.setEndTime(new Date());
        history.setElapsedSeconds((int) ((history.getEndTime().getTime() - history.getBeginTime().getTime()) / 1000.0));
        TaskPackageState state;
        // finished is true here when the package was cancelled through cancel during the run.
        // Example with 4 devices: 4 cancelled gives CANCEL, 1 cancelled gives SOME_CANCEL, and 0
        // cancelled falls back to the error rule, which gives COMPLETED when error is 0 and
        // COMPLETED_WITH_DIRTY otherwise.
        if (finished){
            state =cancelTaskCount.get()==deviceList.size() ? TaskPackageState.CANCEL:TaskPackageState.SOME_CANCEL;
            if (cancelTaskCount.get()==0) {
                state = error == 0 ? TaskPackageState.COMPLETED : TaskPackageState.COMPLETED_WITH_DIRTY;
            }
        }else {
            state = error == 0 ? TaskPackageState.COMPLETED : TaskPackageState.COMPLETED_WITH_DIRTY;
            finished=true;
        }
        history.setState(state);
        history.setRemark(state.getText());
        taskPackageHistoryService.saveOrUpdate(history);
        publishEvent(ALL_FINISHED_KEY, history);
        BatchUpgradeToolkitHandle.getTasks().remove(history.getId());
        // The connectivity test runs only after the history is saved and the final event is
        // published.
        connectHandle();
    }

    /**
     * 联通性测试
     *
     */
    public void connectHandle(){
        // Only results whose end state is 升级成功 are retested. Their device ids go as a JSON array
        // to the connectTestBatchHandle JS handler, and nothing is sent when no device succeeded.
        List<String> successIds = taskResults.stream().filter(
                        taskResult -> StringUtils.equalsIgnoreCase("升级成功",taskResult.getTaskEndState()))
                .map(TaskResult::getDeviceId).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(successIds)){
            JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.device.controller.jshandler.ConnectJsHandler#connectTestBatchHandle",
                                                        JsonUtils.toJson(successIds));
        }
    }

    /**
     * 升级埋点
     * @param device
     * @param state
     * @param message
     * @param softVersion 开始版本
     * @param endVersion 结束版本
     *
     */
    public void func(Device device, String state, String message, String softVersion, String endVersion){
        // Normalises endVersion, writes a pipe-separated audit line and queues an upgrade record.
        // Example: softVersion V1.0 with endVersion V2.0(M3) gives V2.0. softVersion V2.0 with
        // endVersion V2.0(M1) first trims to V2.0, which then equals softVersion and becomes
        // empty; any endVersion equal to softVersion is emptied the same way.
        if (StringUtils.isNotBlank(endVersion) && !endVersion.equals(softVersion)){
            endVersion = endVersion.contains("(M") ? endVersion.substring(0, endVersion.indexOf("(M")) : endVersion;
        }
        if (StringUtils.isNotBlank(endVersion) && endVersion.equals(softVersion)){
            endVersion="";
        }
        // Without a history begin time, begin stays empty and spendTime stays 0. A new
        // SimpleDateFormat is created on each call, so workers calling func at the same time do
        // not share one formatter.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String begin = "";
        Date endDate = new Date();
        int spendTime = 0;
        if (history.getBeginTime() != null) {
            begin = formatter.format(history.getBeginTime());
            spendTime = (int) ((endDate.getTime() - history.getBeginTime().getTime()) / 1000.0);
        }
        // end is still empty when the audit line is built, so that line always has an empty end
        // field; the end time is formatted afterwards and used only for upgradeRecord.
        String end ="";
        // Seventeen fields in a fixed order. MessageFormat formats spendTime with the locale's
        // number grouping (1234 becomes 1,234 in common locales), validate as true or false, and a
        // null argument as the text null.
        String auditMsg = MessageFormat.format("{0}|{1}|{2}|{3}|{4}|{5}|{6}|{7}|{8}|{9}|{10}|{11}|{12}|{13}|{14}|{15}|{16}",
                device.getName(),
                device.getModel(),
                device.getIp(),
                device.getSerialNumber(),
                file == null ? "未知" : file.getName(),
                begin,
                end,
                spendTime,
                state,
                history.getTaskName(),
                validate, softVersion, endVersion, device.getHardwareVersion(), null == config ? "未知" : config.get(CUSTOMER_NAME), null == config ? "未知" : config.get(GROUP_NAME), message);
        LOGGER.info(auditMsg);
        // The raw line is logged first. The copy sent to statistics has every occurrence of null
        // and 未知 removed, including any inside device names or messages.
        auditMsg = auditMsg.replace("null", "").replace("未知", "");
        statisticsService.func("pctool/com.prirarix.pctool.batchUpgrade/device-upgrade/upgrade-info", auditMsg);
        end = formatter.format(endDate);
        // setStateRemark must run before upgradeRecord, because the record reads the cleaned line
        // back from device.getStateRemark() as statName.
        device.setSoftwareVersion(softVersion);
        device.setStateRemark(auditMsg);
        upgradeRecord(device, state, message, endVersion, begin, end, spendTime);
    }

    public void upgradeRecord(Device device, String state, String message, String endVersion, String beginTime, String endTime, int spendTime){
        // Runs on a ThreadUtils thread, so func returns before the upload. The device fields are
        // read when the thread runs, not when func was called.
        ThreadUtils.run(() -> {
            String urlSuffix = "/anno/api/pctool/pctoolUpgradeRecord/uploadData";
            String fieldName = "statData";
            String fieldValue = "";
            try {
                // The user here comes from UserUtils.get(), not from the dto field that fills the
                // TaskResults.
                UserDto user = UserUtils.get();
                Map<String, Object> map = new HashMap<>(32);
                map.put("userId", user.getUserId());
                map.put("userName", user.getUserName());
                map.put("userType", user.getUserType().getValue().toString());
                map.put("machineUuid", SystemUtils.getMachineUuid());
                map.put("statId", "pctool/com.prirarix.pctool.batchUpgrade/device-upgrade/upgrade-info");
                map.put("appId", "pctool");
                map.put("appVersion", SoftwareContext.VERSION);
                map.put("content", "");
                map.put("statName", device.getStateRemark());
                map.put("groupId", "");
                map.put("deviceName", device.getName());
                map.put("deviceModel", device.getModel());
                map.put("deviceIp", device.getIp());
                map.put("deviceSn", device.getSerialNumber());
                map.put("hardwareVersion", device.getHardwareVersion());
                map.put("fileName", file == null ? "未知" : file.getName());
                map.put("startDate", beginTime);
                map.put("finishDate", endTime);
                map.put("spendTime", spendTime);
                map.put("softVersion", device.getSoftwareVersion());
                map.put("endVersion", endVersion);
                map.put("state", state);
                map.put("stateDetail", message);
                map.put("taskName", history.getTaskName());
                map.put("openValidate", validate ? "是" : "否");
                map.put("customerName", null == config ? "未知" : config.get(CUSTOMER_NAME));
                map.put("groupName", null == config ? "未知" : config.get(GROUP_NAME));
                fieldValue = JsonUtils.toJson(map);
                // The whole map is sent JSON-encoded as a single form field named statData.
                PctoolCloudHttpUtils.postFormFast(Constants.BASE_URL + urlSuffix, Collections.singletonMap(fieldName, fieldValue));
            } catch (Exception e) {
                LOGGER.error("升级埋点记录失败：" + fieldValue, e);
                //上报失败时保存到数据库
                upgradeRecordService.saveRecord(fieldValue);
            }
        });
    }


    /**
     * 创建任务执行目录
     *
     * @param taskId 任务id
     */
    protected File createTaskDir(String taskId) {
        // Every result file lives under the package id, so the history must have an id before any
        // TaskResult is written.
        if (history.getId() == null) {
            throw new BusinessException("taskPackageId不能为空");
        }
        // Example: user dir D:\data, package id 7 and task id 3 give
        // D:\data\batch-upgrade\task-package\7\tasks\3; the separators are always backslashes.
        File taskDir = new File(String.format("%s\\batch-upgrade\\task-package\\%s\\tasks\\%s", InspectPathUtilsExt.getUserDir(), history.getId(), taskId));
        if (!taskDir.exists()) {
            taskDir.mkdirs();
        }
        return taskDir;
    }

    /**
     * 保存初始化任务明细
     * @param devices
     */
    private void saveInitTaskResult(List<Device> devices){
        // Task ids are 1-based positions in load order, so the first device gets "1". These ids
        // are what cancelSingle, stopId and startId use, and they are appended to the task name to
        // form remote names.
        int index=1;
        for (Device device : devices) {
            TaskResult taskResult = new TaskResult();
            taskResult.setTaskId(Integer.toString(index));
            taskResult.setTaskPackageId(history.getId());
            taskResult.setDeviceId(device.getId());
            taskResult.setDeviceIp(device.getIp());
            taskResult.setDeviceName(device.getName());
            // A device without a type gets the text of DeviceState.UNKNOWN.
            taskResult.setDeviceType(null != device.getType() ? device.getType().getText() : DeviceState.UNKNOWN.getText());
            taskResult.setDeviceModel(device.getModel());
            taskResult.setSerialNumber(device.getSerialNumber());
            taskResult.setSoftwareVersion(device.getSoftwareVersion());
            taskResult.setHardwareVersion(device.getHardwareVersion());
            taskResult.setCustomerId(device.getCustomerId());
            // ObjectUtils.toString turns a missing customer name into an empty string.
            taskResult.setCustomerName(ObjectUtils.toString(config.get(CUSTOMER_NAME)));
            taskResult.setUserId(dto.getId());
            taskResult.setUserName(dto.getUserName());
            taskResult.setProgress(0);
            // 执行中 marks a result as not yet ended; finallyCalcProgress counts every result in any
            // other state as finished.
            taskResult.setTaskEndState("执行中");
            taskResults.add(taskResult);
            index++;
        }
        // All initial results are written as XML before any worker starts, so each task directory
        // exists from the beginning.
        saveTask();
    }

    /**
     * 保存任务
     */
    public void saveTask(){
        // A failure writing one result is logged and the loop moves on to the next, so one
        // unwritable directory does not stop the others.
        for (TaskResult taskResult : taskResults) {
            try {
                //创建软件更新的主任务目录
                File taskDir = createTaskDir(taskResult.getTaskId());
                File outputFile = new File(taskDir + "\\task-result.xml");
                TaskResult.toXmlFile(taskResult, outputFile);
            }catch (Exception e){
                LOGGER.error("任务明细持久化异常",e);
            }
        }

    }

    /**
     * 保存单个任务
     * @param taskResult
     */
    public void saveSingleTask(TaskResult taskResult){
        try {
            // The bare telnet-failure text is extended with advice before saving, the same rewrite
            // publishEvent applies, so the XML and the dialog show the same text.
            if (StringUtils.equalsIgnoreCase(taskResult.getProgressText(),"升级后校验时telnet连接失败")) {
                taskResult.setProgressText("升级后校验时telnet连接失败，请通过设备管理重新检测设备连通性确认版本是否升级成功！");
            }
            //创建软件更新的主任务目录
            File taskDir = createTaskDir(taskResult.getTaskId());
            File outputFile = new File(taskDir + "\\task-result.xml");
            TaskResult.toXmlFile(taskResult, outputFile);
        }catch (Exception e){
            LOGGER.error("任务明细持久化异常",e);
        }
    }

    /**
     * 取消任务
     */
    public void cancel(){
        // Only sets finished. A BatchUpgradeHandle checks it once at the start of call, and a
        // DeviceBatchUpgradeHandle checks it once before it starts, so an upgrade already sent to
        // the remote service keeps running and is polled to its end.
        this.finished = true;
        LOGGER.info("升级任务整体取消");
    }

    /**
     * id is a task id such as "2". Returns false once the worker has added the id to startId;
     * otherwise the id goes into stopId, and the result is marked cancelled and saved at once.
     */
    public boolean cancelSingle(String id){
        if (startId.contains(id)){
           return false;
        }
        // The second startId check catches a worker that reached startId after the first check.
        // Such a worker has already passed its stopId check and will run, so the cancel is
        // refused.
        this.stopId.add(id);
        if (startId.contains(id)){
            return false;
        }
        // A worker that has not started yet will also find the id in stopId and cancel itself, and
        // that is where cancelTaskCount is incremented; this method does not change the counter.
        taskResults.stream().filter(taskResult -> StringUtils.equals(taskResult.getTaskId(),id))
                .forEach(taskResult -> {
                    //任务进度
                    taskResult.setProgress(100);
                    taskResult.setTaskEndState("已取消");
                    saveSingleTask(taskResult);
                } );
        return  true;
    }

    /**
     * 发送post请求
     * @param url
     * @param requestParam
     * @return
     * @throws IOException
     */
    public Map<String, Object> postJson(String url, String requestParam) throws IOException{
        // The token check and refresh run under the lock on this. A successful refresh resets
        // tokenStartTime, so workers waiting on the lock skip the refresh. The window is 5 * 60 *
        // 1000 = 300000 ms, counted from construction or from the last successful refresh.
        synchronized (this) {
            if (System.currentTimeMillis() - this.tokenStartTime > 5 * 60 * 1000) {
                String refreshToken = refreshToken();
                // When the refresh returns null, the old token and time are kept, so the next call
                // tries again.
                if (refreshToken != null) {
                    this.tokenStartTime = System.currentTimeMillis();
                    this.token = refreshToken;
                }
            }
        }
        // url is a path from ApiConstant; the host comes from ip and the scheme is always plain
        // http.
        url="http://"+ip+url;
        List<Header> headers=new ArrayList<>();
        headers.add(new BasicHeader(AUTHORIZATION_KEY,BEARER_KEY+token));
        HttpUtils.Response<String> response = HttpUtils.postJson(url, requestParam, headers);
        // Any status other than 200 becomes a BusinessException, which callers that only catch
        // IOException do not catch.
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new BusinessException("请求失败");
        }
        String body = convertUnicodeToCh(response.getBody());
        Map<String, Object> map = JsonUtils.toMap(body , String.class, Object.class);
        // Only an explicit false fails; a response without a success key passes, and callers then
        // read its result field.
        if (Boolean.FALSE.equals(map.get(SUCCESS_KEY))){
            LOGGER.error("响应结果："+body);
            throw new BusinessException(ObjectUtils.toString(map.get(MESSAGE_KEY)));
        }
        return map;
    }

    /**
     * 刷新token
     * @return
     */
    public String refreshToken(){
        try {
            // Sends the current token on a GET to the refresh endpoint. Returns the result field
            // as a string only when success is a Boolean true, and null for any other status,
            // response shape or exception, so postJson keeps the old token.
            String url = "http://" + ip + ApiConstant.REFRESH_TOKEN_API;
            List<Header> headers = new ArrayList<>(1);
            headers.add(new BasicHeader(AUTHORIZATION_KEY, BEARER_KEY + token));
            HttpUtils.Response<String> response = HttpUtils.getJson(url, headers);
            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            LOGGER.info("刷新token请求完成");
            Map<String, Object> map = JsonUtils.toMap(response.getBody(), String.class, Object.class);
            Object success = map.get(SUCCESS_KEY);
            if (!(success instanceof Boolean)) {
                return null;
            }
            Boolean suc = (Boolean) success;
            return suc ? ObjectUtils.toString(map.get(RESULT_KEY)) : null;
        }catch (Exception e){
            LOGGER.error("刷新 token 失败：",e.getMessage());
            return null;
        }
    }

    /**
     * 将Unicode转为中文
     * @param str
     * @return
     */
    private static String convertUnicodeToCh(String str) {
        Pattern pattern = Pattern.compile("(\\\\u(\\w{4}))");
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            // group 1 表示整个unicode
            String unicodeFull = matcher.group(1);
            // group 2 表示unicode的数据部分
            String unicodeNum = matcher.group(2);
            // 转成中文汉字，如“我”
            char singleChar = (char) Integer.parseInt(unicodeNum, 16);
            str = str.replace(unicodeFull, singleChar + "");
        }
        return str;
    }

    /**
     * 创建区域
     *
     * @param areaName
     */
    public Integer createArea(String areaName){
        // The body is built by hand; JSONUtil.quote escapes areaName, and the area is saved with a
        // null id and pid 0.
        String url = ApiConstant.AREA_SAVE_API;
        //请求参数{"deleted":false,"id":null,"name":"名称","pid":0}
        String requestParam = "{\"deleted\": false, \"id\": null, \"name\": "+JSONUtil.quote(areaName)+", \"pid\": 0}";
        try {
            Map<String, Object> map = postJson(url, requestParam);
            map = convertMap(map.get(RESULT_KEY));
            // The new area's id is read from result.id. The cast expects numbers in the parsed map
            // to be Double. A missing result or id fails inside the try and is rethrown as 区域创建失败.
            Double id = (Double) map.get("id");
            return id.intValue();
        }catch (Exception e){
            LOGGER.error("区域创建失败："+e.getMessage());
            throw new BusinessException("区域创建失败："+e.getMessage());
        }
    }

    /**
     * 创建 TELNET 模板
     *
     * @param tmplName
     */
    public Integer createTelnetTmpl(String tmplName,String userName, String password,String superPassword,boolean isSSH){
        //获取public key
        String rsaPublicKey = BatchUpgradeToolkitHandle.getRsaPublicKey();
        // Blank credentials are replaced with DEFAULT_PASSWORD before being encrypted with the
        // public key from BatchUpgradeToolkitHandle, so the template never receives an empty
        // password.
        password = StringUtils.defaultIfBlank(password, DEFAULT_PASSWORD);
        superPassword = StringUtils.defaultIfBlank(superPassword, DEFAULT_PASSWORD);
        //加密密码
        password = BatchUpgradeToolkitHandle.publicEncrypt(password, rsaPublicKey);
        superPassword = BatchUpgradeToolkitHandle.publicEncrypt(superPassword, rsaPublicKey);
        String url = ApiConstant.TELNET_SAVE_API;
        Map<String,Object> paramMap=new HashMap<>(16);
        paramMap.put("name", tmplName);
        paramMap.put("userName", userName);
        paramMap.put("password", password);
        paramMap.put("superPassword", superPassword);
        paramMap.put("nameCrash",false);
        paramMap.put("nameEmpty",false);
        // With isSSH the body carries ssh true; otherwise ssh is removed, and isSsh and isIllegal
        // are sent as false instead.
        paramMap.put("ssh",true);
        if (!isSSH){
            paramMap.remove("ssh");
            paramMap.put("isIllegal",false);
            paramMap.put("isSsh",false);
        }
        String requestParam = JsonUtils.toJson(paramMap);
        try {
            // The save response does not supply the id. Instead, the full template list is fetched
            // and the id of the first template whose name equals tmplName is returned.
            postJson(url, requestParam);
            Map<String, Object> templateListResponse = postJson(ApiConstant.TELNET_LIST_API,"{}");
            List<Map<String, Object>> result = (List<Map<String, Object>>) templateListResponse.get("result");
            for (Map<String, Object> template : result) {
                if (tmplName.equals(template.get("name"))){
                    return ((Double) template.get("id")).intValue();
                }
            }
            // This exception is thrown inside the try, so the catch below wraps it again and its
            // message carries the prefix twice.
            throw new BusinessException("TELNET/SSH 模版创建失败：未找到创建的模版");
        }catch (Exception e){
            LOGGER.error("TELNET/SSH 模版创建失败："+e.getMessage());
            throw new BusinessException("TELNET/SSH 模版创建失败："+e.getMessage());
        }
    }


    /**
     * 创建 SNMP 模板
     *
     * @param tmplName
     */
    public Integer createSNMPTmpl(String tmplName, String readCommunity, String writeCommunity){
        //获取public key
        String rsaPublicKey = BatchUpgradeToolkitHandle.getRsaPublicKey();
        // Same defaulting and encryption as for the Telnet template, applied to the two community
        // strings.
        readCommunity = StringUtils.isBlank(readCommunity) ? DEFAULT_PASSWORD : readCommunity;
        writeCommunity = StringUtils.isBlank(writeCommunity) ? DEFAULT_PASSWORD : writeCommunity;
        //加密密码
        readCommunity = BatchUpgradeToolkitHandle.publicEncrypt(readCommunity, rsaPublicKey);
        writeCommunity = BatchUpgradeToolkitHandle.publicEncrypt(writeCommunity, rsaPublicKey);
        String url = ApiConstant.SNMP_SAVE_API;
        // Fixed SNMP settings: version v2c, port 161, 3 retries, a timeout of 2000 and an empty
        // hosts list. Only the name and the two encrypted communities vary.
        String requestParam = "{\"version\":\"v2c\",\"port\":161,\"retryCount\":3,\"timeOut\":2000,\"name\":"+JSONUtil.quote(tmplName)+",\"readCommunity\":" +JSONUtil.quote(readCommunity)+",\"writeCommunity\":"+JSONUtil.quote(writeCommunity)+",\"hostsJson\":\"[]\"}";
        try {
            postJson(url, requestParam);
            Map<String, Object> templateListResponse = postJson(ApiConstant.SNMP_LIST_API,"{}");
            List<Map<String, Object>> result = (List<Map<String, Object>>) templateListResponse.get("result");
            for (Map<String, Object> template : result) {
                if (tmplName.equals(template.get("name"))){
                    return ((Double) template.get("id")).intValue();
                }
            }
        }catch (Exception e){
            LOGGER.error("SNMP 模板创建失败：",e.getMessage());
        }
        // Reached on any error or when no template name matched; unlike the Telnet template,
        // nothing is thrown, and the caller uses 1 as the SNMP template id.
        return 1;
    }

    /**
     * 查询设备
     *
     * @param deviceIp
     */
    public Integer queryDevice(String deviceIp){
        // The device IP is sent as a name filter with 10 results per page. The id of the first
        // listed device is returned, or null when none is listed. A BusinessException from
        // postJson is not caught here and reaches the caller.
        String queryUrl = ApiConstant.QUERY_DEVICE_API;
        Map<String, Object> map = new HashMap<>(4);
        try {
            map = postJson(queryUrl,"{\"name\":"+JSONUtil.quote(deviceIp)+",\"typeId\":\"\",\"deviceIP\":\"不限\",\"pageIndex\":1,\"pageSize\":10,\"areaId\":\"\"}");
        } catch (IOException e) {
            LOGGER.error("查询设备失败：",e.getMessage());
        }
        // After an IOException, map is still the empty map, so convertMap yields an empty map,
        // list is null, and the method returns null.
        if (map != null){
            map = convertMap(map.get(RESULT_KEY));
            List<Map<String, Object>> list=(List<Map<String, Object>>) map.get("list");
            if (CollectionUtils.isNotEmpty(list)){
                return ((Double) list.get(0).get("id")).intValue();
            }
        }
        return null;
    }

    public List<Map<String, Object>> queryDeviceDetail(String deviceIp){
        // Same query as queryDevice, but returns the raw list of device records for
        // localDeviceToRemote. An IOException gives an empty list, while a response with no list
        // gives null.
        try {
            Map<String, Object> map = postJson(ApiConstant.QUERY_DEVICE_API,"{\"name\":"+JSONUtil.quote(deviceIp)+",\"typeId\":\"\",\"deviceIP\":\"不限\",\"pageIndex\":1,\"pageSize\":10,\"areaId\":\"\"}");
            map = convertMap(map.get(RESULT_KEY));
            return (List<Map<String, Object>>) map.get("list");
        } catch (IOException e) {
            LOGGER.error("查询设备详情失败：",e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 删除设备
     *
     * @param id
     */
    public boolean deleteDevice(Integer id){
        // Calls Hutool's HttpRequest directly, so postJson's token refresh does not run here. The
        // id is appended to a path that ends in a slash, and the Boolean from getBool is unboxed
        // for the return.
        String deleteBody = HttpRequest.delete("http://"+ip+ ApiConstant.DELETE_DEVICE_API+ id).auth(BEARER_KEY + token).execute().body();
        deleteBody=convertUnicodeToCh(deleteBody);
        JSONObject obj = JSONUtil.parseObj(deleteBody);
        return obj.getBool(SUCCESS_KEY);
    }

    /**
     * 删除
     *
     * @param id
     */
    public boolean delete(String url,int id){
        // Generic variant for the slash-terminated delete paths in ApiConstant; unlike
        // deleteDevice, it parses the body without unescaping it.
        String deleteBody = HttpRequest.delete("http://"+ip+ url + id).auth(BEARER_KEY + token).execute().body();
        JSONObject obj = JSONUtil.parseObj(deleteBody);
        return obj.getBool(SUCCESS_KEY);
    }

    /**
     * 添加单台设备
     *
     * @param deviceIp
     * @param areaId
     * @param telnetTmpId
     * @param snmpTmpId
     */
    public Integer addSingleDevice(String deviceIp,int areaId,int telnetTmpId,int snmpTmpId ){
        String url = ApiConstant.ADD_SINGLE_DEVICE_API;
        // Numeric ids are concatenated unquoted, while the IP is quoted by JSONUtil.quote.
        String requestParam = "{\"ip\":"+JSONUtil.quote(deviceIp)+",\"areaId\":" + areaId + ",\"telnetTmpId\":" + telnetTmpId + ",\"snmpTmpId\":" + snmpTmpId + "}";
        try {
            postJson(url, requestParam);
            //等待添加结果
            this.waitDeviceAddResult();
            Integer id = null;
            //多次查询仍未查到设备，则视为添加失败
            for (int i = 0; i < 5; i++) {
                id = this.queryDevice(deviceIp);
                if (id != null) {
                    break;
                }
                ThreadUtils.sleep(3000);
            }
            if (id == null) {
                // Thrown inside the try, so the catch below wraps it again with 设备创建失败.
                throw new BusinessException("未查询到创建的设备,请确保设备连通性正常");
            }
            return id;
        }catch (Exception e){
            LOGGER.error("设备创建失败："+e.getMessage());
            // When the remote service reports that another add is already running, this waits for
            // that add and calls addSingleDevice again with the same arguments; every other error
            // becomes a BusinessException.
            if (e.getMessage().contains("已有设备添加任务执行中")){
                //等待设备添加
                this.waitDeviceAddResult();
                return this.addSingleDevice(deviceIp, areaId, telnetTmpId, snmpTmpId);
            }
            throw new BusinessException("设备创建失败："+e.getMessage());
        }
    }

    /**
     * 等待设备添加结果
     */
    public void waitDeviceAddResult() {
        //等待添加任务结果
        for (int i = 0; i < 10; i++) {
            // Stops after the first positive result or after 10 polls. The outcome is not
            // returned; addSingleDevice decides by querying the device afterwards.
            if (getAddSingleDeviceResult()) {
                break;
            }
            ThreadUtils.sleep(3000);
        }
    }

    /**
     * 获取添加结果
     *
     * @return
     */
    public boolean getAddSingleDeviceResult(){
        String url = ApiConstant.GET_ADD_DEVICE_RESULT_API;
        try {
            url = "http://" + ip + url;
            List<Header> headers = new ArrayList<>();
            headers.add(new BasicHeader(AUTHORIZATION_KEY, BEARER_KEY + token));
            HttpUtils.Response<String> response = HttpUtils.getJson(url, headers);
            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            Map<String, Object> map = JsonUtils.toMap(response.getBody(), String.class, Object.class);
            // Success means the result field equals the text success, with SUCCESS_KEY reused as a
            // value; a missing result is read as false.
            String result = ObjectUtils.toString(map.get(RESULT_KEY), "false");
            if (!SUCCESS_KEY.equals(result)) {
                return false;
            }
            return true;
        }catch (Exception e){
            LOGGER.error("设备添加查询失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * 将本地设备导出到远程
     *
     * @param localDevice
     * @param templateName
     */
    public Integer localDeviceToRemote(Device localDevice,String templateName){
        // Remote records from the IP name search whose ip equals the local IP, ignoring case, are
        // removed together with their area and both templates before new ones are created.
        List<Map<String, Object>> remotelist = queryDeviceDetail(localDevice.getIp());
        if (CollectionUtils.isNotEmpty(remotelist)){
            remotelist.stream().map(JSONUtil::parseObj)
                      .filter(d -> localDevice.getIp().equalsIgnoreCase(d.getStr("ip")))
                      .forEach(d ->{
                          // deleteDevice is outside the try, so a failure here stops the whole
                          // transfer; only the three related deletions are logged and skipped on
                          // error.
                          deleteDevice(d.getInt("id"));
                          try {
                              delete(ApiConstant.DELETE_AREA_API,d.getInt("areaId"));
                              delete(ApiConstant.DELETE_TELNET_API,d.getInt("telnetTmplId"));
                              delete(ApiConstant.DELETE_SNMP_API,d.getInt("snmpTmplId"));
                          } catch (Exception e) {
                              LOGGER.error("删除设备关联信息失败：", e);
                          }

                      });
        }

        // The area and both templates all take templateName: task name Upgrade plus task id 2
        // gives Upgrade2. The Telnet template uses SSH when the local protocol is ssh in any
        // letter case.
        Integer area=createArea(templateName);
        Integer telnetTmpl=createTelnetTmpl(templateName, localDevice.getUsername(), localDevice.getPassword(), localDevice.getSuperPassword(),"ssh".equalsIgnoreCase(localDevice.getProtocol()));
        Integer snmpTmpl=createSNMPTmpl(templateName,localDevice.getReadCommunity(),localDevice.getWriteCommunity());
        return addSingleDevice(localDevice.getIp(),area,telnetTmpl,snmpTmpl);
    }


    /**
     * 文件上传并执行升级,此步骤异步
     *
     * @param ids
     */
    public Integer uploadFileAndUpgrade(String ids){
        try {
            // ids is a comma-separated list of remote device ids. The whole file is read into
            // memory as chunks of 1024 * 1024 bytes. Example: a 2.5 MiB file gives 3 chunks of
            // 1048576, 1048576 and 524288 bytes, with chunkIndex 0 to 2 and chunkTotal 3.
            long length = file.length();
            List<byte[]> cut = cut(file, 1024 * 1024);
            String fileMD5 = getFileMD5(file);
            String url = "http://" + ip + ApiConstant.FILE_UPLOAD_API;
            String lastChunkResponse ="";
            for (int i = 0; i < cut.size(); i++) {
                String byteMD5 = getByteMD5(cut.get(i));
                HashMap<String, Object> map = new HashMap<>();
                map.put("chunkSize", cut.get(i).length);
                map.put("chunkTotal", cut.size());
                map.put("chunkIndex", i);
                // Each chunk sends its own MD5 alongside the whole-file MD5 and size, in one
                // multipart request per chunk.
                map.put("chunkHash", byteMD5);
                map.put("fileName", file.getName());
                map.put("fileHash", fileMD5);
                map.put("fileSize", length);
                map.put("deviceIds", ids);
                map.put("file", cut.get(i));
                // Chunks are sent strictly in order on the calling thread. Only the last chunk's
                // response is kept, because each response overwrites the previous one.
                lastChunkResponse = postFormData(url, map);
            }
            Map<String, Object> map = JsonUtils.toMap(lastChunkResponse, String.class, Object.class);
            // success must be an explicit true. result holds the remote upgrade task id that the
            // pollers later pass to queryLog.
            if (!Boolean.TRUE.equals(map.get(SUCCESS_KEY))) {
                throw new BusinessException(ObjectUtils.toString(map.get(MESSAGE_KEY)));
            }
            return ((Double) map.get(RESULT_KEY)).intValue();
        }catch (Exception e){
            LOGGER.error(MSG_UPLOAD_EXCEPTION, e);
            throw new BusinessException(MSG_UPLOAD_EXCEPTION + e.getMessage());
        }
    }

    /**
     * 查询日志
     *
     * @param taskId
     * @return
     */
    public Map<String,Object> queryLog(String taskId){
        try {
            // taskId is inserted unquoted, so it must be numeric text, as produced from the
            // Integer upgrade task id.
            Map<String, Object> map = postJson(ApiConstant.GET_LOG_API, "{\"taskId\": " + taskId + "}");
            map = convertMap(map.get(RESULT_KEY));
            List<Map<String, Object>> logs = (List<Map<String, Object>>) map.get("logs");
            int process = 0;
            // No log lines yet is reported as process 0 and state 2. The pollers treat that as
            // still running, because they stop only at process 100 with a state other than 2.
            if (logs.isEmpty()) {
                map.clear();
                map.put("logs", new ArrayList<>());
                map.put(PROCESS_KEY, 0);
                map.put(STATE_KEY, 2);
            } else {
                map = convertMap(map.get("record"));
                // process and state come from result.record and are stored back as Integer, which
                // is why BatchUpgradeHandle casts them to Integer rather than Double.
                process = ((Double) map.get(PROCESS_KEY)).intValue();
                int state = ((Double) map.get(STATE_KEY)).intValue();
                map.clear();
                map.put("logs", logs);
                map.put(PROCESS_KEY, process);
                map.put(STATE_KEY, state);
            }
            return map;
        }catch (IOException e){
            LOGGER.error("查看日志失败："+e.getMessage());
            throw new BusinessException("查看日志失败："+e.getMessage());
        }
    }

    /**
     * 将unknow对象强制转为Map
     * @param obj
     * @return
     */
    public Map<String,Object> convertMap(Object obj){
        // Anything that is not a Map, including null, becomes a new empty HashMap, so callers see
        // missing keys as null instead of getting a ClassCastException.
        if (obj instanceof Map){
            return (Map<String, Object>) obj;
        }
        return new HashMap<>();
    }

    /**
     * 获取一个数据的MD5值
     */
    public static String getByteMD5(byte[] file) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(file, 0, file.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The digest is turned into hex through a positive BigInteger, which writes no leading
        // zeros, so the text can be shorter than 32 characters. Null is returned if MD5 is
        // unavailable.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }


    /**
     * 通过流文件获取md5
     *
     */
    public static String getFileMD5(File file) {
        // Returns null for a path that is not a regular file; otherwise reads the file 1024 bytes
        // at a time and forms the hex the same way as getByteMD5.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        byte[] buffer = new byte[1024];
        try (FileInputStream in = new FileInputStream(file)) {
            digest = MessageDigest.getInstance("MD5");
            int len;
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }

    /**
     * Each read fills up to n bytes and is copied to its exact length, so only short reads,
     * normally the last one, give chunks smaller than n. The returned list holds the whole file in
     * memory.
     */
    public static List<byte[]> cut(File file, int n) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            List<byte[]> list = new ArrayList<>();
            int size = 0;
            byte[] b = new byte[n];
            while ((size = in.read(b)) != -1) {
                list.add(Arrays.copyOf(b, size));
            }
            return list;
        }

    }

    public String postFormData(String url,Map<String,Object> map) throws Exception {
        URL urls = new URL(url);
        StringBuilder rs = new StringBuilder();
        HttpURLConnection connection = (HttpURLConnection) urls.openConnection();
        // The boundary in the header has four leading dashes. Per the multipart format, each part
        // starts with two more dashes, which gives the six-dash separator below, and the closing
        // line adds two trailing dashes.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----footfoodapplicationrequestnetwork");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Range", "bytes=");
        // The 8000 ms connect timeout and the 20000 ms read timeout apply to each chunk request
        // separately.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        InputStream inputStream = null;
        InputStreamReader reader = null;
        BufferedReader in = null;
        // The token is used directly, without the refresh check that postJson performs.
        connection.setRequestProperty(AUTHORIZATION_KEY,BEARER_KEY+token);
        try (OutputStream outputStream = connection.getOutputStream()) {

            StringBuilder buffer = new StringBuilder();
            Set<Map.Entry<String,Object>> entries = map.entrySet();
            for (Map.Entry<String,Object> entry : entries) {
                // The buffer is cleared for each field so that each part is written on its own.
                buffer.delete(0, buffer.length());
                buffer.append("------footfoodapplicationrequestnetwork").append("\r\n");
                Object value = entry.getValue();
                // The byte[] value, the chunk, becomes a file part named after file; every other
                // value is written as a text field through its toString. getBytes encodes the
                // header text in the platform default charset.
                if(value instanceof byte[]){
                    buffer.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"\r\n");
                    buffer.append("Content-Type: file/*\r\n\r\n");
                    outputStream.write(buffer.toString().getBytes());
                    byte[] bufferOut = (byte[]) entry.getValue();
                    outputStream.write(bufferOut, 0, bufferOut.length);
                    outputStream.write("\r\n".getBytes());
                }else{
                    buffer.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
                    buffer.append(entry.getValue()).append("\r\n");
                    outputStream.write(buffer.toString().getBytes());
                }
            }
            // For a non-empty map the buffer is replaced by the closing boundary; for an empty map
            // the buffer is empty and nothing is written.
            if (CollectionUtils.isNotEmpty(entries)) {
                buffer.delete(0, buffer.length());
                buffer.append("------footfoodapplicationrequestnetwork--").append("\r\n");
            }
            outputStream.write(buffer.toString().getBytes());
            connection.connect();

            // Only a 200 response is read, as UTF-8, with the line breaks dropped by readLine; any
            // other code returns an empty string.
            if (connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                inputStream = connection.getInputStream();
                 reader= new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                 in = new BufferedReader(reader);
                String line;
                while ((line = in.readLine())!=null){
                    rs.append(line);
                }
            }
            return rs.toString();
        }catch (Exception e) {
            LOGGER.error("上传请求异常",e);
            throw new BusinessException("上传请求异常");
        }finally {
            // The readers and the input stream are closed quietly, and the connection is released
            // on every path; the output stream was already closed by try-with-resources.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(inputStream);
            connection.disconnect();
        }
    }

    /**
     * 获取任务结果
     * @return
     */
    public List<TaskResult> getTaskResults() {
        // Returns the copy-on-write list shared with the workers itself, so callers see later
        // changes.
        return taskResults;
    }

    /**
     * 计算整体进度
     */
    public void calcTotalProcess() {
        // Locks on history, the same object UpgradeLogQueryThread locks, so concurrent workers do
        // not interleave the compare and the update.
        synchronized (this.history){
            Integer total = taskResults.stream().map(TaskResult::getProgress).reduce(0,Integer::sum);
            // Example: three results at 100, 50 and 0 give 150 / 300 * 100 = 50. Progress only
            // rises here and stays below 100; 100 is set by the workers' finally blocks. An empty
            // list divides 0 by 0.0, the resulting NaN casts to 0, and nothing is updated.
            int progress = (int) (total / (taskResults.size() * 100.0) * 100);
            if (progress > this.history.getProgress() && progress<100) {
                this.history.setProgress(progress);
                publishEvent(REFRESH_PACKAGE_PROGRESS_KEY, this.history);
                this.taskPackageHistoryService.saveOrUpdate(this.history);
            }
        }
    }

    /**
     * 向升级弹窗发布事件
     * @param eventName
     * @param eventDetail
     */
    public static void publishEvent(String eventName, Object eventDetail) {
        // The detail object itself is modified, so the rewritten text is also what later saves
        // write.
        if (eventDetail instanceof TaskResult) {
            TaskResult taskResult = (TaskResult) eventDetail;
            if (StringUtils.equalsIgnoreCase(taskResult.getProgressText(),"升级后校验时telnet连接失败")) {
                taskResult.setProgressText("升级后校验时telnet连接失败，请通过设备管理重新检测设备连通性确认版本是否升级成功！");
            }
        }
        // The dialog comes from BatchUpgradeToolkitHandle, not from this task's dialog field; when
        // there is no dialog, the event is dropped.
        if (BatchUpgradeToolkitHandle.getDialog() != null) {
            JfxCefUtils.dispatchEvent(BatchUpgradeToolkitHandle.getDialog(), new CustomEvent("batchUpgrade", eventName, eventDetail));
        }
    }

    /**
     * 单台设备任务
     */
    class BatchUpgradeHandle implements Callable<Boolean> {

            /**
             * The TaskResult passed in is the same object held in taskResults, so every update
             * made by this handle is visible to run, getErrorNum and the progress calculation.
             */
            private Device device;

            private TaskResult taskResult;

            public BatchUpgradeHandle(Device device, TaskResult taskResult) {
                this.device = device;
                this.taskResult = taskResult;
            }

            /**
             * 处理升级任务
             *
             * @return
             */
            public Integer invokeUpgrade(){
                // Remote names use the package task name plus this task's id: Upgrade plus 3 gives
                // Upgrade3. The returned remote device id is the only id passed to the upload.
                int id = localDeviceToRemote(device, history.getTaskName() + taskResult.getTaskId());
                return uploadFileAndUpgrade(Integer.toString(id));
            }

            /**
             * 任务结束
             */
            public void taskEnd(JSONObject upgradeLog){
                taskResult.setProgress(100);
                taskResult.setProgressText(upgradeLog.getStr("log"));
                // state 0 in the device's log entry means failure; any other value counts as
                // success, and only then is endVersion taken from the log.
                int endState = upgradeLog.getInt(STATE_KEY);
                if (endState==0){
                    taskResult.setTaskEndState("异常中止");
                    func(device,"失败", taskResult.getProgressText(), device.getSoftwareVersion(),device.getSoftwareVersion());
                }else {
                    taskResult.setTaskEndState("升级成功");
                    func(device, "成功", "成功", device.getSoftwareVersion(), upgradeLog.getStr(END_VERSION_KEY));
                }
                publishEvent(REFRESH_TASK_ROW_KEY, taskResult);
            }

            /**
             * Returns true only when the result ends as 升级成功. A cancelled task returns false
             * without contacting the remote service. A failure marks the result 异常中止 and rethrows,
             * so FutureTask.get throws.
             */
            @Override
            public Boolean call() throws Exception {
                try {
                    //整体取消和任务明细取消都不执行
                    if (finished || stopId.contains(taskResult.getTaskId())){
                        cancelTaskCount.incrementAndGet();
                        taskResult.setProgress(100);
                        taskResult.setTaskEndState("已取消");
                        publishEvent(REFRESH_TASK_ROW_KEY, taskResult);
                        func(device,"已取消","取消",device.getSoftwareVersion(),device.getSoftwareVersion());
                        return false;
                    }

                    //执行升级
                    startId.add(taskResult.getTaskId());
                    // The remote upgrade task id is stored on the result and saved to XML before
                    // polling starts.
                    Integer taskId = this.invokeUpgrade();
                    taskResult.setUpgradeTaskId(taskId);
                    saveSingleTask(taskResult);
                    publishEvent(REFRESH_TASK_ROW_KEY, taskResult);
                    while (true){
                            Map<String, Object> logResult = queryLog(Integer.toString(taskId));
                            List<Map<String, Object>> logs = (List<Map<String, Object>>) logResult.get("logs");
                            // process and state in logResult describe the whole remote task; only
                            // the log text comes from this device's entry, and nothing is updated
                            // until that entry appears.
                            Optional<Map<String, Object>> taskLog = logs.stream().filter(log -> taskResult.getDeviceIp().equals(ObjectUtils.toString(log.get(DEVICE_IP_KEY)))).findFirst();
                            if (taskLog.isPresent()){
                                JSONObject upgradeLog = JSONUtil.parseObj(taskLog.get());
                                int processNum =(Integer) logResult.get(PROCESS_KEY);
                                int state = (Integer) logResult.get(STATE_KEY);
                                // Example: process 100 with state 1 ends the loop through taskEnd,
                                // while process 100 with state 2 keeps polling. The loop ends only
                                // here or through an exception.
                                if (processNum==100 && state!=2){
                                    LOGGER.info("升级任务完成：{}",logResult);
                                    this.taskEnd(upgradeLog);
                                    break;
                                }
                                // Progress never moves backwards; a lower process value leaves the
                                // row and its text unchanged.
                                if (processNum>= taskResult.getProgress()){
                                    taskResult.setProgress(processNum);
                                    taskResult.setProgressText(upgradeLog.getStr("log"));
                                    publishEvent(REFRESH_TASK_ROW_KEY, taskResult);
                                    calcTotalProcess();
                                }
                            }
                        // Polls every 5 s, whereas the batch handle and UpgradeLogQueryThread poll
                        // every 4 s.
                        ThreadUtils.sleep(5000);
                    }
                }catch (Exception e){
                    taskResult.setProgress(100);
                    taskResult.setTaskEndState("异常中止");
                    taskResult.setProgressText("程序出现失败异常："+e.getMessage());
                    publishEvent(REFRESH_TASK_ROW_KEY, taskResult);
                    func(device, "失败", e.getMessage(),device.getSoftwareVersion(),device.getSoftwareVersion());
                    // Rethrowing after marking the result makes FutureTask.get in run or
                    // getErrorNum throw; the result is already set, so the error count stays
                    // correct.
                    throw e;
                }finally {
                    // Runs for cancelled, failed and finished tasks alike. Example: with taskCount
                    // 4, the third task to finish sets 3 / 4 * 100 = 75.
                    int taskCount = history.getTaskCount();
                    int count = finishTaskCount.incrementAndGet();
                    int progress = (int) ((count / (double) taskCount) * 100);
                    history.setProgress(progress);
                    publishEvent(REFRESH_PACKAGE_PROGRESS_KEY, history);
                    taskPackageHistoryService.saveOrUpdate(history);
                    saveSingleTask(taskResult);
                }
                return "升级成功".equals(taskResult.getTaskEndState());
            }
        }

    /**
     * 多台设备任务
     */
    class DeviceBatchUpgradeHandle implements Callable<Boolean> {

        private List<Device> devices;

        private List<TaskResult> taskResultList;

        /**
         * Holds the results actually sent to the remote service. It stays empty when nothing was
         * started, so taskError and the finally block then change no result.
         */
        private List<TaskResult> beginTask = new ArrayList<>();

        /**
         * Ids of results not found in stopId when call began; only these are upgraded.
         */
        private Set<String> taskIds= new HashSet<>(16);

        public DeviceBatchUpgradeHandle(List<Device> devices, List<TaskResult> taskResultList) {
            this.devices = devices;
            this.taskResultList = taskResultList;
        }
        /**
         * 处理升级任务任务
         *
         * @return
         */
        @Override
        public Boolean call() throws Exception {

            // One remote upgrade task covers every device that was not cancelled. Polling that
            // ends normally returns true even if some devices failed, because per-device outcomes
            // live in the TaskResults that getErrorNum reads.
            try {

                // A package-wide cancel before the start cancels every result in this handle, and
                // the finally block still counts all its devices as finished.
                if (finished) {
                    taskResultList.forEach(this::taskCancel);
                    return false;
                }
                for (TaskResult taskResult : taskResultList) {
                    if (stopId.contains(taskResult.getTaskId())) {
                        taskCancel(taskResult);
                        continue;
                    }
                    taskIds.add(taskResult.getTaskId());
                }
                // When every device was cancelled individually, nothing is started and false is
                // returned.
                if (CollectionUtils.isEmpty(taskIds)){
                    return false;
                }
                // startId is filled before any remote call, so from here on cancelSingle refuses
                // these ids.
                startId.addAll(taskIds);

                //执行升级
                Integer taskId = this.invokeUpgrade();

                while (true) {
                    Map<String, Object> log = queryLog(Integer.toString(taskId));
                    List<Map<String, Object>> logs = (List<Map<String, Object>>) log.get("logs");
                    JSONObject logResult = JSONUtil.parseObj(log);
                    // Finished when the task-level process is 100 and the state is not 2, the same
                    // rule the single-device handle uses.
                    if ( logResult.getInt(PROCESS_KEY) == 100 && logResult.getInt(STATE_KEY) != 2) {
                        LOGGER.info("升级任务完成：{}", logResult);
                        this.tasksEnd(logs);
                       break;
                    }
                    // The task-level process is applied to every started result, so all of them
                    // show the same percentage; the text comes from each device's own log entry
                    // when one exists.
                    beginTask.stream().filter(taskResult -> logResult.getInt(PROCESS_KEY) >= taskResult.getProgress()).forEach(taskResult -> {
                        taskResult.setProgress(logResult.getInt(PROCESS_KEY));
                        Optional<Map<String, Object>> taskLog = logs.stream().filter(l -> taskResult.getDeviceIp().equals(ObjectUtils.toString(l.get(DEVICE_IP_KEY)))).findFirst();
                        if (taskLog.isPresent()) {
                            taskResult.setProgressText(ObjectUtils.toString(taskLog.get().get("log")));
                        }
                        publishEvent(REFRESH_TASK_ROW_KEY, taskResult);
                    });
                    calcTotalProcess();
                    ThreadUtils.sleep(4000);
                }
            }catch (Exception e){
                this.taskError(e);
                throw e;
            }finally {
                int taskCount = history.getTaskCount();
                // All devices of this handle count as finished at once, cancelled ones included.
                // Example: with taskCount 6 and the validated device already counted as 1, adding
                // 5 gives 6 / 6 * 100 = 100.
                int finishCount = finishTaskCount.addAndGet(devices.size());
                int progress = (int) (((double)finishCount / taskCount) * 100);
                history.setProgress(progress);
                publishEvent(REFRESH_PACKAGE_PROGRESS_KEY, history);
                taskPackageHistoryService.saveOrUpdate(history);
                // Only started results are saved here; cancelled ones were already saved in
                // taskCancel.
                beginTask.forEach(BatchUpgradeTask.this::saveSingleTask);
            }
            return true;
        }

        /**
         * 任务取消
         * @param taskResult
         */
        public void taskCancel(TaskResult taskResult){

            // Each cancel adds to cancelTaskCount, which executeEndHandle compares with the device
            // count.
            cancelTaskCount.incrementAndGet();
            taskResult.setProgress(100);
            taskResult.setTaskEndState("已取消");
            publishEvent(REFRESH_TASK_ROW_KEY, taskResult);
            devices.stream().filter(device -> StringUtils.equalsIgnoreCase(device.getId(),taskResult.getDeviceId())).findFirst().ifPresent(device -> func(device,"已取消", "取消",device.getSoftwareVersion(),device.getSoftwareVersion()));
            saveSingleTask(taskResult);
        }

        /**
         * 处理升级任务
         *
         * @return
         */
        public Integer invokeUpgrade(){
            //处理的任务
            beginTask = taskResultList.stream().filter(t -> taskIds.contains(t.getTaskId())).collect(Collectors.toList());
            // Devices are matched to started results by device id; a device whose result was
            // cancelled in call is skipped.
            Set<String> deviceBeginIds = beginTask.stream().map(TaskResult::getDeviceId).collect(Collectors.toSet());
            Set<String> remoteDeviceIds = new HashSet<>();
            for (Device device : devices) {
                if (!deviceBeginIds.contains(device.getId())) {
                    continue;
                }
                TaskResult taskResult = beginTask.stream().filter(t -> t.getDeviceId().equals(device.getId())).findFirst().orElseThrow(BusinessException::new);
                // Each device is registered with its own template name. An exception for any
                // device aborts the batch before the upload, and taskError then marks every
                // started result.
                Integer id = localDeviceToRemote(device, history.getTaskName() + taskResult.getTaskId());
                remoteDeviceIds.add(Integer.toString(id));
            }
            // The ids come from a HashSet, so their order in the comma list, for example 12,15,
            // need not follow the device order.
            String remoteId = String.join(",", remoteDeviceIds);
            Integer taskId = uploadFileAndUpgrade(remoteId);
            // Every started result gets the same remote upgrade task id.
            beginTask.forEach(taskResult -> {
                taskResult.setUpgradeTaskId(taskId);
                saveSingleTask(taskResult);
                publishEvent(REFRESH_TASK_ROW_KEY, taskResult);
            });
            return taskId;
        }

        /**
         * 批量任务结束
         *
         * @param logs
         */
        public void tasksEnd(List<Map<String, Object>> logs){
            // A device missing from the final logs gets progress 100 but keeps the end state 执行中,
            // so it counts neither as an error nor as a success.
            for (TaskResult taskResult : beginTask) {
                taskResult.setProgress(100);
                Optional<Map<String, Object>> taskLog = logs.stream().filter(l -> taskResult.getDeviceIp().equals(ObjectUtils.toString(l.get(DEVICE_IP_KEY)))).findFirst();
                if (!taskLog.isPresent()) {
                    LOGGER.error(MessageFormat.format("设备IP: {0} ; 升级日志丢失。JsonLog: {1}",taskResult.getDeviceIp(),JSONUtil.toJsonStr(logs)));
                    continue;
                }
                JSONObject logJson = JSONUtil.parseObj(taskLog.get());
                taskResult.setProgressText(logJson.getStr("log"));
                int state = logJson.getInt(STATE_KEY);
                Optional<Device> device = devices.stream().filter(d -> d.getId().equals(taskResult.getDeviceId())).findFirst();
                // As for a single device, state 0 means failure and any other value means success.
                if (state==0){
                    taskResult.setTaskEndState("异常中止");
                    device.ifPresent(d -> func(d, "失败", taskResult.getProgressText(),d.getSoftwareVersion(),d.getSoftwareVersion()));
                }else {
                    taskResult.setTaskEndState("升级成功");
                    device.ifPresent(d -> func(d, "成功", "成功", d.getSoftwareVersion(),logJson.getStr(END_VERSION_KEY)));
                }
                publishEvent(REFRESH_TASK_ROW_KEY, taskResult);
            }
        }

        /**
         * 升级客户端异常所有任务结束
         *
         * @param ex
         */
        public void taskError(Exception ex){
            // Only started results are marked; results cancelled earlier keep 已取消.
            beginTask.forEach(t ->{
                t.setProgress(100);
                t.setTaskEndState("异常中止");
                t.setProgressText("程序出现失败异常: "+ ex.getMessage());
                publishEvent(REFRESH_TASK_ROW_KEY, t);
                Optional<Device> device = devices.stream().filter(d -> d.getId().equals(t.getDeviceId())).findFirst();
                if (device.isPresent()) {
                    func(device.get(), "失败", ex.getMessage(),device.get().getSoftwareVersion(),device.get().getSoftwareVersion());
                }
            });
        }
    }

    /**
     * 设备升级日志查询
     */
    public static class UpgradeLogQueryThread implements Runnable{

        /**
         * Works on a given BatchUpgradeTask only through its public methods and getters, so it can
         * poll a result that task already holds.
         */
        private BatchUpgradeTask upgradeTask;

        private TaskResult t;

        private Device device;

        public UpgradeLogQueryThread(BatchUpgradeTask upgradeTask, TaskResult t, Device device) {
            this.upgradeTask=upgradeTask;
            this.t = t;
            this.device = device;
        }

        /**
         * 升级执行完成
         *
         * @param log
         */
        public void finishAdvise(Map<String,Object> log){
            // State 0 fails the device. Any other state marks success and starts an asynchronous
            // connectivity test for this device alone.
            JSONObject upgradeLog = JSONUtil.parseObj(log);
            t.setProgressText(upgradeLog.getStr("log"));
            if (upgradeLog.getInt(STATE_KEY)==0){
                //升级失败
                t.setTaskEndState("异常中止");
                upgradeTask.func(device,"失败", t.getProgressText(),device.getSoftwareVersion(),device.getSoftwareVersion());
            }else {
                //升级成功
                t.setTaskEndState("升级成功");
                upgradeTask.func(device, "成功", "成功", device.getSoftwareVersion(), upgradeLog.getStr(END_VERSION_KEY));
                this.connectHandle();
            }
            publishEvent(REFRESH_TASK_ROW_KEY, t);
        }

        /**
         * 联通性测试
         *
         */
        public void connectHandle(){
            // Runs on its own thread, so finishAdvise does not wait for the JS handler.
            ThreadUtils.run(() -> {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.device.controller.jshandler.ConnectJsHandler#connectTestBatchHandle",
                                        JsonUtils.toJson(Arrays.asList(device.getId())));
            });
        }

        /**
         * 计算整体进度
         */
        public void finallyCalcProgress() {
            // Progress counts results that are no longer 执行中. Example: 4 results with 3 ended give
            // 75. The stored progress is never lowered.
            TaskPackageHistory taskPackage = upgradeTask.getHistory();
            int totalCount = taskPackage.getTaskCount();
            long finishCount = upgradeTask.getTaskResults().stream().filter(t1 -> !"执行中".equals(t1.getTaskEndState())).count();
            int progress = (int) (finishCount / (double) totalCount * 100);
            if (progress > taskPackage.getProgress()) {
                taskPackage.setProgress(progress);
            }
            // The end time and elapsed seconds are updated on every call, so they reflect the most
            // recent finished poller.
            taskPackage.setEndTime(new Date());
            taskPackage.setElapsedSeconds((int) ((taskPackage.getEndTime().getTime() - taskPackage.getBeginTime().getTime()) / 1000.0));
            String event = REFRESH_PACKAGE_PROGRESS_KEY;
            // Reached only when every result has ended. Any 已取消 gives SOME_CANCEL; otherwise any
            // 异常中止 gives COMPLETED_WITH_DIRTY, and none gives COMPLETED. The package then leaves
            // the shared task map, and ALL_FINISHED is sent instead of a progress refresh.
            if (progress == 100) {
                long cancelTaskCount = upgradeTask.getTaskResults().stream().filter(t1 -> "已取消".equals(t1.getTaskEndState())).count();
                long errorTaskCount = upgradeTask.getTaskResults().stream().filter(t1 -> "异常中止".equals(t1.getTaskEndState())).count();
                TaskPackageState state = TaskPackageState.SOME_CANCEL;
                if (cancelTaskCount <= 0) {
                    state = errorTaskCount > 0 ? TaskPackageState.COMPLETED_WITH_DIRTY : TaskPackageState.COMPLETED;
                }
                taskPackage.setState(state);
                BatchUpgradeToolkitHandle.getTasks().remove(taskPackage.getId());
                event = ALL_FINISHED_KEY;
            }
            // The history is saved even when progress did not change, and so is this thread's
            // result.
            upgradeTask.getTaskPackageHistoryService().saveOrUpdate(taskPackage);
            upgradeTask.saveSingleTask(t);
            publishEvent(event, taskPackage);
        }

        /**
         * 计算整体进度
         */
        public void calcTotalProcess() {
            // Same calculation as the outer calcTotalProcess, locked on the same history object,
            // but it skips the update when the result list is empty.
            synchronized (upgradeTask.getHistory()) {
                if (CollectionUtils.isNotEmpty(upgradeTask.getTaskResults())) {
                    Integer total = upgradeTask.getTaskResults().stream().map(TaskResult::getProgress).reduce(0, Integer::sum);
                    int progress = (int) (total / (upgradeTask.getTaskResults().size() * 100.0) * 100);
                    if (progress > upgradeTask.getHistory().getProgress() && progress < 100) {
                        upgradeTask.getHistory().setProgress(progress);
                        publishEvent(REFRESH_PACKAGE_PROGRESS_KEY, upgradeTask.getHistory());
                        upgradeTask.getTaskPackageHistoryService().saveOrUpdate(upgradeTask.getHistory());
                    }
                }
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Requires t to hold an upgrade task id; polls every 4 s and stops on the same
                    // rule as the handles.
                    Map<String, Object> log = upgradeTask.queryLog(Integer.toString(t.getUpgradeTaskId()));
                    JSONObject logResult = JSONUtil.parseObj(log);
                    List<Map<String, Object>> logs = (List<Map<String, Object>>) log.get("logs");
                    int processNum = logResult.getInt(PROCESS_KEY);
                    int state = logResult.getInt(STATE_KEY);
                    if (processNum==100 && state!=2){
                        t.setProgress(processNum);
                        Optional<Map<String, Object>> taskLog = logs.stream().filter(l -> t.getDeviceIp().equals(ObjectUtils.toString(l.get(DEVICE_IP_KEY)))).findFirst();
                        // If the device has no entry in the final logs, the end state of t stays
                        // unchanged and the finally block recalculates progress.
                        if (taskLog.isPresent()) {
                            this.finishAdvise(taskLog.get());
                        }
                        return;
                    }
                    // As elsewhere, progress only rises, and the text changes only when the device
                    // has a log entry.
                    if (processNum >= t.getProgress()){
                        t.setProgress(processNum);
                        List<Map<String, Object>> taskLog = logs.stream().filter(l -> t.getDeviceIp().equals(ObjectUtils.toString(l.get(DEVICE_IP_KEY)))).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(taskLog)){
                            Map<String, Object> upgradeLog = taskLog.get(0);
                            t.setProgressText(ObjectUtils.toString(upgradeLog.get("log")));
                            publishEvent(REFRESH_TASK_ROW_KEY, t);
                        }
                        this.calcTotalProcess();
                    }
                    ThreadUtils.sleep(4000);
                }
            }catch (Exception e){
                t.setProgress(100);
                t.setTaskEndState("异常中止");
                t.setProgressText("程序出现失败异常："+e.getMessage());
                publishEvent(REFRESH_TASK_ROW_KEY, t);
                upgradeTask.func(device,"失败", e.getMessage(),device.getSoftwareVersion(),device.getSoftwareVersion());
                // The exception is rethrown after t is marked failed; finally then recalculates
                // the package progress and may close the package.
                throw e;
            }finally {
                // Runs on every path, so the package state is re-evaluated after success, failure
                // and missing logs alike.
                this.finallyCalcProgress();
            }
        }
    }

    /**
     * 升级客户端的接口
     */
    public static class ApiConstant{
        private ApiConstant() {

        }

        /**
         * 获取升级日志的接口
         */
        public static final String GET_LOG_API="/api/inc/upgrade/getUpgradeLogs";

        /**
         * 文件上传的接口
         */
        public static final String FILE_UPLOAD_API="/api/inc/upgrade/save/split";

        /**
         * 获取添加结果
         */
        public static final String GET_ADD_DEVICE_RESULT_API="/api/inc/device/devicebaseinfo/getAddSingleDeviceResult";

        /**
         * 添加单台设备
         */
        public static final String ADD_SINGLE_DEVICE_API="/api/inc/device/devicebaseinfo/addSingleDeivce";


        //删除类的接口
        public static final String DELETE_DEVICE_API = "/api/inc/device/devicebaseinfo/delete/";
        public static final String DELETE_TELNET_API = "/api/inc/syscfg/syscfgtelnettmpl/delete/";
        public static final String DELETE_SNMP_API = "/api/inc/syscfg/syscfgsnmptmpl/delete/";
        public static final String DELETE_AREA_API = "/api/inc/area/delete/";

        /**
         * 查询设备接口
         */
        public static final String QUERY_DEVICE_API="/api/inc/device/devicebaseinfo/devManageByPage";

        //SNMP 相关
        public static final String SNMP_LIST_API= "/api/inc/syscfg/syscfgsnmptmpl/list";
        public static final String SNMP_SAVE_API= "/api/inc/syscfg/syscfgsnmptmpl/save";

        //TELNET/SSH 相关
        public static final String TELNET_SAVE_API= "/api/inc/syscfg/syscfgtelnettmpl/save";
        public static final String TELNET_LIST_API= "/api/inc/syscfg/syscfgtelnettmpl/list";

        //区域相关
        public static final String AREA_SAVE_API="/api/inc/area/save";

        //刷新token
        public static final String REFRESH_TOKEN_API="/api/common/webmaster/refreshToken";
    }

}
