/*
 * Turns inspection task and task-bundle lifecycle callbacks into database updates and UI refresh
 * events. Bundle states are routed by handleTaskBundleStateEvent and task states by
 * handleTaskStateEvent; both are synchronized on this singleton and dispatch to private handlers.
 * Each handler writes the package history or task result row, then pushes a custom "inspect" event
 * to the embedded UI so rows, progress bars and package views redraw. When a bundle completes, or
 * is cancelled with at least one task not cancelled, uploadLogs splits its tasks into two groups.
 * One group is uploaded automatically on a background thread; the other is uploaded through
 * scheduled settings or a confirmation dialog. A completed HA master task also gets a separate
 * result row for its slave device, built from the slave workspace.
 */
package com.prirarix.pctool.plugins.inspect.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.hardware.PerformanceUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.event.InspectPointEvent;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOfflineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.CliOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.XLogOfflineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.rssp.RsspCliOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.rssp.RsspCrtLogTask;
import com.prirarix.pctool.crt.extension.inspect.feature.rssp.RsspRestfulOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.ui.jfxcef.CefConfirmationDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;
import com.prirarix.pctool.plugins.inspect.task.LogAutoUploadTask;
import com.prirarix.pctool.plugins.inspect.task.LogUploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
public class InspectEventService implements InspectPointEvent {
    private static final Logger LOGGER = LoggerFactory.getLogger(InspectEventService.class);
    /**
     * Event name shared by the begin-less bundle handlers (timed completion, completion, cancel)
     * to redraw one package row from the history object sent as payload.
     */
    private static final String EVENT_REFRESH_PACKAGE_NOW = "refreshPackageRow";
    /**
     * Manual upload currently shown in a progress dialog. While it is non-null, uploadLog refuses
     * to start another upload; the dialog's close callback resets it to null.
     */
    private final AtomicReference<LogUploadTask> currentLogUploadTask = new AtomicReference<>();

    @Inject
    private TaskResultDao taskResultDao;
    @Inject
    private StatisticsService statisticsService;
    @Inject
    private TaskPackageHistoryDao historyDao;
    @Inject
    private DeviceService deviceService;

    /**
     * 处理任务包状态事件
     *
     * @param bundle 任务包
     * @param state  状态
     */
    public synchronized void handleTaskBundleStateEvent(TaskBundle bundle, TaskBundleState state) {
        switch (state) {
            case PROGRESS:
                /* 执行任务包事件 */
                handleTaskBundleBeginEvent(bundle);
                break;
            // COMPLETED has no break and falls through, so both completion states reach the same
            // handler, which stores whichever state was actually received.
            case COMPLETED:
                // 立即终止
            case COMPLETED_WITH_DIRTY:
                /* 完成任务包事件 */
                handleTaskBundleCompletedEvent(bundle, state);
                break;
            case CANCEL:
                /* 取消任务包事件 */
                handleTaskBundleCancelEvent(bundle);
                break;
            case TIMING_COMPLETED:
                /* 按时终止 */
                handleTaskBundleTimeCompletedEvent(bundle);
                break;
            // Any other bundle state is ignored here and causes no database write or UI event.
            default:
                break;
        }
    }

    /**
     * 处理任务状态事件
     *
     * @param task  任务
     * @param state 状态
     */
    public synchronized void handleTaskStateEvent(BaseTask<?, TaskInfoDTO> task, BaseTask.State state) {
        switch (state) {
            case ACTIVE:
                // Only online tasks update their result row when they become active. Other tasks
                // reach handleTaskBeginEvent through handleTaskDeviceInfoUpdateEvent once device
                // information is known.
                if (task instanceof AbstractOnlineTask) {
                    /* 开始任务事件 */
                    handleTaskBeginEvent(task);
                }
                break;
            case COLLECT_COMPLETED:
                /* 完成数据采集事件 */
                handleTaskCollectCompletedEvent(task);
                break;
            case COMPLETED:
                /* 完成任务事件 */
                handleTaskCompletedEvent(task);
                break;
            case CANCELED:
                /* 取消任务事件 */
                handleTaskCancelEvent(task);
                break;
            case ABORTED:
                /* 终止中断任务事件 */
                handleTaskAbortEvent(task);
                break;
            // Task states without a case, such as intermediate ones, produce no database write or
            // event.
            default:
                break;
        }
    }

    /**
     * Returns silently when no history row exists for the bundle. Only the in-memory history gets
     * the full new state for the UI payload; the database update uses a fresh object with only the
     * state set, so other columns stay as stored. Unlike completion and cancel, no log upload
     * follows.
     */
    private void handleTaskBundleTimeCompletedEvent(TaskBundle bundle) {
        String bundleId = bundle.getId();
        TaskPackageHistory history = historyDao.getById(bundleId);
        if (history == null) {
            return;
        }
        history.setState(TaskBundleState.TIMING_COMPLETED);
        TaskPackageHistory update = new TaskPackageHistory();
        update.setState(TaskBundleState.TIMING_COMPLETED);
        historyDao.createLambdaQuery().andEq(TaskPackageHistory::getId, bundleId).updateSelective(update);
        JfxCefUtils.dispatchEvent(new CustomEvent("inspect", EVENT_REFRESH_PACKAGE_NOW, history));
    }


