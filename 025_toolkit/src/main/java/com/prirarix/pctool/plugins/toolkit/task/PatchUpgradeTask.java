/*
 * Runs one patch operation (upload, install and activate, deactivate or delete) against a single
 * device through the terminal session held by a JsCrtLogCollector, and records the outcome.
 * taskHandle drives the flow: it marks the stored task result as in progress, connects and logs
 * in, reads the patch state, runs the operation chosen by the task type, reads the patch state
 * again, and in finally closes the session, saves the end state and elapsed time, and dispatches
 * front-end events. The device row and the task-result row are reread and written through the DAOs
 * at several steps, so the database and the page follow each stage. A usage record is saved on a
 * background thread after every run.
 */
package com.prirarix.pctool.plugins.toolkit.task;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.exception.RiipConnectionException;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.toolkit.dao.UpgradeTaskResultDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.PatchUpgradeDeviceDto;
import com.prirarix.pctool.plugins.toolkit.dto.vo.PatchUpgradeTaskDTO;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ResultDTO;
import com.prirarix.pctool.plugins.toolkit.entity.PatchUpgradeRecord;
import com.prirarix.pctool.plugins.toolkit.entity.UpgradeTaskResult;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ResultCode;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TranslateProtocol;
import com.prirarix.pctool.plugins.toolkit.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.plugins.toolkit.inspect.collector.JsCrtLogCollector;
import com.prirarix.pctool.plugins.toolkit.inspect.exception.LoginFailException;
import com.prirarix.pctool.plugins.toolkit.service.PatchUpgradeService;
import com.prirarix.pctool.plugins.toolkit.util.PatchUpgradeUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import javax.script.ScriptException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 补丁升级任务
 *
 */
public class PatchUpgradeTask<T extends BaseTaskInfo> extends BaseTask<T> implements AutoCloseable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PatchUpgradeTask.class);
    /**
     * Set by cancel and read by taskHandle and isCanceled; volatile so a write made on one thread
     * is seen by another.
     */
    private volatile boolean canceled;
    /**
     * Every device command goes through this collector. It is closed in the finally block of
     * taskHandle and again by close().
     */
    private final JsCrtLogCollector collector;
    private final File logPath;
    /**
     * Shared by all steps of a run. upgradeBefore writes the pre-operation patch version into it
     * so that upgradeAfter can read it back.
     */
    private PatchUpgradeTaskDTO patchUpgradeTaskDTO;
    private UpgradeTaskResultDao upgradeTaskResultDao;
    private DeviceDao deviceDao;
    private PatchUpgradeService upgradeService;
    
    /**
     * Key for the task id in every event payload, so the page can match events to a task.
     */
    private static final String TASK_ID = "taskId";
    
    public PatchUpgradeTask(
            T info,
            URI uri,
            File logPath,
            PatchUpgradeTaskDTO patchUpgradeTaskDTO,
            UpgradeTaskResultDao upgradeTaskResultDao,
            DeviceDao deviceDao,
            PatchUpgradeService upgradeService) throws ScriptException, IOException
    {
        super(info);
        this.logPath = logPath;
        this.patchUpgradeTaskDTO = patchUpgradeTaskDTO;
        this.upgradeTaskResultDao = upgradeTaskResultDao;
        this.deviceDao = deviceDao;
        this.upgradeService = upgradeService;
        // The collector is built with the task DTO, and any ScriptException or IOException from
        // its construction escapes the constructor.
        this.collector = new JsCrtLogCollector(uri, logPath, true, patchUpgradeTaskDTO);
    }
    
    @Override
    public ScreenSimulate getScreenSimulate()
    {
        // Screen state comes straight from the collector's terminal session.
        return collector.getScreenSimulate();
    }

    @Override
    public ResultDTO taskHandle()
    {
        // The flag is checked only here. A cancel that arrives later is not checked again in this
        // method and takes effect only through collector.stop().
        if (canceled)
        {
            throw new CancellationException("任务被取消消, ID:" + this.getId());
        }
        final long begin = System.currentTimeMillis();
        ResultDTO result = new ResultDTO();
        // The task ids are set first so that even a failed result can be matched to its task.
        result.setTaskId(patchUpgradeTaskDTO.getId());
        result.setTaskPId(patchUpgradeTaskDTO.getPId());
        //通知进度：0%
        PatchUpgradeUtils.taskPercentMap.put(patchUpgradeTaskDTO.getId(), 0);
        // Announces the start to the page before any device I/O, along with the 0% entry stored in
        // taskPercentMap.
        PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade", "startTask").setDetail(MapUtil.builder(TASK_ID, patchUpgradeTaskDTO.getId()).build()));

        // The task-result row must already exist. It is loaded outside the try, so the catch and
        // finally blocks below do not cover this step.
        UpgradeTaskResult taskResult = upgradeTaskResultDao.getById(patchUpgradeTaskDTO.getId());
        taskResult.setTaskEndState("进行中" + " " + 0 + "%");
        upgradeTaskResultDao.updateById(taskResult);
        
        try
        {
            // Order matters: open the connection, resume log capture, then log in. A login failure
            // is later reported as a login error rather than an operation failure.
            collector.connect();
            collector.resumeLogWriting();
            LOGGER.info("设备ip:{},port:{}打开连接成功", patchUpgradeTaskDTO.getDeviceIp(), patchUpgradeTaskDTO.getPort());
            collector.login();
            LOGGER.info("设备ip:{},port:{}登录成功", patchUpgradeTaskDTO.getDeviceIp(), patchUpgradeTaskDTO.getPort());
            
            // The task is marked ACTIVE only after a successful login.
            super.setState(BaseTask.State.ACTIVE);
            // 查询设备信息
            Device device = deviceDao.getById(patchUpgradeTaskDTO.getDeviceId());
            // A missing device row ends the run through the catch block as a failure of this task
            // type.
            if (null == device)
            {
                throw new BusinessException("未找到设备补丁文件名称！");
            }
            // 升级前
            upgradeBefore(taskResult);
            // Each branch copies the collector's ResultDTO into result. An unknown type throws and
            // is recorded as a failure like any other exception.
            switch (patchUpgradeTaskDTO.getType())
            {
                case UPLOAD_PATCH :
                    // 上传升级补丁
                    BeanUtilsExt.copyProperties(result, uploadPatchHandle(patchUpgradeTaskDTO));
                    break;
                case INSTALL_ACTIVATE :
                    // 安装激活补丁
                    BeanUtilsExt.copyProperties(result, collector.installActivation(device.getPatchFileName()));
                    break;
                case DEACTIVATE :
                    // 去激活补丁
                    BeanUtilsExt.copyProperties(result, collector.cancelActivationPatch());
                    break;
                case DELETE_PATCH :
                    // 删除补丁
                    BeanUtilsExt.copyProperties(result, collector.deletePatch());
                    break;
                default:
                    throw new BusinessException("暂无此功能");
            }
            // 升级后
            upgradeAfter(result, taskResult);
        } catch (Exception exp)
        {
            LOGGER.error(exp.toString());
            exp.printStackTrace();
            // Any exception from login, the lookup, the operation or the before/after reads lands
            // here and marks the task ABORTED.
            super.setState(BaseTask.State.ABORTED);

            // Login and connection errors get a separate end state, so the page can tell an
            // unreachable device from a failed operation.
            if (exp instanceof LoginFailException || exp instanceof RiipConnectionException)
            {
                taskResult.setTaskEndState("登录设备失败");
            } else
            {
                taskResult.setTaskEndState(patchUpgradeTaskDTO.getType().getText() + "失败");
            }
            upgradeTaskResultDao.updateById(taskResult);

            // This shared failure counter is also incremented by upgradeAfter when the operation
            // returns a non-PASS code.
            PatchUpgradeUtils.FAIL_NUM.incrementAndGet();
            result.setCode(ResultCode.FAIL);
            result.setMsg(exp.getMessage());
            // This reads the patch state again so the page shows the device's real state after a
            // failure. The collector may already be unusable here, so any exception from this
            // step is logged and the failure result is still returned.
            try {
                ResultDTO patchInfo = collector.getPatchInfo();
                updateDeviceInfoThenNotifyPage(patchInfo, 1);
            }catch (Exception e1){
                LOGGER.error("", e1);
            }
            
        } finally
        {
            // Runs on success and on failure, so the session is released even if the operation
            // threw.
            collector.close();
            LOGGER.info("{}执行时间:{}s", patchUpgradeTaskDTO.getType().getText(), (System.currentTimeMillis() - begin) / 1000);
            // Progress is reported as 100% on failure too, because the task has ended either way.
            this.notifyTaskPercent(100);

            // 计算任务执行时长
            taskResult.setTaskElapsedSeconds((System.currentTimeMillis() - begin) / 1000);
            taskResult.setModifyDate(new Date());
            taskResult.setModifyBy(UserUtils.getUserId());
            // This write saves the end state set by the catch block or by upgradeAfter, plus the
            // elapsed time and modifier.
            upgradeTaskResultDao.updateById(taskResult);
            // Sends the final end-state text to the page, for example the type text followed by 失败
            // or 成功.
            PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade", "updateState").setDetail(
                    MapUtil.builder(TASK_ID, patchUpgradeTaskDTO.getId()).put("state",
                            taskResult.getTaskEndState()).build()));

            // finally=>通知前端更新
            List<PatchUpgradeDeviceDto> dtoList = upgradeService.deviceList(Collections.singletonList(patchUpgradeTaskDTO.getDeviceId()));
            // Reloads the device view so the page shows the state just written. No event is sent
            // if the list is empty.
            if (CollUtil.isNotEmpty(dtoList)){
                LOGGER.info("finally => 通知前端更新设备状态:{}", JsonUtils.toJson(dtoList));
                PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade", "dataRefresh", MapUtil.builder("deviceData", dtoList)
                        .build()));
            }

            // Runs on another thread after the final write above, so buriedPoint rereads the task
            // row with its end state already saved.
            ThreadUtils.run(this::buriedPoint);
        }

        // On failure the code is FAIL and msg holds the exception message. Otherwise the fields
        // come from the operation's own result.
        return result;
    }
    
    /**
     * 升级前
     * @param taskResult
     */
    private void upgradeBefore(UpgradeTaskResult taskResult) throws ScriptException{
        // Reads the current patch state before the operation. The device row and the stored task
        // row are updated from it before the in-memory taskResult is touched.
        ResultDTO patchInfo = collector.getPatchInfo();
        // 更新设备补丁信息后并通知前端 
        updateDeviceInfoThenNotifyPage(patchInfo, 1);
        
        // Sets the same values on this in-memory copy so that it matches the row just written by
        // updateDeviceInfoThenNotifyPage.
        taskResult.setTaskBeforePatchVersion(patchInfo.getPatchVersion());                // 补丁版本
        taskResult.setPatchVersion(patchInfo.getPatchVersion());                // 补丁版本
        taskResult.setPatchVersionState(patchInfo.getPatchStatus());             // 补丁状态
        // Kept on the DTO because upgradeAfter has no other handle on the pre-operation version.
        this.patchUpgradeTaskDTO.setTaskBeforePatchVersion(patchInfo.getPatchVersion());
        notifyTask("beforePatchVersion", patchInfo);
    }
    
    /**
     * 升级后
     * @param result
     * @param taskResult
     * @throws ScriptException
     */
    private void upgradeAfter(ResultDTO result, UpgradeTaskResult taskResult) throws ScriptException{
        // Reads the state again after the operation, so the stored and displayed versions reflect
        // what the device now reports.
        ResultDTO patchInfo = collector.getPatchInfo();
        // 更新设备补丁信息后并通知前端 
        updateDeviceInfoThenNotifyPage(patchInfo, 1);
        // Attaches the earlier version so the updateTask event carries both the before and after
        // versions.
        patchInfo.setBeforePatchVersion(patchUpgradeTaskDTO.getTaskBeforePatchVersion());
        notifyTask("afterPatchVersion", patchInfo);
        taskResult.setTaskAfterPatchVersion(patchInfo.getPatchVersion());         // 升级后补丁版本
        taskResult.setPatchVersionState(patchInfo.getPatchStatus());              // 补丁状态
        taskResult.setPatchVersion(patchInfo.getPatchVersion());                  // 补丁版本
        taskResult.setProgressText(result.getMsg());                              // 进度文本内容
        taskResult.setModifyBy(UserUtils.getUserId()); 
        taskResult.setModifyDate(new Date());
        // Progress is set to 100 only for PASS. Other codes keep whatever progress was stored.
        if (ResultCode.PASS.equals(result.getCode())){
            taskResult.setProgress(100);
        }
        
        // A null code counts as failure. Only FAIL and null give 失败; any other code gives 成功.
        String execResult = (null == result.getCode() || ResultCode.FAIL.equals(result.getCode())) ? "失败" : "成功";
        String endState = patchUpgradeTaskDTO.getType().getText() + execResult;
        
        taskResult.setTaskEndState(endState);
        
        // 任务未通过时累加失败数
        if (!ResultCode.PASS.equals(result.getCode())){
            PatchUpgradeUtils.FAIL_NUM.incrementAndGet();
        }
    }
    
    /**
     * 通知任务进度
     * @param percent
     */
    private void notifyTaskPercent(Integer percent)
    {
        // The percent is sent as a string, for example 100 becomes "100".
        Map<String, Object> params = new HashMap<>();
        params.put("taskPId", patchUpgradeTaskDTO.getPId());
        params.put(TASK_ID, patchUpgradeTaskDTO.getId());
        params.put("taskType", patchUpgradeTaskDTO.getType().getText());
        params.put("percent", percent + "");
        PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade", "updateProgress").setDetail(params));
    }
    
    /**
     * 通知任务修改内容
     * @param type
     * @param patchInfo
     */
    private void notifyTask(String type, ResultDTO patchInfo){
        // The type key ("beforePatchVersion" or "afterPatchVersion") tells the page which side of
        // the operation patchInfo describes.
        Map<String, Object> map = MapUtil.newHashMap();
        map.put("type", type);
        map.put("patchInfo", patchInfo);
        map.put(TASK_ID, patchUpgradeTaskDTO.getId());
        PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade", "updateTask").setDetail(map));
    }
    
    /**
     * 更新设备信息并触发页面通知
     * @param patchInfo
     * @param type 1、更新最新的补丁信息， 2、补丁包文件信息
     */
    private void updateDeviceInfoThenNotifyPage(ResultDTO patchInfo, Integer type){
        // The device row must exist. patchInfo is read only when type is 1, which is why the
        // upload path passes null with type 2.
        Device device = deviceDao.getById(patchUpgradeTaskDTO.getDeviceId());
        if (type == 1){
            // 获取最新的执行补丁信息
            LOGGER.info("获取到最新补丁状态:{}", JsonUtils.toJson(patchInfo));
            device.setPatchVersion(patchInfo.getPatchVersion());                             // 设备补丁版本
            device.setPatchVersionState(patchInfo.getPatchStatus());                         // 设备补丁状态
            
            // 获取最新补丁后同步到任务记录
            UpgradeTaskResult result = upgradeTaskResultDao.getById(patchUpgradeTaskDTO.getId());
            result.setPatchVersion(patchInfo.getPatchVersion());                             // 设备补丁版本
            result.setPatchVersionState(patchInfo.getPatchStatus());                         // 设备补丁状态
            upgradeTaskResultDao.updateById(result);
            // The whole task entity is sent as the event detail.
            PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade", "updatePatch").setDetail(result));
        } else {
            // Type 2 records the uploaded file on the device. The file MD5 field takes the
            // release-note MD5 from the DTO.
            device.setPatchFileName(patchUpgradeTaskDTO.getPatchFileName());                 // 设备补丁文件名称
            device.setPatchFileMd5(patchUpgradeTaskDTO.getReleaseNoteMd5());                // 发行说明MD5
        }
        // The device row is saved in both cases before the page is refreshed.
        deviceDao.updateById(device);
        // The refresh goes through the service so the page gets the same view that deviceList
        // builds elsewhere.
        List<PatchUpgradeDeviceDto> dtoList = upgradeService.deviceList(Arrays.asList(device.getId()));
        if (CollUtil.isNotEmpty(dtoList)){
            LOGGER.info("开始通知前端更新设备列表:{}", JsonUtils.toJson(dtoList));
            PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade", "dataRefresh", MapUtil.builder("deviceData", dtoList)
                    .build()));
        }
    }
    
    /**
     * 发送上传操作
     * @param taskDTO
     * @return
     */
    private ResultDTO uploadPatchHandle(PatchUpgradeTaskDTO taskDTO) throws ScriptException{
        // 发送上传升级补丁操作
        String linkParam = "";
        // An optional VRF clause is appended with a leading space. For example, "vrf mgmt" gives "
        // vrf mgmt", and a blank value gives nothing.
        String vrfParam = StringUtils.isNotBlank(taskDTO.getVrfParam()) ? " " + taskDTO.getVrfParam() : "";
        // For FTP and OOB_FTP the host is preceded by the fixed user and password segment. Other
        // protocols use the bare IP.
        if (TranslateProtocol.FTP.equals(taskDTO.getTranslateProtocol()) || TranslateProtocol.OOB_FTP.equals(taskDTO.getTranslateProtocol())){
            linkParam = "FTP_USER:FTP_PASSWORD@" + taskDTO.getTranslateIp();
        } else {
            linkParam =  taskDTO.getTranslateIp();
        }
        String translateCommand = String.format("copy %s://%s/%s flash:/%s", taskDTO.getTranslateProtocol().getName(), linkParam, taskDTO.getPatchFileName(), taskDTO.getPatchFileName()) + vrfParam;
        LOGGER.info("translateCommand:{}", translateCommand);
        // The file name and the release-note MD5 are passed along with the command, and the
        // collector's ResultDTO decides what happens next.
        ResultDTO resultDTO = collector.uploadPatch(translateCommand,taskDTO.getPatchFileName(), taskDTO.getReleaseNoteMd5());
        // The device and task rows record the file only on PASS. A failed upload leaves them
        // unchanged.
        if (ResultCode.PASS.equals(resultDTO.getCode())){
            // 上传成功后更新补丁信息发送页面通知
            updateDeviceInfoThenNotifyPage(null, 2);
            
            // 更新任务记录
            UpgradeTaskResult taskResult = upgradeTaskResultDao.getById(patchUpgradeTaskDTO.getId());
            // The task row stores patchMd5, while the device and the event below use
            // releaseNoteMd5. These are separate DTO fields.
            taskResult.setPatchMd5(patchUpgradeTaskDTO.getPatchMd5());                        // 升级文件md5
            taskResult.setPatchFileName(patchUpgradeTaskDTO.getPatchFileName());              // 补丁文件名称
            upgradeTaskResultDao.updateById(taskResult);
            PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade", "updatePatchFileName").setDetail(
                    MapUtil.builder(TASK_ID, patchUpgradeTaskDTO.getId()).put("md5", patchUpgradeTaskDTO.getReleaseNoteMd5()).build()));
        }
        return resultDTO;
    }

    /**
     * Builds a usage record from the saved task row, the device row and the current user, then
     * saves it through the service. Any exception is only logged, so a failure here never affects
     * the finished task.
     */
    private void buriedPoint(){
        try {
            UpgradeTaskResult taskResult = upgradeTaskResultDao.getById(patchUpgradeTaskDTO.getId());
            // The upload date is the creation date of the device's last successful upload task. If
            // there is none, this task's creation date is used.
            UpgradeTaskResult lastUploadResult = upgradeTaskResultDao.getLastSuccessUploadPatchResultByDeviceId(patchUpgradeTaskDTO.getDeviceId());
            Date uploadedPatchDate = null == lastUploadResult ? taskResult.getCreateDate() : lastUploadResult.getCreateDate();
            Device device = deviceDao.getById(patchUpgradeTaskDTO.getDeviceId());
            // Looks up the log file by device IP and package date. If none is found, the record
            // stores an empty path.
            Optional<File> logFileOptional = PatchUpgradeUtils.getLogFileByIp(device.getIp(), patchUpgradeTaskDTO.getPackageCreateDate());
            PatchUpgradeRecord patchUpgradeRecord = new PatchUpgradeRecord();
            patchUpgradeRecord.setTaskName(patchUpgradeTaskDTO.getTaskName());
            patchUpgradeRecord.setTaskType(patchUpgradeTaskDTO.getType().getText());
            patchUpgradeRecord.setLastState(device.getLastState().getText());
            patchUpgradeRecord.setRefreshDate(DateUtil.formatDateTime(device.getStateRefreshTime()));
            patchUpgradeRecord.setDeviceModel(device.getModel());
            patchUpgradeRecord.setDeviceName(device.getName());
            patchUpgradeRecord.setIp(device.getIp());
            patchUpgradeRecord.setSerialNumber(device.getSerialNumber());
            patchUpgradeRecord.setSoftwareVersion(device.getSoftwareVersion());
            patchUpgradeRecord.setPatchVersion(device.getPatchVersion());
            patchUpgradeRecord.setPatchVersionState(device.getPatchVersionState());
            patchUpgradeRecord.setPatchFileName(device.getPatchFileName());

            patchUpgradeRecord.setTaskAfterPatchVersion(taskResult.getTaskAfterPatchVersion());
            patchUpgradeRecord.setTaskBeforePatchVersion(taskResult.getTaskBeforePatchVersion());
            // Any end state containing 失败 counts as abnormal. For example, "登录设备失败" gives 异常终止.
            patchUpgradeRecord.setTaskState(taskResult.getTaskEndState().indexOf("失败") != -1 ? "异常终止" : "正常完成");
            patchUpgradeRecord.setExecuteDate(DateUtil.formatDateTime(taskResult.getCreateDate()));
            patchUpgradeRecord.setUploadedPatchDate(DateUtil.formatDateTime(uploadedPatchDate));
            patchUpgradeRecord.setPatchMd5(device.getPatchFileMd5());
            patchUpgradeRecord.setCustomerName(patchUpgradeTaskDTO.getCustomerName());
            patchUpgradeRecord.setGroupName(patchUpgradeTaskDTO.getGroupName());
            // A device without a type is recorded with the UNKNOWN text.
            patchUpgradeRecord.setDeviceType(null != device.getType() ? device.getType().getText() : DeviceState.UNKNOWN.getText());
            patchUpgradeRecord.setHardwareVersion(device.getHardwareVersion());
            patchUpgradeRecord.setPort(device.getPort());
            patchUpgradeRecord.setProtocol(device.getProtocol());
            patchUpgradeRecord.setLogInfo(logFileOptional.isPresent() ? logFileOptional.get().getAbsolutePath() : "");
            // Every new record starts with isUpload set to 0.
            patchUpgradeRecord.setIsUpload(0);

            patchUpgradeRecord.setUserId(UserUtils.getUserId());
            patchUpgradeRecord.setUserName(UserUtils.getUserName());
            patchUpgradeRecord.setUserType(UserUtils.getUserType().getText());

            patchUpgradeRecord.setCreateBy(UserUtils.getUserId());
            patchUpgradeRecord.setCreateDate(new Date());
            // Records the running application version with the record.
            patchUpgradeRecord.setAppVersion(SoftwareContext.VERSION);
            upgradeService.saveUpgradeRecord(patchUpgradeRecord);
        }catch (Exception e){
            LOGGER.info("埋点失败", e);
        }
    }

    @Override
    protected void login() throws LoginFailException {
        // Login is delegated to the collector, the same call taskHandle makes.
        collector.login();
    }

    @Override
    public void connect() throws IOException
    {
        collector.connect();
    }

    @Override
    public void cancel()
    {
        // Stops the collector first to interrupt any command in progress, then sets the flag that
        // taskHandle checks at entry.
        collector.stop();
        canceled = true;
    }

    @Override
    public boolean isCanceled()
    {
        return canceled;
    }

    @Override
    public void close()
    {
        try
        {
            // Any exception from the collector's close is ignored, so calling close after
            // taskHandle has already closed the session does not throw.
            collector.close();
        } catch (Exception ignored)
        {
        }
    }

    public File getLogPath()
    {
        return logPath;
    }

    public PatchUpgradeTaskDTO getPatchUpgradeTaskDTO() {
        return patchUpgradeTaskDTO;
    }

    /**
     * Replacing the DTO changes what every later step of taskHandle reads, including the ids and
     * type used in events.
     */
    public void setPatchUpgradeTaskDTO(PatchUpgradeTaskDTO patchUpgradeTaskDTO) {
        this.patchUpgradeTaskDTO = patchUpgradeTaskDTO;
    }

}