    /**
     * 结束数据采集
     *
     * @param task 任务
     */
    private void handleTaskCollectCompletedEvent(BaseTask<?, TaskInfoDTO> task) {
        TaskInfoDTO info = task.getInfo();
        TaskBundle taskBundle = info.getTaskBundle();
        // The counter lives on the shared bundle object, so every task of the bundle increments
        // the same count.
        taskBundle.incrementCollectCompletedCount();
        String resultId = info.getTaskResultId();
        TaskResult update = new TaskResult();
        update.setId(resultId);
        update.setTaskEndState(BaseTask.State.COLLECT_COMPLETED);
        // The selective update carries only the id and the COLLECT_COMPLETED state, so the rest of
        // the result row is left unchanged.
        taskResultDao.createLambdaQuery().andEq(TaskResult::getId, resultId).updateSelective(update);
        // Payload is just the bundle id; the UI reloads the current package itself.
        CustomEvent event = new CustomEvent("inspect", "refreshCurrentPackage", taskBundle.getId());
        event.setDisposable(true);
        JfxCefUtils.dispatchEvent(event);
    }

    /**
     * 更新设备信息
     *
     * @param task       任务
     * @param deviceInfo 从巡检设备获取的设备信息
     */
    public void handleTaskDeviceInfoUpdateEvent(BaseTask<?, TaskInfoDTO> task, DeviceInfo deviceInfo) {
        TaskInfoDTO info = task.getInfo();
        DeviceInfo taskDevInfo = info.getDeviceInfo();
        // IP为空时从任务的设备信息或日志文件名中获取
        if (StringUtils.isBlank(deviceInfo.getIp())) {
            if (taskDevInfo != null && StringUtils.isNotBlank(taskDevInfo.getIp())) {
                deviceInfo.setIp(taskDevInfo.getIp());
            } else {
                handleTaskDeviceInfoUpdateIp(task, deviceInfo);
            }
        }
        // RESTful tasks report a model in their own form. It is converted once and written both to
        // the incoming info and to the task's device properties so the two agree.
        if (task instanceof RsspRestfulOnlineTask) {
            String readModel = DeviceLoginService.convertRestfulModel(deviceInfo.getModel());
            deviceInfo.setModel(readModel);
            info.setDeviceProps(dev->{
                dev.setModel(readModel);
            });
        }
        // A type of null or 0 is treated as not yet known and triggers the template-based lookup.
        if (deviceInfo.getType() == null || deviceInfo.getType() == 0) {
            updateDeviceType(deviceInfo, info);
        }
        // The incoming device info is merged into the task info before the begin handler reads it
        // back.
        info.copyDeviceFormSelective(deviceInfo);
        //  更新设备UI
        handleTaskBeginEvent(task);
    }

    /**
     * 尝试从任务中获取IP,离线任务这样获取
     *
     * @param task       任务
     * @param deviceInfo 设备基础IP
     */
    private static void handleTaskDeviceInfoUpdateIp(BaseTask<?, TaskInfoDTO> task, DeviceInfo deviceInfo) {
        // Only RSSP CRT log tasks and XLog offline tasks are handled; for any other task type the
        // IP stays blank.
        TaskInfoDTO info = task.getInfo();
        if (task instanceof RsspCrtLogTask) {
            RsspCrtLogTask crtTask = (RsspCrtLogTask) task;
            try {
                // Concatenating with an empty string turns the path into text, giving "null" when
                // no path is set. Any parse exception is logged and leaves the IP unset.
                deviceInfo.setIp(CrtUtils.getIpFromLogName(crtTask.getCrtLogPath() + ""));
            } catch (Exception e) {
                LOGGER.error(InspectNLSMessage.inspect_parse_crt_log_device_info_failed, e);
            }
        } else if (task instanceof XLogOfflineTask) {
            XLogOfflineTask xLogOfflineTask = (XLogOfflineTask) task;
            try {
                deviceInfo.setIp(CrtUtils.getIpFromLogName(xLogOfflineTask.getLogFile() + ""));
            } catch (Exception e) {
                LOGGER.error(InspectNLSMessage.inspect_parse_crt_log_device_info_failed, e);
            }
        }
        // Task device properties are only touched when one of the branches above actually produced
        // an IP.
        if(StringUtils.isNotBlank(deviceInfo.getIp())){
            info.setDeviceProps(dev->dev.setIp(deviceInfo.getIp()));
        }
    }


    /**
     * Slots reported by the device take priority. The task's existing slots are only copied in
     * when the incoming list is empty and the existing one is not.
     */
    private void updateDeviceType(DeviceInfo deviceInfo, TaskInfoDTO info) {
        DeviceInfo infoDeviceInfo = info.getDeviceInfo();
        if (infoDeviceInfo != null && CollUtil.isEmpty(deviceInfo.getSlots()) && CollUtil.isNotEmpty(infoDeviceInfo.getSlots())) {
            deviceInfo.setSlots(infoDeviceInfo.getSlots());
        }
        try {
            // Looks up the template by the task's template id; without a template entry the type
            // is left as it is.
            Optional<TemplateDto> templateDtoOpt = TemplateBsonDataLoader.getInstance().getTemplateById(info.getTemplateId());
            Optional<TemplateEntry> template = templateDtoOpt.map(TemplateDto::getTemplateEntry);
            if (!template.isPresent()) {
                return;
            }
            for (TemplateEntry.ProductInfo productInfo : template.get().getProductInfo()) {
                String productModel = productInfo.getProductModel();
                String deviceInfoModel = deviceInfo.getModel();
                // Models are compared case-insensitively with every "rg-" removed, so "RG-S5750"
                // and "s5750" both become "s5750" and match. The first matching product line wins
                // because of the break.
                if (StringUtils.equals(productModel.toLowerCase().replace("rg-", ""), deviceInfoModel.toLowerCase().replace("rg-", ""))) {
                    DeviceType deviceType = DeviceType.get(productInfo.getProductLine());
                    deviceInfo.setType(deviceType.getValue());
                    break;
                }
            }
            // Falls back to UNKNOWN only when the type is still null. An incoming type of 0 with
            // no matching product stays 0.
            if (deviceInfo.getType() == null) {
                deviceInfo.setType(DeviceType.UNKNOWN.getValue());
            }
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_fetch_template_failed, e);
        }
    }

    /**
     * 更新任务包进度
     *
     * @param bundle   任务包
     * @param progress 当前进度
     */
    public void handleTaskBundleProgressEvent(TaskBundle bundle, int progress) {
        // Payload holds the bundle id and the current progress value.
        Map<String, Object> map = new HashMap<>(2);
        map.put("id", bundle.getId());
        map.put("progress", progress);
        CustomEvent event = new CustomEvent("inspect", "refreshPackageProgress", map);
        event.setDisposable(true);
        // Two payloads count as matching when they are equal, or when they are of the same class
        // and carry the same bundle id. Progress events for one bundle are therefore compared by
        // id alone, not by progress value.
        event.setDiscardMatch((a, b) -> {
            if (Objects.equals(a, b)) {
                return true;
            }
            if (!CustomEvent.classEquals(a, b)) {
                return false;
            }
            return Objects.equals(((Map<String, Object>) a).get("id"), ((Map) b).get("id"));
        });
        JfxCefUtils.dispatchEvent(event);
    }

    /**
     * 处理任务包开始执行事件
     *
     * @param bundle 任务包
     */
    private void handleTaskBundleBeginEvent(TaskBundle bundle) {
        // No history row means nothing to update or refresh.
        TaskPackageHistory history = historyDao.getById(bundle.getId());
        if (history == null) {
            return;
        }
        history.setState(TaskBundleState.PROGRESS);
        // Unlike the other bundle handlers, the whole loaded history object is written
        // selectively, not a fresh object holding only the state.
        historyDao.createLambdaQuery().andEq(TaskPackageHistory::getId, bundle.getId()).updateSelective(history);
        // Asks the UI to reload the package list and select the bundle that started.
        JfxCefUtils.dispatchEvent(new CustomEvent("inspect", "refreshPackageAndSelectOne", bundle.getId()));
    }


    /**
     * 处理任务包结束事件
     *
     * @param bundle 任务包
     * @param state  状态
     */
    private void handleTaskBundleCompletedEvent(TaskBundle bundle, TaskBundleState state) {
        // Returns silently when the history row is missing; in that case no log upload happens
        // either.
        String bundleId = bundle.getId();
        TaskPackageHistory history = historyDao.getById(bundleId);
        if (history == null) {
            return;
        }
        history.setState(state);
        Date bt = bundle.getBeginTime();
        Date endTime = null;
        Long elapsed = null;
        // Without a begin time, elapsed is nothing new. The database keeps the stored history
        // value, while the in-memory history sent to the UI carries the bundle's already-elapsed
        // seconds.
        if (bt == null) {
            elapsed = history.getElapsedSeconds();
            history.setElapsedSeconds(bundle.getAlreadyElapsedSeconds());
        } else {
            // Elapsed seconds are truncated milliseconds. For example, a begin at 10:00:00.000 and
            // an end at 10:02:05.900 give 125900 ms, then 125.9, cast to 125.
            endTime = new Date();
            long ms = endTime.getTime() - bt.getTime();
            elapsed = (long) (ms / 1e3);
            // A restarted bundle adds the seconds from earlier runs. With 60 seconds already
            // elapsed, the run above is stored as 185.
            if (bundle.isRestart() && bundle.getAlreadyElapsedSeconds() != null) {
                history.setElapsedSeconds(elapsed + bundle.getAlreadyElapsedSeconds());
            } else {
                history.setElapsedSeconds(elapsed);
            }
            // Re-read so the database update below gets the same total, including any restart
            // seconds, that the history now holds.
            elapsed = history.getElapsedSeconds();
            history.setEndTime(endTime);
        }
        // Every task whose state is not COMPLETED is counted, so cancelled tasks are included
        // alongside aborted ones.
        int abortedTaskCount = (int) bundle.getTasks().stream().filter(task -> task.getState() != BaseTask.State.COMPLETED).count();
        history.setAbortedTaskCount(abortedTaskCount);
        Long finalElapsed = elapsed;
        TaskPackageHistory update = new TaskPackageHistory();
        update.setState(state);
        update.setAbortedTaskCount(abortedTaskCount);
        // A null elapsed or end time is left out of the update, keeping the stored column values.
        if (finalElapsed != null) {
            update.setElapsedSeconds(finalElapsed);
        }
        if (endTime != null) {
            update.setEndTime(endTime);
        }
        historyDao.createLambdaQuery().andEq(TaskPackageHistory::getId, bundleId).updateSelective(update);
        JfxCefUtils.dispatchEvent(new CustomEvent("inspect", EVENT_REFRESH_PACKAGE_NOW, history));
        // Upload starts only after the history row and the UI have been updated.
        uploadLogs(bundle);
    }

    /**
     * 处理任务包取消事件
     *
     * @param bundle 任务包
     */
    private void handleTaskBundleCancelEvent(TaskBundle bundle) {
        // Returns silently if the history row does not exist, skipping any upload.
        String bundleId = bundle.getId();
        TaskPackageHistory history = historyDao.getById(bundleId);
        if (history == null) {
            return;
        }
        history.setState(TaskBundleState.CANCEL);
        TaskPackageHistory update = new TaskPackageHistory();
        update.setState(TaskBundleState.CANCEL);
        historyDao.createLambdaQuery().andEq(TaskPackageHistory::getId, bundleId).updateSelective(update);
        JfxCefUtils.dispatchEvent(new CustomEvent("inspect", EVENT_REFRESH_PACKAGE_NOW, history));
        // 所有的任务都取消了，那就不需要上传日志了
        boolean isNotAllCancel = bundle.getTasks().stream().anyMatch(it -> it.getState() != BaseTask.State.CANCELED);
        if (!isNotAllCancel) {
            return;
        }
        uploadLogs(bundle);
    }

    private void uploadLogs(TaskBundle bundle) {
        String bundleId = bundle.getId();
        String model = PerformanceUtils.getModelType();
        // When PerformanceUtils reports model type "2", neither automatic nor manual upload is
        // offered.
        if ("2".equals(model)) {
            return;
        }
        // Without network status, the method returns before any upload or dialog.
        if(!NetUtils.getNetStatus()){
            return;
        }
        // Starts as three empty buttons with no message. They are replaced only in the aborted or
        // manual-upload branches below, which are the only cases in which the dialog can be shown.
        CefDialog.Button[] buttons = new CefDialog.Button[3];
        String message = null;
        // 完成且需要上传的任务
        List<BaseTask<?, TaskInfoDTO>> autoUploadTasks = bundle.getTasks().stream().filter(task -> {
            boolean f = task.getInfo() != null && task.getInfo().getIsUpload() != null && task.getInfo().getIsUpload() == 1;
            return task.getState() == BaseTask.State.COMPLETED && f;
        }).collect(Collectors.toList());
        // Every task not in the automatic group, matched by id ignoring case, is left for manual
        // upload. This includes aborted, cancelled and unflagged tasks.
        List<BaseTask<?, TaskInfoDTO>> handleUploadTasks = bundle.getTasks().stream().filter(task -> {
            return autoUploadTasks.stream().noneMatch(p -> p.getId().equalsIgnoreCase(task.getId()));
        }).collect(Collectors.toList());
        // Any aborted task switches the dialog to the three-button form, which also offers to open
        // details after upload.
        boolean hasAborted = bundle.getTasks().stream().anyMatch(it -> it.getState() == BaseTask.State.ABORTED);
        if (hasAborted) {
            message = InspectNLSMessage.inspect_upload_logs_interrupted_devices;
            buttons = new CefDialog.Button[]{
                    new CefDialog.Button(InspectNLSMessage.inspect_cancel, CefDialog.ButtonType.DEFAULT),
                    new CefDialog.Button(InspectNLSMessage.inspect_upload_only, CefDialog.ButtonType.DEFAULT),
                    new CefDialog.Button(InspectNLSMessage.inspect_upload_view_details, CefDialog.ButtonType.PRIMARY)
            };
        } else if (CollectionUtils.isNotEmpty(handleUploadTasks)) {
            message = InspectNLSMessage.inspect_upload_logs_confirm;
            buttons = new CefDialog.Button[]{
                    new CefDialog.Button(InspectNLSMessage.inspect_cancel, CefDialog.ButtonType.DEFAULT),
                    new CefDialog.Button(InspectNLSMessage.inspect_immediate_upload, CefDialog.ButtonType.PRIMARY)
            };
        }
        if (CollectionUtils.isNotEmpty(autoUploadTasks)) {
            // Result ids for the automatic tasks are collected first, then extended with the ids
            // of slave tasks belonging to completed HA masters.
            List<String> resultIds = autoUploadTasks.stream().map(BaseTask::getInfo).map(TaskInfoDTO::getTaskResultId).collect(Collectors.toList());
            List<CliOnlineTask<TaskInfoDTO>> haTasks = autoUploadTasks.stream()
                    .filter(it -> {
                        if(!(it instanceof RsspCliOnlineTask)){
                            return false;
                        }
                        RsspCliOnlineTask<TaskInfoDTO> masterTask = (RsspCliOnlineTask<TaskInfoDTO>) it;
                        RsspCliOnlineTask.SlaveInfo haInfo = masterTask.getSlaveInfo();
                        return haInfo != null && it.getState() == BaseTask.State.COMPLETED;
                    }).map(it -> {
                        RsspCliOnlineTask<TaskInfoDTO> masterTask= (RsspCliOnlineTask<TaskInfoDTO>) it;
                        return masterTask.getSlaveTask();
                    }).collect(Collectors.toList());
            resultIds.addAll(haTasks.stream().map(BaseTask::getInfo).map(TaskInfoDTO::getTaskResultId).collect(Collectors.toList()));
            // Results are loaded in one query. If the same id appears twice, the first row is
            // kept.
            Map<String, TaskResult> taskResultMap = taskResultDao.listByIds(resultIds).stream().collect(Collectors.toMap(TaskResult::getId, Function.identity(), (a, b) -> a));
            List<LogAutoUploadTask> uploadTasks = new ArrayList<>();
            autoUploadTasks.forEach(task -> {
                TaskInfoDTO info = task.getInfo();
                TaskResult taskResult = taskResultMap.get(info.getTaskResultId());
                LogAutoUploadTask logAutoUploadTask = new LogAutoUploadTask(taskResult, info, null);

                uploadTasks.add(logAutoUploadTask);
            });
            haTasks.forEach(task -> {
                TaskInfoDTO info = task.getInfo();
                uploadTasks.add(new LogAutoUploadTask(taskResultMap.get(info.getTaskResultId()), info, null));
            });

            if (!uploadTasks.isEmpty()) {
                // Uploads run one after another on a background thread. A failing upload is logged
                // and the loop continues; the row refresh event is sent once, after all of them.
                ThreadUtils.run(() -> {
                    for (LogAutoUploadTask uploadTask : uploadTasks) {
                        try {
                            uploadTask.run();
                        } catch (Exception e) {
                            LOGGER.error(InspectNLSMessage.inspect_log_upload_failed_exclamation, e);
                        }
                    }
                    JfxCefUtils.dispatchEvent(new CustomEvent("inspect", "updateOneRowEvent", bundleId));
                });
            }
        }
        if (CollectionUtils.isNotEmpty(handleUploadTasks)) {
            Boolean flag = bundle.getAutoUploadLog();
            // A scheduled bundle with an explicit auto-upload setting never shows a dialog. It
            // uploads in the background only when the setting is TRUE, and does nothing when it is
            // FALSE.
            if (StringUtils.isNotBlank(bundle.getScheduledId()) && flag != null) {
                if (Boolean.TRUE.equals(flag)) {
                    ThreadUtils.run(new LogUploadTask(bundleId, handleUploadTasks));
                }
            } else {
                // Manual bundles, or scheduled ones without a setting, ask the user with the
                // message and buttons chosen above.
                CefConfirmationDialog confirmationDialog = CefConfirmationDialog.of((CefWindow) null, false,
                        InspectNLSMessage.inspect_prompt, message,
                        CefConfirmationDialog.TipType.SUCCESS,
                        buttons);
                // Index 0 (cancel) only closes the dialog. Index 1 uploads, and in the two-button
                // form that is the immediate-upload button. Index 2 exists only in the aborted
                // form; it uploads and also asks the UI to open the bundle's details.
                confirmationDialog.setOnCommandClicked((d, index) -> {
                    d.requestClose();
                    if (index == 1) {
                        uploadLog(bundleId, handleUploadTasks);
                    } else if (index == 2) {
                        uploadLog(bundleId, handleUploadTasks);
                        JfxCefUtils.dispatchEvent(new CustomEvent("inspect", "openDetailAfterUpload", bundleId));
                    }
                });
            }
        }
    }


    public void uploadLog(String bundleId, List<BaseTask<?, TaskInfoDTO>> handleUploadTasks) {
        // The usage statistic is recorded on every call, even when the call returns early because
        // an upload is already running.
        statisticsService.func("pctool/com.prirarix.pctool.inspect/task-list/upload-log", InspectNLSMessage.inspect_upload_log_list);
        LogUploadTask  uploadTask = currentLogUploadTask.get();
        // Only one manual upload may run at a time; a second request is dropped.
        if (uploadTask != null) {
            return;
        }
        List<CliOnlineTask<TaskInfoDTO>> haTasks = handleUploadTasks.stream()
                .filter(it -> {
                    if(!(it instanceof RsspCliOnlineTask)){
                        return false;
                    }
                    RsspCliOnlineTask<TaskInfoDTO> masterTask = (RsspCliOnlineTask<TaskInfoDTO>) it;
                    RsspCliOnlineTask.SlaveInfo haInfo = masterTask.getSlaveInfo();
                    return haInfo != null && it.getState() == BaseTask.State.COMPLETED;
                }).map(it -> {
                    RsspCliOnlineTask<TaskInfoDTO> masterTask= (RsspCliOnlineTask<TaskInfoDTO>) it;
                    return masterTask.getSlaveTask();
                }).collect(Collectors.toList());
        // The slave tasks of completed HA masters are added to a new copy of the list, leaving the
        // caller's list unmodified.
        if(!haTasks.isEmpty()){
            handleUploadTasks = new ArrayList<>(handleUploadTasks);
            handleUploadTasks.addAll(haTasks);
        }

        LogUploadTask task = new LogUploadTask(bundleId, handleUploadTasks);
        currentLogUploadTask.set(task);
        CefProgressDialog<Void> dialog = CefProgressDialog.of(true, InspectNLSMessage.inspect_log_upload, task);
        // Closing the progress window cancels the upload if it is still running.
        dialog.addWindowCloseEventHandler(event -> {
            if (task.isRunning()) {
                task.cancel();
            }
        });
        // The completion callback resets the shared reference so a later uploadLog call can start
        // again.
        dialog.open(-1, tk -> {
            currentLogUploadTask.set(null);
        });
    }

    /**
     * 处理任务开始运行事件
     *
     * @param task 任务对象
     */
    public void handleTaskBeginEvent(BaseTask<?, TaskInfoDTO> task) {
        TaskInfoDTO info = task.getInfo();
        TaskBundle bundle = info.getTaskBundle();
        String resultId = info.getTaskResultId();
        // 保存数据库
        TaskResult taskResult = new TaskResult();
        // Properties are copied from the task info first, then from the bundle, then from the
        // device. The explicit setters below run afterwards and override whatever those copies put
        // into the same fields.
        BeanUtilsExt.copyProperties(taskResult, info);
        BeanUtilsExt.copyProperties(taskResult, bundle);
        info.copyDeviceToSelective(taskResult);
        taskResult.setTaskId(task.getId());
        taskResult.setTaskPackageId(bundle.getId());
        taskResult.setAppPluginId(info.getTemplateId());
        // 设备重要信息
        DeviceInfo deviceInfo = info.getDeviceInfo();
        // Device identity and version fields are only written when device info is already known.
        if (deviceInfo != null) {
            taskResult.setSerialNumber(deviceInfo.getSerialNumber());
            taskResult.setStartTime(deviceInfo.getStartTime());
            taskResult.setUpTime(deviceInfo.getUpTime());
            taskResult.setHardwareVersion(deviceInfo.getHardwareVersion());
            taskResult.setSoftwareVersion(deviceInfo.getSoftwareVersion());
            taskResult.setPatchVersion(deviceInfo.getPatchVersion());
        }
        taskResult.setId(resultId);
        taskResult.setTaskEndState(task.getState());
        taskResult.setTaskType(bundle.getType());
        taskResult.setTaskCreatedDate(new Date());
        // Uses an update keyed by the result id rather than an insert, so the result row for this
        // id is expected to already exist.
        taskResultDao.createLambdaQuery().andEq(TaskResult::getId, resultId).updateSelective(taskResult);
        JfxCefUtils.dispatchEvent(new CustomEvent("inspect", "refreshTaskRow", taskResult));
    }

    /**
     * 处理任务进度事件
     *
     * @param task     任务
     * @param progress 当前进度数
     */
    public void handleTaskProgressEvent(BaseTask<?, TaskInfoDTO> task, int progress) {
        String keyPkgId = "taskPackageId";
        String keyTaskId = "taskId";
        HashMap<String, Object> map = new HashMap<>();
        // Progress events are keyed by the package id and the task id together.
        map.put(keyPkgId, task.getInfo().getPId());
        map.put(keyTaskId, task.getId());
        map.put("progress", progress);
        CustomEvent event = new CustomEvent("inspect", "refreshTaskProgress", map);
        event.setDisposable(true);
        // Two payloads match when they are equal, or when they are of the same class and agree on
        // both package id and task id; the progress value is ignored in the comparison.
        event.setDiscardMatch((a, b) -> {
            if (Objects.equals(a, b)) {
                return true;
            }
            if (!CustomEvent.classEquals(a, b)) {
                return false;
            }
            return Objects.equals(((Map<String, Object>) a).get(keyPkgId), ((Map) b).get(keyPkgId)) &&
                    Objects.equals(((Map<String, Object>) a).get(keyTaskId), ((Map) b).get(keyTaskId));
        });
        JfxCefUtils.dispatchEvent(event);
    }

    /**
     * 任务取消事件
     *
     * @param task 任务
     */
    public void handleTaskCancelEvent(BaseTask<?, TaskInfoDTO> task) {
        TaskInfoDTO info = task.getInfo();
        String resultId = info.getTaskResultId();
        TaskResult taskResult = new TaskResult();
        taskResult.setId(resultId);
        // Only the cancelled state is written, so collected data already in the row stays.
        taskResult.setTaskEndState(BaseTask.State.CANCELED);
        taskResultDao.createLambdaQuery().andEq(TaskResult::getId, resultId).updateSelective(taskResult);
        // 同步到巡检UI更新状态
        TaskBundle bundle = info.getTaskBundle();
        refreshTaskEnd(bundle, taskResult);
    }

    /**
     * 任务中断事件
     *
     * @param task 任务
     */
    public void handleTaskAbortEvent(BaseTask<?, TaskInfoDTO> task) {
        TaskInfoDTO info = task.getInfo();
        String resultId = info.getTaskResultId();
        TaskResult taskResult = new TaskResult();
        taskResult.setId(resultId);
        Exception exception = task.getException();
        // The abort reason is the exception message, or a localized unknown-exception text when
        // the message is null. With no exception at all, the reason column is not touched.
        if (exception != null) {
            taskResult.setTaskAbortReason(
                    ObjectUtil.defaultIfNull(exception.getMessage(), InspectNLSMessage.inspect_unknown_exception));
        }
        taskResult.setId(resultId);
        taskResult.setTaskEndState(BaseTask.State.ABORTED);
        taskResultDao.createLambdaQuery().andEq(TaskResult::getId, resultId).updateSelective(taskResult);
        TaskBundle bundle = info.getTaskBundle();
        refreshTaskEnd(bundle, taskResult);
    }

    /**
     * 任务完成事件
     *
     * @param baseTask 任务
     */
    public void handleTaskCompletedEvent(BaseTask<?, TaskInfoDTO> baseTask) {
        // Every task reaching this handler is cast to AbstractOfflineTask, which provides the
        // device info and feature results used below.
        AbstractOfflineTask<?, TaskInfoDTO> task = (AbstractOfflineTask<?, TaskInfoDTO>) baseTask;
        TaskInfoDTO info = task.getInfo();
        TaskBundle bundle = info.getTaskBundle();
        String resultId = info.getTaskResultId();
        // 保存数据库
        TaskResult taskResult = new TaskResult();
        Optional<DeviceInfo> deviceInfo = Optional.ofNullable(task.getDeviceInfo());
        Optional<List<DeviceInfo.Slot>> slots = deviceInfo.map(DeviceInfo::getSlots);
        // 槽位设置
        info.setDeviceProps(dev->{
            dev.setSlots(slots.orElse(Collections.emptyList()));
        });
        BeanUtilsExt.copyProperties(taskResult, info);
        BeanUtilsExt.copyProperties(taskResult, bundle);
        info.copyDeviceToSelective(taskResult);
        List<CmdFeatureResult> featureResults = task.getFeatureResults();
        // Null feature results become an empty list, which scores 100 with zero items in every
        // count.
        featureResults = featureResults == null ? Collections.emptyList() : featureResults;
        updateTaskCompleted(taskResult, featureResults, task, bundle);
        // The id and COMPLETED state are set again after updateTaskCompleted, which wrote the
        // task's own state, so the stored end state is always COMPLETED.
        taskResult.setId(resultId);
        taskResult.setTaskEndState(BaseTask.State.COMPLETED);
        taskResultDao.createLambdaQuery().andEq(TaskResult::getId, resultId).updateSelective(taskResult);
        // The slave result for an HA master is created only after the master's own row has been
        // written.
        if (baseTask instanceof RsspCliOnlineTask) {
            handleHAModeTask((RsspCliOnlineTask<TaskInfoDTO>) baseTask);
        }
        refreshTaskEnd(bundle, taskResult);
    }

    /**
     * 更新当前任务的结果
     *
     * @param taskResult     任务结果
     * @param featureResults 特征结果
     * @param task           任务
     * @param bundle         任务包
     */
    private void updateTaskCompleted(TaskResult taskResult, List<CmdFeatureResult> featureResults,
                                     AbstractOfflineTask<?, TaskInfoDTO> task, TaskBundle bundle) {
        TaskInfoDTO info = task.getInfo();
        String resultId = info.getTaskResultId();
        // Score and item counts are computed first; nothing below changes those fields.
        countResultScore(taskResult, featureResults);
        {
            taskResult.setTaskEndState(task.getState());
            taskResult.setId(resultId);
            taskResult.setTaskId(task.getId());
            taskResult.setTaskPackageId(bundle.getId());
            info.copyDeviceToSelective(taskResult);
            // Template id and version come from the template object on the info, not from the
            // template id field used elsewhere.
            taskResult.setAppPluginId(info.getTemplate().getId());
            taskResult.setAppPluginVersion(info.getTemplate().getVersion());
            taskResult.setTaskType(bundle.getType());
        }
        {
            // 用户类型
            taskResult.setUserType(bundle.getUserType());
            // HA信息
            DeviceInfo deviceInfo = task.getDeviceInfo();
            if (deviceInfo != null) {
                // HA relations are stored as JSON strings, and only when present on the reported
                // device info.
                if (deviceInfo.getSlaves() != null) {
                    taskResult.setSlaves(JsonUtils.toJson(deviceInfo.getSlaves()));
                }
                if (deviceInfo.getMaster() != null) {
                    taskResult.setMaster(JsonUtils.toJson(deviceInfo.getMaster()));
                }
            }
        }

        // 采集时间
        if (info.getCollectStartTime() != 0 && info.getCollectEndTime() != 0) {
            taskResult.setCollectStartDate(new Date(info.getCollectStartTime()));
            taskResult.setCollectEndDate(new Date(info.getCollectEndTime()));
        }
        // 分析时间
        taskResult.setAnalysisStartDate(new Date(info.getAnalysisStartTime()));
        taskResult.setAnalysisEndDate(new Date(info.getAnalysisEndTime()));

        // Refreshes the customer id and upload flag on the task info from the stored device.
        // uploadLogs later reads this upload flag to decide whether the task uploads
        // automatically.
        if (StringUtils.isNotBlank(info.getDeviceId())) {
            Device device = deviceService.getById(info.getDeviceId());
            if (device != null) {
                info.setCustomerId(device.getCustomerId());
                info.setIsUpload(device.getIsUpload());
            }
        }
    }

    /**
     * 统计分值
     *
     * @param taskResult     结果对象
     * @param featureResults 特征
     */
    private static void countResultScore(TaskResult taskResult, List<CmdFeatureResult> featureResults) {
        // 分值
        if (CollectionUtils.isNotEmpty(featureResults)) {
            // Scoring starts at 100. Features explicitly marked as not called by the template are
            // skipped entirely; a null marker is still counted.
            int score = 100;
            int total = 0;
            int risk = 0;
            int problem = 0;
            int tobeConfirmed = 0;
            for (CmdFeatureResult featureResult : featureResults) {
                if (Boolean.FALSE.equals(featureResult.getCallByTpl())) {
                    continue;
                }
                // 结果: 0 正常, 1 风险, 2 问题, 3 待确认
                if (featureResult.getResult() != 0) {
                    score -= featureResult.getDeductedScore();
                    risk += featureResult.getResult() == 1 ? 1 : 0;
                    problem += featureResult.getResult() == 2 ? 1 : 0;
                    tobeConfirmed += featureResult.getResult() == 3 ? 1 : 0;
                }
                total++;
            }
            // Deductions above 100 clamp the score to 0 rather than going negative.
            score = Math.max(score, 0);
            taskResult.setRuleResultScore(score);
            taskResult.setRuleResultAllItemsCount(total);
            taskResult.setRuleResultProblemItemsCount(problem);
            taskResult.setRuleResultRiskItemsCount(risk);
            taskResult.setRuleResultToBeConfirmedItemsCount(tobeConfirmed);
        } else {
            taskResult.setRuleResultScore(100);
            // In this branch the list has no entries, so the item count written is 0.
            taskResult.setRuleResultAllItemsCount(featureResults.size());
            taskResult.setRuleResultProblemItemsCount(0);
            taskResult.setRuleResultRiskItemsCount(0);
            taskResult.setRuleResultToBeConfirmedItemsCount(0);
        }
    }

    /**
     * HA模式下主机任务完成后，保存备机的任务结果
     *
     * @param masterTask 主机
     */
    private void handleHAModeTask(RsspCliOnlineTask<TaskInfoDTO> masterTask) {
        TaskInfoDTO masterInfo = masterTask.getInfo();
        TaskBundle bundle = masterInfo.getTaskBundle();
        RsspCliOnlineTask.SlaveInfo haInfo = masterTask.getSlaveInfo();
        // Nothing is done unless the master has slave info and actually completed.
        if (haInfo == null || masterTask.getState() != BaseTask.State.COMPLETED) {
            return;
        }
        CliOnlineTask<TaskInfoDTO> slaveTask = masterTask.getSlaveTask();
        // Slave rule results are read from the "rule-result.bin" file in the slave task's
        // workspace.
        List<CmdFeatureResult> slaveFeatureResults = InspectService.getFeatureResults(
                new File(slaveTask.getWorkspace(), "rule-result.bin").toPath());
        TaskInfoDTO slaveInfo = slaveTask.getInfo();
        TaskResult haResult = new TaskResult();
        Optional<DeviceInfo> deviceInfo = Optional.ofNullable(slaveTask.getDeviceInfo());
        Optional<List<DeviceInfo.Slot>> slots = deviceInfo.map(DeviceInfo::getSlots);
        slaveInfo.setDeviceProps(dev -> dev.setSlots(slots.orElse(Collections.emptyList())));

        BeanUtilsExt.copyProperties(haResult, slaveInfo);
        BeanUtilsExt.copyProperties(haResult, bundle);
        slaveInfo.copyDeviceToSelective(haResult);
        // The id is cleared so the insert creates a new row. The id available after the insert is
        // later stored on the slave info.
        haResult.setId(null);
        haResult.setTaskId(slaveTask.getId());
        haResult.setTaskPackageId(bundle.getId());
        haResult.setAppPluginId(masterInfo.getTemplate().getId());
        haResult.setAppPluginVersion(masterInfo.getTemplate().getVersion());
        haResult.setTaskType(bundle.getType());
        haResult.setUserType(bundle.getUserType());
        haResult.setTaskCreatedDate(new Date());
        haResult.setTaskEndState(BaseTask.State.COMPLETED);
        // 采集时间
        if (slaveInfo.getCollectStartTime() != 0 && slaveInfo.getCollectEndTime() != 0) {
            haResult.setCollectStartDate(new Date(slaveInfo.getCollectStartTime()));
            haResult.setCollectEndDate(new Date(slaveInfo.getCollectEndTime()));
        }
        // 分析时间
        haResult.setAnalysisStartDate(new Date(slaveInfo.getAnalysisStartTime()));
        haResult.setAnalysisEndDate(new Date(slaveInfo.getAnalysisEndTime()));
        // Device identity and version fields are taken from the HA slave info, overriding any
        // same-named values copied from the slave task info above.
        DeviceInfo dev = haInfo.getDeviceInfo();
        haResult.setDeviceName(dev.getName());
        haResult.setSerialNumber(dev.getSerialNumber());
        haResult.setHardwareVersion(dev.getHardwareVersion());
        haResult.setSoftwareVersion(dev.getSoftwareVersion());
        haResult.setPatchVersion(dev.getPatchVersion());
        haResult.setStartTime(dev.getStartTime());
        haResult.setUpTime(dev.getUpTime());
        // 槽位设置
        slaveInfo.opDevice().ifPresent(ifo -> {
            haResult.setSlots(JsonUtils.toJson(ifo.getSlots()));
        });
        // HA信息
        if (dev.getMaster() != null) {
            haResult.setMaster(JsonUtils.toJson(dev.getMaster()));
        }
        // 分值
        countResultScore(haResult, slaveFeatureResults);
        // The contents of the master workspace's "slave" folder are moved into a sibling folder
        // named after the slave task id, next to the master workspace.
        File masterWorkspace = masterTask.getWorkspace();
        File slaveWorkspace = new File(masterWorkspace, "slave");
        File targetSlaveWorkspace = new File(masterWorkspace.getParent(), haResult.getTaskId());
        FileUtil.mkdir(targetSlaveWorkspace);
        FileUtil.moveContent(slaveWorkspace, targetSlaveWorkspace, true);
        taskResultDao.insert(haResult, true);
        // Adding the slave result row means the package history's task count is incremented by one
        // for this bundle.
        taskResultDao.getSQLManager().executeUpdate("UPDATE TASK_PACKAGE_HISTORY SET TASK_COUNT=TASK_COUNT+1 WHERE ID=#id#",
                Collections.singletonMap("id", bundle.getId()));
        // Storing the new result id on the slave info lets later lookups by result id, such as the
        // upload code, find the slave row.
        slaveInfo.setTaskResultId(haResult.getId());
        CustomEvent event = new CustomEvent("inspect", "updateOneRowEvent", bundle.getId());
        event.setDisposable(true);
        JfxCefUtils.dispatchEvent(event);
    }

    /**
     * 让界面更新一次
     *
     * @param bundle 任务包
     * @param result 结果对象
     */
    private static void refreshTaskEnd(TaskBundle bundle, TaskResult result) {
        // 同步到巡检UI更新
        JfxCefUtils.dispatchEvent(new CustomEvent("inspect", "refreshTaskEnd", result));
        // A second, disposable event asks the UI to reload the current package by id after the
        // task row itself is refreshed.
        CustomEvent event = new CustomEvent("inspect", "refreshCurrentPackage", bundle.getId());
        event.setDisposable(true);
        JfxCefUtils.dispatchEvent(event);
    }
}
