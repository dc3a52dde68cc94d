/*
 * Drives batch patch work on network devices. It lists the current user's devices and task
 * history, and it runs connectivity tests that report progress through "patchUpgrade" events. It
 * also turns a set of device ids into stored package and per-device result rows, then runs one
 * task per device on a shared thread pool. Around a run it starts and stops an FTP or TFTP server
 * for patch uploads, then marks the package finished and writes an Excel report into a per-package
 * workspace folder. The static taskManager map, keyed "packageId@resultId", exposes the running
 * tasks and is cleared at the start of each run.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.google.common.collect.Lists;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.DeviceGroupDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.misc.DeviceBatchLoginExecutor;
import com.prirarix.pctool.plugins.device.misc.EventListener;
import com.prirarix.pctool.plugins.device.misc.ProgressEvent;
import com.prirarix.pctool.plugins.device.pojo.bo.DriverGroupCollect;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.device.util.DeviceUtils;
import com.prirarix.pctool.plugins.toolkit.dao.PatchUpgradeRecordDao;
import com.prirarix.pctool.plugins.toolkit.dao.PatchUpgradeSupportDeviceDao;
import com.prirarix.pctool.plugins.toolkit.dao.UpgradeTaskPackageHistoryDao;
import com.prirarix.pctool.plugins.toolkit.dao.UpgradeTaskResultDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.PatchUpgradeDeviceDto;
import com.prirarix.pctool.plugins.toolkit.dto.vo.PatchUpgradeTaskDTO;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ResultDTO;
import com.prirarix.pctool.plugins.toolkit.dto.vo.UpgradeTaskPackageHistoryDTO;
import com.prirarix.pctool.plugins.toolkit.entity.PatchUpgradeRecord;
import com.prirarix.pctool.plugins.toolkit.entity.PatchUpgradeSupportDevice;
import com.prirarix.pctool.plugins.toolkit.entity.UpgradeTaskPackageHistory;
import com.prirarix.pctool.plugins.toolkit.entity.UpgradeTaskResult;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TranslateProtocol;
import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageState;
import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageType;
import com.prirarix.pctool.plugins.toolkit.inspect.base.BaseTask;
import com.prirarix.pctool.plugins.toolkit.misc.PatchConstants;
import com.prirarix.pctool.plugins.toolkit.task.PatchUpgradeTask;
import com.prirarix.pctool.plugins.toolkit.util.CrtUtilsExt;
import com.prirarix.pctool.plugins.toolkit.util.FtpServerUtils;
import com.prirarix.pctool.plugins.toolkit.util.PatchUpgradeUtils;
import com.prirarix.pctool.plugins.toolkit.util.TFTPServerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.script.ScriptException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.beetl.sql.core.DSTransactionManager;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static cn.hutool.core.map.MapUtil.entry;
import static cn.hutool.core.map.MapUtil.newHashMap;
import static cn.hutool.core.map.MapUtil.of;
import static cn.hutool.core.map.MapUtil.ofEntries;
import static com.prirarix.pctool.plugins.toolkit.util.PatchUpgradeUtils.dispatchEvent;

@Creatable
@Singleton
public class PatchUpgradeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PatchUpgradeService.class);

    @Inject
    private PatchUpgradeSupportDeviceDao patchUpgradeSupportDeviceDao;
    @Inject
    private UpgradeTaskPackageHistoryDao upgradeTaskPackageHistoryDao;
    @Inject
    private UpgradeTaskResultDao upgradeTaskResultDao;
    @Inject
    private DeviceService deviceService;
    @Inject
    private DeviceLoginService deviceLoginService;
    @Inject
    private DeviceDao deviceDao;
    @Inject
    private DeviceGroupDao deviceGroupDao;
    @Inject
    private PatchUpgradeRecordDao patchUpgradeRecordDao;
    @Inject
    private CustomerDao customerDao;
    /**
     * Holds the batch login executor created by the last batchConnectionTest call.
     * cancelLoginConnection finishes it, and the batch progress listener reads its pool size, so
     * it stays null until a batch test with at least one telnet or ssh device has started.
     */
    private DeviceBatchLoginExecutor executor = null;

    /**
     * Static, so it is shared by every caller of this singleton. buildTaskList(taskDTOs, …) fills
     * it under the key pId + "@" + id, and buildTaskThenExec clears it before each run.
     * getBaskTaskById therefore only finds tasks of the most recent run.
     */
    private static Map<String, BaseTask<PatchUpgradeTaskDTO>> taskManager = new ConcurrentHashMap<>();

    /**
     * Relative to the process working directory. Per-package folders are built as
     * WORKSPACE/<userId>/patch-batch-upgrade/<formatted create time>/logs or /reports, and
     * buildReports, openLogDir, openLogFileAndSelect and exportReportAndLog must all derive the
     * same path from the package's stored createTime.
     */
    protected static final String WORKSPACE = "./workspace";
    /**
     * Millisecond-precision pattern for the per-package folder name, so two packages created in
     * the same minute still get separate folders; the report file name uses a coarser minute
     * pattern instead.
     */
    private static final String DATE_PARRENT_STRING = "yyyyMMdd-HHmmssSSS";
    private static final String FINISH_STRING = "finish";
    /**
     * Pool of 10 core and 20 max threads with a queue of 200: threads beyond the 10 core ones are
     * only created once the queue is full, and a 221st pending task (20 running + 200 queued + 1)
     * runs on the submitting thread instead of being rejected.
     */
    private static final ExecutorService EXECUTOR_SERVICE = new ThreadPoolExecutor(
            10, 20, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(200),
            r -> {
                Thread thread = new Thread(r);
                thread.setName("batch upgrade thread");
                return thread;
            }, new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Substring match on the device model, ordered by model. A null or blank keyword becomes "",
     * giving the pattern "%%", which matches every row whose model is not null.
     */
    public List<PatchUpgradeSupportDevice> supportDeviceList(String keyword) {
        return patchUpgradeSupportDeviceDao.createLambdaQuery()
                .andLike(PatchUpgradeSupportDevice::getDeviceModel, "%" +  CharSequenceUtil.blankToDefault(keyword,"") + "%")
                .orderBy(PatchUpgradeSupportDevice::getDeviceModel)
                .select();
    }

    /**
     * Calls cancelLogin on the login service for a single test, and also finishes the batch
     * executor if batchConnectionTest has created one; both paths are covered by one call.
     */
    public void cancelLoginConnection(){
        this.deviceLoginService.cancelLogin();
        if(executor != null){
            executor.finishTask();
        }
    }

    /**
     * Reports on one of two event channels: "statusRefreshProcess" when called from the main view,
     * otherwise "connectionTestProcess". It sends 0% first, logs in only for telnet or ssh
     * devices, saves the outcome, sends 100% with finish=true, and then pushes a refreshed row.
     */
    public void connectionTest(String id, boolean fromMain) {
        String eventName = fromMain ? "statusRefreshProcess" : "connectionTestProcess";
        Map<String, Object> newHashMap = newHashMap();
        newHashMap.put("percent", 0);
        newHashMap.put("msg", "连通性测试中...");
        CustomEvent event = new CustomEvent("patchUpgrade", eventName, newHashMap);
        dispatchEvent(event);
        Device device = this.deviceService.getById(id);
        DeviceInfo deviceInfo = null;
        // equalsAny compares case-sensitively, so only the exact values "telnet" and "ssh" attempt
        // a login. Every other protocol is marked offline without any connection.
        if (CharSequenceUtil.equalsAny(device.getProtocol(), "telnet", "ssh")) {
            try {
                DriverGroupCollect driverGroupCollect = DeviceBatchLoginExecutor.getDriverGroupCollect();
                // The static cancel flag is reset before logging in, so the isCancelLogin check
                // below reflects only a cancel made during this test.
                DeviceLoginService.setCancelLogin(false);
                deviceInfo = deviceLoginService.login(device, null,
                        getLoginProgressListener(eventName), false,false,driverGroupCollect,null);
            } catch (Exception e) {
                LOGGER.error("连通性测试异常", e);
            }
        } else {
            // The flag is reset here too, so a stale cancel from an earlier test does not make the
            // non-telnet/ssh path return before saving the offline state.
            DeviceLoginService.setCancelLogin(false);
            device.setLastState(DeviceState.OFFLINE);
        }

        // On cancel the method returns before saving the device and before sending a finish event,
        // so the UI gets no 100% message from this call.
        if(DeviceLoginService.isCancelLogin()){
            return;
        }

        this.deviceService.updateDevice(deviceInfo, device);
        Map<String, ? extends Serializable> map = ofEntries(
                entry("percent", 100),
                entry("msg", deviceInfo == null ? "状态刷新失败，请确认连接信息是否正确？" : "状态刷新成功！"),
                entry("finish", true)
        );
        event = new CustomEvent("patchUpgrade", eventName, map);
        dispatchEvent(event);
        deviceLoginService.cancelLogin();
        // The row is re-read through deviceList, which filters by current user and is_deleted = 0.
        // A device outside those filters, or a call with no logged-in user, produces no
        // dataRefresh event.
        List<PatchUpgradeDeviceDto> dtoList = deviceList(Arrays.asList(device.getId()));
        if(CollUtil.isNotEmpty(dtoList)){
            dispatchEvent(new CustomEvent("patchUpgrade", "dataRefresh", of("deviceData", dtoList)));
        }
    }

    /**
     * Forwards every driver attempt reported by the login service as a progress event on the
     * caller's channel. There is no "finish" key, so the UI keeps the dialog open until
     * connectionTest sends its final event.
     */
    public EventListener<ProgressEvent> getLoginProgressListener(String eventName) {
        return progressEvent -> {
            LOGGER.info("尝试使用以下驱动进行登录：{}", progressEvent.getMsg());
            CustomEvent event = new CustomEvent("patchUpgrade", eventName,
                    ofEntries(
                            entry("percent", progressEvent.getProgress()),
                            entry("msg", "尝试使用以下驱动进行登录：" + progressEvent.getMsg())
                    )
            );
            PatchUpgradeUtils.dispatchEvent(event);
        };
    }

    /**
     * Devices are split by protocol. Non-telnet/ssh devices are saved as offline immediately, and
     * the rest go to the batch login executor. The finish listener receives the full list, so
     * devices marked offline here also count toward the "some devices offline" message.
     */
    public void batchConnectionTest(List<String> ids, boolean fromMain) {
        // The ids are not restricted to the current user here, unlike in deviceList.
        List<Device> deviceList = this.deviceDao.createLambdaQuery()
                .andIn(Device::getId, ids)
                .select();
        List<Device> checkedList = new ArrayList<>();
        List<Device> offlineList = new ArrayList<>();
        String eventName = fromMain ? "statusRefreshProcess" : "connectionTestProcess";
        for (Device device : deviceList) {
            if(CharSequenceUtil.equalsAny(device.getProtocol(), "telnet", "ssh")){
                checkedList.add(device);
            } else{
                device.setLastState(DeviceState.OFFLINE);
                offlineList.add(device);
                this.deviceService.updateDevice(null, device);
            }
        }

        // When no device needs a login, the finish listener runs synchronously with "" instead of
        // starting the executor. For example, with three ftp-only devices all three are set
        // OFFLINE, the count is 3 and the offline message is sent. With an empty id list the count
        // is 0 and the "all online" message is sent.
        if (CollUtil.isEmpty(checkedList)) {
            getBatchLoginFinishListener(deviceList, eventName).handle("");
            return;
        }

        // The instance is stored in the field before start, because the progress listener calls
        // executor.getExecutor().getPoolSize() each time it fires.
        executor = DeviceBatchLoginExecutor.getInstance(checkedList, deviceLoginService, deviceService, getBatchLoginProgressListener(eventName), getBatchLoginFinishListener(deviceList, eventName));

        // Passes "batchLogin" to the executor's start method; the finish listener passed above
        // sends the final 100% event for the batch.
        executor.start("batchLogin");
    }

    /**
     * Each progress event carries the percent, a "done/total" message and an estimated remaining
     * time. The estimate comes from DeviceUtils.getEstimatedTime using total and current (cast
     * from long to int), the executor's current pool size and the constant 20_000d.
     */
    public EventListener<ProgressEvent> getBatchLoginProgressListener(String eventName) {
        return progressEvent -> {
            CustomEvent event = new CustomEvent("patchUpgrade", eventName,
                    ofEntries(
                            entry("percent", progressEvent.getProgress()),
                            entry("msg", "已测试数/总任务数:" + progressEvent.getMsg()),
                            entry("time", DeviceUtils.getEstimatedTime((int)progressEvent.getTotal(), (int)progressEvent.getCurrent(), executor.getExecutor().getPoolSize(), 20_000d))
                    )
            );
            dispatchEvent(event);
        };
    }

    /**
     * Counts the given Device objects whose lastState is not ONLINE, reading the in-memory objects
     * rather than the database. A null state also counts as not online. For example, with five
     * devices where four are ONLINE, the count is 1 and the partial-offline message is sent with
     * batch=true and finish=true.
     */
    public EventListener<Object> getBatchLoginFinishListener(List<Device> devices, String eventName) {
        return msg -> {
            long count = devices.stream().filter(device -> !Objects.equals(device.getLastState(), DeviceState.ONLINE)).count();
            CustomEvent event = new CustomEvent("patchUpgrade", eventName,
                    ofEntries(
                            entry("percent", 100),
                            entry("msg", count == 0 ? "设备均在线" : "部分设备离线，请检查设备连接状态"),
                            entry("batch", true),
                            entry("finish", true)
                    )
            );
            dispatchEvent(event);
            // After the finish event, the rows of all devices in the batch are re-read and pushed
            // as one dataRefresh event.
            List<String> deviceIds = devices.stream().map(BaseEntity::getId).collect(Collectors.toList());
            List<PatchUpgradeDeviceDto> dtoList = deviceList(deviceIds);
            if (CollUtil.isNotEmpty(dtoList)) {
                dispatchEvent(new CustomEvent("patchUpgrade", "dataRefresh", of("deviceData", dtoList)));
            }
        };
    }

    /**
     * Returns an empty immutable list when no user is logged in. With ids, the result is limited
     * to those ids. Without ids, it is limited to devices of the user's non-deleted customers, and
     * it is empty if the user has none. Found devices are converted and enriched with their latest
     * task result.
     */
    public List<PatchUpgradeDeviceDto> deviceList(List<String> ids) {
        if (CharSequenceUtil.isBlank(UserUtils.getUserId())) {
            return Collections.emptyList();
        }

        LambdaQuery<Device> lambdaQuery = deviceDao.createLambdaQuery()
                .andEq(Device::getIsDeleted, 0)
                .andEq(Device::getUserId, UserUtils.getUserId());

        // isNotEmpty treats null and an empty list alike, so passing an empty id list returns
        // every device of the user's customers, not zero devices.
        if (CollUtil.isNotEmpty(ids)) {
            lambdaQuery = lambdaQuery.andIn(Device::getId, ids);
        } else {
            List<String> customerIds = this.customerDao.createLambdaQuery()
                    .andEq(Customer::getUserId, UserUtils.getUserId())
                    .andEq(Customer::getIsDeleted, 0)
                    .select(String.class, "id");
            if (CollectionUtils.isEmpty(customerIds)) {
                return Collections.emptyList();
            }
            lambdaQuery = lambdaQuery.andIn(Device::getCustomerId, customerIds);
        }

        List<Device> deviceList = lambdaQuery.select();
        if (CollUtil.isNotEmpty(deviceList)) {
            List<PatchUpgradeDeviceDto> dtoList = listToDto(deviceList);
            fillTaskInfo(dtoList);
            return dtoList;
        }

        // A fresh mutable list when nothing matched, unlike the immutable empty lists returned by
        // the early exits.
        return CollUtil.newArrayList();
    }

    /**
     * Resolves group and customer names with one batch query each, instead of one query per
     * device, and maps id to name. A device whose group or customer row is missing gets a null
     * name. A device with no type shows the UNKNOWN state's text.
     */
    public List<PatchUpgradeDeviceDto> listToDto(List<Device> deviceList) {
        List<String> groupIds = deviceList.stream()
                .map(Device::getGroupId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        Map<String, String> groupMap = Collections.emptyMap();
        if (CollUtil.isNotEmpty(groupIds)) {
            groupMap = this.deviceGroupDao.createLambdaQuery()
                    .andIn(BaseEntity::getId, groupIds)
                    .select(BaseEntity::getId, DeviceGroup::getName).stream()
                    .collect(Collectors.toMap(BaseEntity::getId, DeviceGroup::getName));
        }

        Set<String> customerIds = deviceList.stream()
                .map(Device::getCustomerId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        Map<String, String> customerMap = Collections.emptyMap();
        if (CollUtil.isNotEmpty(customerIds)) {
            customerMap = this.customerDao.createLambdaQuery()
                    .andIn(BaseEntity::getId, customerIds)
                    .select(BaseEntity::getId, Customer::getName).stream()
                    .collect(Collectors.toMap(BaseEntity::getId, Customer::getName));
        }

        // The maps are copied into final locals because groupMap and customerMap are reassigned
        // above and cannot be captured by the lambda directly.
        Map<String, String> finalGroupMap = groupMap;
        Map<String, String> finalCustomerMap = customerMap;
        return deviceList
                .stream()
                .map(it -> {
                    PatchUpgradeDeviceDto deviceDTO = new PatchUpgradeDeviceDto();
                    BeanUtilsExt.copyProperties(deviceDTO, it);

                    deviceDTO.setGroupName(finalGroupMap.get(it.getGroupId()));
                    deviceDTO.setCustomerName(finalCustomerMap.get(it.getCustomerId()));

                    // The platform is derived from the device's software version string by
                    // CrtUtils rather than stored on the device.
                    deviceDTO.setPlatform(CrtUtils.getPlatform(it.getSoftwareVersion()));

                    if (null != it.getType()) {
                        deviceDTO.setTypeText(it.getType().getText());
                    } else {
                        deviceDTO.setTypeText(DeviceState.UNKNOWN.getText());

                    }
                    return deviceDTO;
                }).collect(Collectors.toList());
    }

    /**
     * Loads, in one query, every finished result of the current user (end state containing success
     * or failure) and groups it by device. Each DTO gets the fields of its newest result and the
     * md5 data of its newest successful upload. For example, an upgrade success at T2 and an
     * upload success at T1 give task fields from T2 and md5 fields from T1.
     */
    private void fillTaskInfo(List<PatchUpgradeDeviceDto> dtoList) {
        String sql = "select r.* from upgrade_task_result r inner join upgrade_task_package_history h  on r.task_package_id = h.id where h.user_id=#userId# and (r.task_end_state like '%成功%' or r.task_end_state like '%失败%') ";
        // Rows are filtered only by package owner and end state, not by the DTOs' ids, and are
        // matched to the DTOs in memory afterwards.
        List<UpgradeTaskResult> deviceTasks = this.upgradeTaskResultDao.getSQLManager().execute(sql, UpgradeTaskResult.class, MapUtil.builder("userId", UserUtils.getUserId()).build());

        if (CollUtil.isEmpty(deviceTasks)) {
            return;
        }
        Map<String, List<UpgradeTaskResult>> taskMap = deviceTasks.stream().collect(Collectors.groupingBy(UpgradeTaskResult::getDeviceId));

        for (PatchUpgradeDeviceDto deviceDto : dtoList) {
            List<UpgradeTaskResult> taskResults = taskMap.get(deviceDto.getId());
            if (CollUtil.isEmpty(taskResults)) {
                continue;
            }
            //只取最新一条的任务执行记录
            taskResults = taskResults.stream()
                    .sorted(Comparator.comparing(UpgradeTaskResult::getCreateDate, Comparator.nullsLast(Comparator.<Date>reverseOrder()))).collect(Collectors.toList());
            // The list is non-empty here, because empty or missing groups are skipped above.
            UpgradeTaskResult task = taskResults.get(0);
            deviceDto.setTaskName(task.getTaskName());
            if (!Objects.isNull(task.getType())) {
                deviceDto.setTaskType(task.getType());
                deviceDto.setTaskTypeText(task.getType().getText());
            }
            deviceDto.setTaskBeforePatchVersion(task.getTaskBeforePatchVersion());
            deviceDto.setTaskAfterPatchVersion(task.getTaskAfterPatchVersion());
            deviceDto.setTaskEndState(task.getTaskEndState());
            deviceDto.setExecuteDate(task.getCreateDate());

            //md5校验值
            taskResults.stream().filter(upTask -> Objects.equals(upTask.getType(), UpgradeTaskPackageType.UPLOAD_PATCH) && CharSequenceUtil.equals("上传补丁成功", upTask.getTaskEndState()))
                    .findFirst()
                    .ifPresent(upTask -> {
                        // Compares the release-note md5 recorded at upload time with the device's
                        // current patch-file md5. When both are null, CharSequenceUtil.equals
                        // returns true and "consistent" is shown.
                        String verify = CharSequenceUtil.equals(upTask.getReleaseNoteMd5(), deviceDto.getPatchFileMd5()) ? "md5值一致" : "md5值不一致";
                        deviceDto.setReleaseNoteMd5(upTask.getReleaseNoteMd5());
                        deviceDto.setMd5Verify(verify);
                        deviceDto.setUploadPatchDate(upTask.getCreateDate());
                    });
        }
    }

    /**
     * Returns the user's non-deleted packages, newest first. Each package's group and customer
     * names are joined from its result rows, with one result query per package. For example, group
     * names "A", "", "A", "B" become "A,B".
     */
    public List<UpgradeTaskPackageHistory> taskPackageList() {
        String userId = UserUtils.getUserId();
        if(CharSequenceUtil.isEmpty(userId)){
            return CollUtil.newArrayList();
        }
        List<UpgradeTaskPackageHistory> historyList = this.upgradeTaskPackageHistoryDao.createLambdaQuery()
                .andEq(UpgradeTaskPackageHistory::getUserId, userId)
                .andEq(UpgradeTaskPackageHistory::getIsDeleted, 0)
                .desc(UpgradeTaskPackageHistory::getCreateTime)
                .select();

        if (CollectionUtils.isNotEmpty(historyList)) {
            for (UpgradeTaskPackageHistory history : historyList) {
                List<UpgradeTaskResult> resultList = this.upgradeTaskResultDao.createLambdaQuery()
                        .andEq(UpgradeTaskResult::getTaskPackageId, history.getId())
                        .select();

                // 使用设备所在的分组、客户去显示
                if (CollectionUtils.isNotEmpty(resultList)) {
                    history.setGroupName(resultList.stream().filter(item -> StringUtils.isNotBlank(item.getGroupName()))
                            .map(UpgradeTaskResult::getGroupName).distinct().collect(Collectors.joining(",")));
                    history.setCustomerName(resultList.stream().filter(item -> StringUtils.isNotBlank(item.getCustomerName()))
                            .map(UpgradeTaskResult::getCustomerName).distinct().collect(Collectors.joining(",")));
                }
            }
        }

        return historyList;
    }

    /**
     * Builds one DTO per device that the query finds; unknown ids are dropped and the order
     * follows the query. Connection data comes from the device, and transfer settings come from
     * the form. For uploads the patch name comes from the form and both md5 fields take the form's
     * release-note md5. Otherwise the device's patch data is used, together with the release-note
     * md5 of its latest result.
     */
    private List<PatchUpgradeTaskDTO> buildTaskDeviceList(List<String> deviceIdList, PatchUpgradeTaskDTO taskDTO) {
        List<Device> deviceList = this.deviceDao.createLambdaQuery()
                .andIn(BaseEntity::getId, deviceIdList)
                .select();
        List<PatchUpgradeTaskDTO> taskDTOList = Lists.newArrayList();

        for (Device device : deviceList) {
            PatchUpgradeTaskDTO patchUpgradeTaskDTO = new PatchUpgradeTaskDTO()
                    .setDeviceIp(device.getIp()).setDeviceModel(device.getModel())
                    .setDeviceName(device.getName()).setSerialNumber(device.getSerialNumber())
                    .setDeviceId(device.getId()).setUserName(device.getUsername())
                    .setPassword(device.getPassword())
                    .setProtocol(device.getProtocol()).setSuperUserName(device.getSuperUsername())
                    .setSuperPassword(device.getSuperPassword()).setSoftwareVersion(device.getSoftwareVersion())
                    .setEncoding(device.getEncoding()).setPort(device.getPort())
                    .setPatchFilePath(taskDTO.getPatchFilePath())
                    .setTranslateIp(taskDTO.getTranslateIp())
                    .setTranslateProtocol(taskDTO.getTranslateProtocol())
                    //客户跟分组
                    .setCustomerId(device.getCustomerId())
                    .setGroupId(device.getGroupId())
                    ;
            //上传补丁时使用表单的补丁名称，md5值均取发行说明的md5值
            if (UpgradeTaskPackageType.UPLOAD_PATCH.equals(taskDTO.getType())) {
                patchUpgradeTaskDTO.setPatchFileName(taskDTO.getPatchFileName())
                        .setPatchMd5(taskDTO.getReleaseNoteMd5())
                        .setReleaseNoteMd5(taskDTO.getReleaseNoteMd5());
            } else {
                patchUpgradeTaskDTO.setPatchFileName(device.getPatchFileName());
                patchUpgradeTaskDTO.setPatchMd5(device.getPatchFileMd5());
                //取该设备最近一条任务记录的发行说明md5值
                List<UpgradeTaskResult> oldResultList = this.upgradeTaskResultDao.createLambdaQuery()
                        .andEq(UpgradeTaskResult::getDeviceId, device.getId())
                        .desc("create_date").select();
                if (CollectionUtils.isNotEmpty(oldResultList)) {
                    patchUpgradeTaskDTO.setReleaseNoteMd5(oldResultList.get(0).getReleaseNoteMd5());
                }
            }
            fillCusAndGroup(device, patchUpgradeTaskDTO);
            // Copies the form DTO onto the per-device DTO after device fields are set: non-null
            // form values override them, the form's empty device fields are skipped.
            BeanUtil.copyProperties(taskDTO, patchUpgradeTaskDTO, CopyOptions.create().ignoreNullValue());
            taskDTOList.add(patchUpgradeTaskDTO);
        }
        return taskDTOList;
    }

    // 填充分组和客户
    public void fillCusAndGroup(Device device, PatchUpgradeTaskDTO patchUpgradeTaskDTO){
        // Looks up names with one query per device. A blank id or a missing row leaves the name
        // unset, and the later ignoreNullValue copy from the form can still fill it.
        if (StringUtils.isNotBlank(device.getCustomerId())) {
            Customer customer = this.customerDao.getById(device.getCustomerId());
            if (null != customer) {
                patchUpgradeTaskDTO.setCustomerName(customer.getName());
            }
        }
        if (StringUtils.isNotBlank(device.getGroupId())) {
            DeviceGroup deviceGroup = this.deviceGroupDao.getById(device.getGroupId());
            if (null != deviceGroup) {
                patchUpgradeTaskDTO.setGroupName(deviceGroup.getName());
            }
        }
    }

    /**
     * Order matters here. The type is copied onto the form first, the device DTOs are built
     * outside the transaction, then the package row and all result rows are inserted in one
     * transaction. Finally each DTO is linked to its new result id and package id. Any exception
     * rolls back and returns an empty list, which buildTaskThenExec turns into a "task creation
     * failed" error.
     */
    public List<PatchUpgradeTaskDTO> buildTaskList(List<String> deviceIdList, UpgradeTaskPackageHistoryDTO packageHistoryDTO, PatchUpgradeTaskDTO taskDTO) {
        try {
            taskDTO.setType(packageHistoryDTO.getType());
            List<PatchUpgradeTaskDTO> taskDTOS = buildTaskDeviceList(deviceIdList, taskDTO);
            DSTransactionManager.start();
            UpgradeTaskPackageHistory upgradeTaskPackageHistory = new UpgradeTaskPackageHistory()
                    .setTaskName(packageHistoryDTO.getTaskName()).setTaskCount(taskDTOS.size())
                    .setUserId(UserUtils.getUserId()).setType(packageHistoryDTO.getType())
                    .setBeginTime(new Date())
                    .setState(UpgradeTaskPackageState.PROGRESS)
                    .setCreateTime(new Date());
            // The package is inserted before the results because each result's taskPackageId is
            // read from upgradeTaskPackageHistory.getId(), which the insert is expected to fill.
            this.upgradeTaskPackageHistoryDao.getSQLManager().insert(upgradeTaskPackageHistory);
            List<UpgradeTaskResult> addList = Lists.newArrayList();
            for (PatchUpgradeTaskDTO tempTaskDTO : taskDTOS) {
                UpgradeTaskResult upgradeTaskResult = new UpgradeTaskResult()
                        .setTaskName(packageHistoryDTO.getTaskName())
                        .setType(packageHistoryDTO.getType())
                        .setCreateBy(UserUtils.getUserId())
                        .setDeviceIp(tempTaskDTO.getDeviceIp()).setDeviceModel(tempTaskDTO.getDeviceModel())
                        .setDeviceName(tempTaskDTO.getDeviceName()).setSerialNumber(tempTaskDTO.getSerialNumber())
                        .setDeviceId(tempTaskDTO.getDeviceId()).setSoftwareVersion(tempTaskDTO.getSoftwareVersion())
                        .setPatchMd5(tempTaskDTO.getPatchMd5()).setPatchFileName(tempTaskDTO.getPatchFileName())
                        .setReleaseNoteMd5(tempTaskDTO.getReleaseNoteMd5()).setCreateDate(new Date())
                        .setIsDeleted(0).setProgress(0).setTaskEndState("待进行")
                        .setCustomerId(tempTaskDTO.getCustomerId())
                        .setCustomerName(tempTaskDTO.getCustomerName())
                        .setGroupId(tempTaskDTO.getGroupId())
                        .setGroupName(tempTaskDTO.getGroupName())
                        .setTaskPackageId(upgradeTaskPackageHistory.getId());
                addList.add(upgradeTaskResult);
            }
            this.upgradeTaskResultDao.getSQLManager().insertBatch(UpgradeTaskResult.class, addList);
            DSTransactionManager.commit();
            // DTOs are matched to inserted results by device id; a DTO without a match keeps no
            // result id and is skipped here.
            for (PatchUpgradeTaskDTO tempTaskDTO : taskDTOS) {
                Optional<UpgradeTaskResult> resultOptional = addList.stream()
                        .filter(addDto -> addDto.getDeviceId().equals(tempTaskDTO.getDeviceId()))
                        .findAny();
                if (!resultOptional.isPresent()) {
                    continue;
                }
                tempTaskDTO.setId(resultOptional.get().getId());
                tempTaskDTO.setTaskName(upgradeTaskPackageHistory.getTaskName());
                tempTaskDTO.setPId(resultOptional.get().getTaskPackageId());
                tempTaskDTO.setType(packageHistoryDTO.getType());
                tempTaskDTO.setVrfParam(packageHistoryDTO.getVrfParam());
                tempTaskDTO.setPackageCreateDate(upgradeTaskPackageHistory.getCreateTime());
            }
            return taskDTOS;
        } catch (Exception e) {
            // A failing rollback is swallowed, and the method still returns an empty list.
            try {
                DSTransactionManager.rollback();
                LOGGER.error("UpgradeTaskPackageHistoryDao--生成task任务出现错误", e);
            } catch (SQLException throwables) {
            }
            return Collections.emptyList();
        }

    }

    /**
     * Runs a whole batch and blocks the caller until every device task ends. Steps: create rows,
     * prepare the log folder, reset taskManager and progress state, build and register tasks,
     * switch the UI to the task list, start the percent updater and the transfer server, run all
     * tasks on the pool, then record completion. The report is written on another thread.
     */
    public void buildTaskThenExec(List<String> deviceIdList, UpgradeTaskPackageHistoryDTO packageHistoryDTO, PatchUpgradeTaskDTO taskDTO) {
        try {
            List<PatchUpgradeTaskDTO> taskDTOs = buildTaskList(deviceIdList, packageHistoryDTO, taskDTO);
            if (CollectionUtils.isEmpty(taskDTOs)) {
                throw new BusinessException("创建任务失败！");
            }
            // All DTOs share the same package id and creation time, so the first one stands for
            // the whole package.
            PatchUpgradeTaskDTO upgradeTaskDTO = taskDTOs.get(0);
            File logFolder = PatchUpgradeUtils.getFolderByType(upgradeTaskDTO.getPackageCreateDate(), 1);
            PatchUpgradeUtils.getFolderByType(upgradeTaskDTO.getPackageCreateDate(), 2);
            // Must run before the tasks below are registered; after this, lookups for the previous
            // run return empty.
            taskManager.clear();
            PatchUpgradeUtils.init(upgradeTaskDTO.getPId());

            AtomicInteger logFileIndex = new AtomicInteger(0);
            // If any task cannot be built, the wrapped BusinessException aborts the run before
            // anything is submitted or the transfer server starts. The finally block still calls
            // the stop method.
            List<BaseTask<PatchUpgradeTaskDTO>> taskList = buildTaskList(taskDTOs, logFolder, logFileIndex);
            dispatchEvent(new CustomEvent("patchUpgrade", "goTab", "任务列表"));
            dispatchEvent(new CustomEvent("patchUpgrade", "resetList"));
            dispatchEvent(new CustomEvent("patchUpgrade", "startTaskCloseDialog"));
            ThreadUtils.run(PatchUpgradeUtils::updateHistoryPercent);
            // The server is started before any task is submitted, and it serves the folder at the
            // form's patch file path.
            checkStartTranslateServer(packageHistoryDTO, taskDTO);
            List<CompletableFuture<ResultDTO>> completableFutureList =
                    taskList.stream()
                            .map(task -> CompletableFuture.supplyAsync(task::taskHandle, EXECUTOR_SERVICE))
                            .collect(Collectors.toList());
            // Blocks until every device task has finished; the collected list is discarded, so
            // this only waits, and a task that threw is logged so the batch still completes.
            completableFutureList.stream().map(future -> future.exceptionally(ex -> {
                LOGGER.error("设备任务执行异常", ex);
                return null;
            })).map(CompletableFuture::join).collect(Collectors.toList());
            // RUN_NOTIFY is turned off once all tasks have finished, before the package is marked
            // complete.
            PatchUpgradeUtils.RUN_NOTIFY = false;
            afterBatchUpgrade(upgradeTaskDTO.getPId());
            // The report is written asynchronously after afterBatchUpgrade has stored the final
            // package state, so this method returns without waiting for the Excel file.
            ThreadUtils.run(() -> buildReports(upgradeTaskDTO.getPId()));
        } catch (Exception e) {
            LOGGER.error("批量任务执行失败...", e);
        } finally {
            // Runs whether the batch succeeded or failed; it does nothing unless the package is an
            // upload-patch package.
            checkStopTranslateServer(packageHistoryDTO, taskDTO);
        }
    }

    /**
     * Must choose the same server as checkStartTranslateServer. FTP and OOB_FTP share the FTP
     * server, and every other value, including null, stops the TFTP server.
     */
    public void checkStopTranslateServer(UpgradeTaskPackageHistoryDTO packageHistoryDTO, PatchUpgradeTaskDTO taskDTO) {
        if (!UpgradeTaskPackageType.UPLOAD_PATCH.equals(packageHistoryDTO.getType())) {
            return;
        }
        if(TranslateProtocol.FTP.equals(taskDTO.getTranslateProtocol()) ||
                TranslateProtocol.OOB_FTP.equals(taskDTO.getTranslateProtocol())){
            FtpServerUtils.stopServer();
        }else{
            TFTPServerUtils.stopTftpServer();
        }
    }

    /**
     * Only upload-patch packages need a server. The patch folder is created if missing, and its
     * absolute path becomes the server root. FTP is bound to the form's translate IP on
     * PatchConstants.FTP_PORT, while TFTP only takes the root folder.
     */
    private void checkStartTranslateServer(UpgradeTaskPackageHistoryDTO packageHistoryDTO, PatchUpgradeTaskDTO taskDTO) {
        if (!UpgradeTaskPackageType.UPLOAD_PATCH.equals(packageHistoryDTO.getType())) {
            return;
        }

        File file = new File(taskDTO.getPatchFilePath());
        if (!file.exists()) {
            file.mkdirs();
        }

        String absolutePath = file.getAbsolutePath();
        if(TranslateProtocol.FTP.equals(taskDTO.getTranslateProtocol()) ||
                TranslateProtocol.OOB_FTP.equals(taskDTO.getTranslateProtocol())){
            FtpServerUtils.startServer(taskDTO.getTranslateIp(), "<FTP_CREDENTIAL>", "<FTP_CREDENTIAL>", PatchConstants.FTP_PORT, absolutePath);
        }else{
            TFTPServerUtils.startTftpServer(absolutePath);
        }
    }

    /**
     * Writes one .xls report per package into its reports folder and returns false when the
     * package has no non-deleted results. Device columns are read from the device row at report
     * time, so they show the current state rather than the state when the task ran.
     */
    private Boolean buildReports(String historyId) {
        LOGGER.info("开始生成报告:{}", historyId);

        UpgradeTaskPackageHistory packageHistory = this.upgradeTaskPackageHistoryDao.getById(historyId);
        List<UpgradeTaskResult> taskResultList = this.upgradeTaskResultDao.createLambdaQuery()
                .andEq(UpgradeTaskResult::getTaskPackageId, historyId)
                .andEq(UpgradeTaskResult::getIsDeleted, 0)
                .select();
        if (CollectionUtils.isEmpty(taskResultList)) {
            return false;
        }
        Date createTime = packageHistory.getCreateTime();
        String folderName = DateFormatUtils.format(createTime, DATE_PARRENT_STRING);
        Path reportsPath
                = Paths.get(WORKSPACE, UserUtils.getUserId(), "patch-batch-upgrade", folderName, "reports");

        File reportsFolder = reportsPath.toFile();
        if (!reportsFolder.exists()) {
            reportsFolder.mkdirs();
        }
        // Minute precision is used only in the report file name. The file name also joins the
        // distinct customer names and the current user name through
        // PatchUpgradeUtils.buildTaskReportName.
        String folderName2 = DateFormatUtils.format(createTime, "yyyyMMdd-HHmm");
        String customerName = taskResultList.stream().filter(item -> StringUtils.isNotBlank(item.getCustomerName()))
                .map(UpgradeTaskResult::getCustomerName).distinct().collect(Collectors.joining(","));
        String reportName = PatchUpgradeUtils.buildTaskReportName(packageHistory.getTaskName(), customerName,
                folderName2, UserUtils.getUserName());
        File file = new File(reportsFolder, reportName);
        if (!file.exists()) {
            FileUtil.touch(file);
        }
        // HSSF writes the legacy .xls format, which is what exportReportAndLog selects when it
        // collects reports.
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            HSSFSheet sheet = wb.createSheet("报告");
            HSSFCellStyle headCellStyle = wb.createCellStyle();
            headCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headCellStyle.setAlignment(HorizontalAlignment.CENTER);
            HSSFFont font = wb.createFont();
            font.setBold(true);
            headCellStyle.setFont(font);

            HSSFCellStyle dataCellStyle = wb.createCellStyle();
            dataCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            dataCellStyle.setAlignment(HorizontalAlignment.CENTER);

            HSSFRow row = sheet.createRow(0);
            int curLine = 0;
            List<String> options = Arrays.asList(
                    "任务名称", "任务类型", "联通状态", "状态刷新时间", "设备名称", "IP", "型号", "序列号", "软件版本", "当前补丁版本", "当前补丁版本状态", "补丁文件名称",
                    "任务前补丁", "任务后补丁", "任务状态", "任务执行时间", "补丁上传时间", "补丁文件md5值", "分组", "设备类型", "硬件版本", "端口", "协议", "日志信息"
            );

            for (int i = 0; i < options.size(); i++) {
                HSSFCell cell = row.createCell((short) i);
                cell.setCellStyle(headCellStyle);
                cell.setCellValue(options.get(i));
                // Column width is in 1/256 of a character, so 5301 is about 20.7 characters per
                // column.
                sheet.setColumnWidth(i, 5301);
            }

            curLine++;
            for (int index = 0; index != taskResultList.size(); index++) {
                UpgradeTaskResult upgradeTaskResult = taskResultList.get(index);
                Device device = this.deviceDao.getById(upgradeTaskResult.getDeviceId());
                // The upload time column uses the device's last successful upload from any
                // package, not necessarily from this one.
                UpgradeTaskResult uploadResult = this.upgradeTaskResultDao.getLastSuccessUploadPatchResultByDeviceId(upgradeTaskResult.getDeviceId());
                // The log path column is found by device IP and package creation time; it is empty
                // when no such log file exists.
                Optional<File> logFileOptional = PatchUpgradeUtils.getLogFileByIp(device.getIp(), packageHistory.getCreateTime());
                HSSFRow row2 = sheet.createRow(curLine);
                createCell(0, row2, dataCellStyle).setCellValue(packageHistory.getTaskName());
                createCell(1, row2, dataCellStyle).setCellValue(packageHistory.getType().getText());
                createCell(2, row2, dataCellStyle).setCellValue(device.getLastState().getText());
                createCell(3, row2, dataCellStyle).setCellValue(DateUtil.formatDateTime(device.getStateRefreshTime()));
                createCell(4, row2, dataCellStyle).setCellValue(device.getName());
                createCell(5, row2, dataCellStyle).setCellValue(device.getIp());
                createCell(6, row2, dataCellStyle).setCellValue(device.getModel());
                createCell(7, row2, dataCellStyle).setCellValue(device.getSerialNumber());
                createCell(8, row2, dataCellStyle).setCellValue(device.getSoftwareVersion());
                createCell(9, row2, dataCellStyle).setCellValue(device.getPatchVersion());
                createCell(10, row2, dataCellStyle).setCellValue(device.getPatchVersionState());
                createCell(11, row2, dataCellStyle).setCellValue(device.getPatchFileName());
                createCell(12, row2, dataCellStyle).setCellValue(upgradeTaskResult.getTaskBeforePatchVersion());
                createCell(13, row2, dataCellStyle).setCellValue(upgradeTaskResult.getTaskAfterPatchVersion());
                createCell(14, row2, dataCellStyle).setCellValue(upgradeTaskResult.getTaskEndState());
                createCell(15, row2, dataCellStyle).setCellValue(DateUtil.formatDateTime(upgradeTaskResult.getCreateDate()));
                createCell(16, row2, dataCellStyle).setCellValue(null != uploadResult ? DateUtil.formatDateTime(uploadResult.getCreateDate()) : "");
                createCell(17, row2, dataCellStyle).setCellValue(device.getPatchFileMd5());
                createCell(18, row2, dataCellStyle).setCellValue(upgradeTaskResult.getGroupName());
                createCell(19, row2, dataCellStyle).setCellValue(null != device.getType() ? device.getType().getText() : DeviceState.UNKNOWN.getText());
                createCell(20, row2, dataCellStyle).setCellValue(device.getHardwareVersion());
                createCell(21, row2, dataCellStyle).setCellValue(device.getPort());
                createCell(22, row2, dataCellStyle).setCellValue(device.getProtocol());
                createCell(23, row2, dataCellStyle).setCellValue(logFileOptional.isPresent() ? logFileOptional.get().getAbsolutePath() : "");
                curLine++;
            }

            // The workbook is written only after all rows are built, so a failure while building
            // rows leaves the touched file empty.
            FileOutputStream output = new FileOutputStream(file);
            wb.write(output);
            output.flush();
            output.close();
        } catch (IOException e) {
            LOGGER.error("生成报告失败！");
            return false;
        }
        return true;
    }

    /**
     * Finalises a package once all its tasks have ended. The elapsed time is the longest single
     * task, because tasks run in parallel; for example, tasks of 30, 95 and 60 seconds give 95.
     * Any end state containing "失败" (failed) makes the state COMPLETED_WITH_DIRTY, otherwise it is
     * COMPLETED. The aborted count comes from PatchUpgradeUtils.FAIL_NUM, and a "finish" event
     * carries the history and that count.
     */
    private void afterBatchUpgrade(String historyId) {
        UpgradeTaskPackageHistory packageHistory = this.upgradeTaskPackageHistoryDao.getById(historyId);
        List<UpgradeTaskResult> resultList = this.upgradeTaskResultDao.createLambdaQuery()
                .andEq(UpgradeTaskResult::getTaskPackageId, historyId)
                .select();
        Optional<UpgradeTaskResult> max = resultList.stream().max(Comparator.comparing(UpgradeTaskResult::getTaskElapsedSeconds));
        if(max.isPresent()){
            UpgradeTaskResult maxTimeResult = max.get();
            packageHistory.setElapsedSeconds(maxTimeResult.getTaskElapsedSeconds());
        }
        Optional<UpgradeTaskResult> optional =
                resultList
                        .stream()
                        .filter(result -> result.getTaskEndState().indexOf("失败") != -1)
                        .findAny();
        packageHistory.setState(optional.isPresent() ? UpgradeTaskPackageState.COMPLETED_WITH_DIRTY : UpgradeTaskPackageState.COMPLETED);
        packageHistory.setAbortedTaskCount(PatchUpgradeUtils.FAIL_NUM.intValue());
        packageHistory.setEndTime(new Date());
        this.upgradeTaskPackageHistoryDao.updateById(packageHistory);
        Map<String, Object> map = newHashMap();
        map.put("history", packageHistory);
        map.put("failNum", PatchUpgradeUtils.FAIL_NUM);
        dispatchEvent(new CustomEvent("patchUpgrade", "finish").setDetail(map));
    }

    /**
     * The shared counter numbers the log files 1, 2, 3… in DTO order. Each task is registered
     * under pId + "@" + id, the same key that getBaskTaskById uses.
     */
    private List<BaseTask<PatchUpgradeTaskDTO>> buildTaskList(List<PatchUpgradeTaskDTO> taskDTOs, File logFolder, AtomicInteger logFileIndex) {
        return taskDTOs.stream().map(taskDTO -> {
            BaseTask<PatchUpgradeTaskDTO> task = null;
            try {
                task = buildTask(taskDTO, logFolder, logFileIndex);
            } catch (Exception e) {
                LOGGER.error(e.toString());
                throw new BusinessException(e);
            }
            PatchUpgradeTaskDTO info = task.getInfo();
            taskManager.put(info.getPId() + "@" + info.getId(), task);
            return task;
        }).collect(Collectors.toList());
    }

    /**
     * Builds the connection URI from the DTO and creates an empty log file before the task exists.
     * The task receives this service and the result and device DAOs.
     */
    private BaseTask<PatchUpgradeTaskDTO> buildTask(PatchUpgradeTaskDTO taskDTO, File logFolder, AtomicInteger logFileIndex)
            throws URISyntaxException, ScriptException, IOException {
        URI uri = new URI(CrtUtilsExt.buildUri(taskDTO));
        String logFileName = PatchUpgradeUtils.buildTaskLogName(taskDTO, logFileIndex.incrementAndGet());
        File logFile = new File(logFolder, logFileName);
        FileUtil.touch(logFile);
        return new PatchUpgradeTask<>(taskDTO, uri, logFile, taskDTO, upgradeTaskResultDao, deviceDao, this);
    }

    public UpgradeTaskResult getTaskResultById(String tasKId) {
        return this.upgradeTaskResultDao.getById(tasKId);
    }

    /**
     * Lookup key format must match the one used when registering in buildTaskList.
     */
    public Optional<BaseTask<PatchUpgradeTaskDTO>> getBaskTaskById(String pid, String id) {
        return Optional.ofNullable(taskManager.get(pid + "@" + id));
    }

    /**
     * Soft-deletes a package and all its result rows in one transaction by setting is_deleted = 1.
     * Any failure rolls both back and returns false; a failing rollback throws SQLException to the
     * caller.
     */
    public boolean deleteTaskPackage(String taskPackageId) throws SQLException {
        DSTransactionManager.start();
        try {
            UpgradeTaskPackageHistory history = new UpgradeTaskPackageHistory();
            history.setId(taskPackageId);
            history.setIsDeleted(1);
            this.upgradeTaskPackageHistoryDao.updateTemplateById(history);
            this.upgradeTaskResultDao.executeUpdate("UPDATE UPGRADE_TASK_RESULT SET is_deleted = ? WHERE task_package_id = ?", 1, taskPackageId);
            DSTransactionManager.commit();
            return true;
        } catch (Exception e) {
            DSTransactionManager.rollback();
            LOGGER.error("删除任务失败: ", e);
        }
        return false;
    }

    /**
     * Returns the package's non-deleted results in display order: failed, running, pending, then
     * successful. Each row then gets the device's current patch version, version state and patch
     * md5. These values change only the returned objects; nothing is saved.
     */
    public List<UpgradeTaskResult> taskResultList(String taskPackageId) {
        List<UpgradeTaskResult> resultList = this.upgradeTaskResultDao.createLambdaQuery()
                .andEq(UpgradeTaskResult::getIsDeleted, 0)
                .andEq(UpgradeTaskResult::getTaskPackageId, taskPackageId)
                .select();

        if (CollectionUtils.isNotEmpty(resultList)) {
            sort(resultList);
            List<String> deviceIdList = resultList.stream().map(UpgradeTaskResult::getDeviceId).distinct().collect(Collectors.toList());
            List<Device> deviceList = this.deviceDao.createLambdaQuery()
                    .andIn(Device::getId, deviceIdList)
                    .select();

            // When none of the devices exist any more, the sorted results are returned without the
            // device overlay.
            if (CollectionUtils.isEmpty(deviceList)) {
                return resultList;
            }

            for (UpgradeTaskResult result : resultList) {
                Optional<Device> deviceOptional =
                        deviceList.stream()
                                .filter(device1 -> device1.getId().equals(result.getDeviceId()))
                                .findAny();
                if (deviceOptional.isPresent()) {
                    Device device = deviceOptional.get();
                    result.setPatchVersion(device.getPatchVersion());
                    result.setPatchVersionState(device.getPatchVersionState());
                    result.setPatchMd5(device.getPatchFileMd5());
                }
            }
        }

        return resultList;
    }

    /**
     * Reorders in place, so the caller's list changes. Checks run in this order: "失败" (failed),
     * "成功" (succeeded), "进行中" (in progress), and anything else counts as pending. A state
     * containing both failed and succeeded lands in the failed group, and a null state lands in
     * pending. Order inside each group is kept.
     */
    public void sort(List<UpgradeTaskResult> resultList) {
        List<UpgradeTaskResult> failList = CollUtil.newArrayList();
        List<UpgradeTaskResult> successList = CollUtil.newArrayList();
        List<UpgradeTaskResult> runningList = CollUtil.newArrayList();
        List<UpgradeTaskResult> willRunningList = CollUtil.newArrayList();

        for (UpgradeTaskResult taskResult : resultList) {
            if (CharSequenceUtil.contains(taskResult.getTaskEndState(), "失败")) {
                failList.add(taskResult);
                continue;
            }
            if (CharSequenceUtil.contains(taskResult.getTaskEndState(), "成功")) {
                successList.add(taskResult);
                continue;
            }

            if (CharSequenceUtil.contains(taskResult.getTaskEndState(), "进行中")) {
                runningList.add(taskResult);
                continue;
            }

            willRunningList.add(taskResult);
        }

        failList.addAll(runningList);
        failList.addAll(willRunningList);
        failList.addAll(successList);

        resultList.clear();
        resultList.addAll(failList);
    }

    //通过判断是否有正在运行的任务
    public boolean hasRunningTask() {
        // Counts in-progress, non-deleted packages of every user, not only the current one.
        long count = this.upgradeTaskPackageHistoryDao.createLambdaQuery()
                .andEq(UpgradeTaskPackageHistory::getIsDeleted, 0)
                .andEq(UpgradeTaskPackageHistory::getState, UpgradeTaskPackageState.PROGRESS)
                .count();
        return count > 0;
    }

    /**
     * Runs on a background thread. It stamps the app version, inserts the record, and then tries
     * to upload every record not yet uploaded, this one included.
     */
    public void saveUpgradeRecord(PatchUpgradeRecord patchUpgradeRecord) {
        ThreadUtils.run(() -> {
            patchUpgradeRecord.setAppVersion(SoftwareContext.VERSION);
            this.patchUpgradeRecordDao.insert(patchUpgradeRecord);
            uploadUpgradeRecords();
        });
    }

    /**
     * Uploads pending records one by one on the calling thread; a record whose upload fails stays
     * pending for the next call.
     */
    public void uploadUpgradeRecords() {
        List<PatchUpgradeRecord> recordList = this.patchUpgradeRecordDao.createLambdaQuery()
                .andEq(PatchUpgradeRecord::getIsUpload, 0)
                .select();
        if (CollUtil.isNotEmpty(recordList)) {
            recordList.forEach(this::uploadRecord);
        }
    }

    /**
     * Posts the record as JSON in the form field "statData". The record is marked uploaded only if
     * it has an id and the response body equals "success", ignoring case. A 100 ms pause follows
     * each post that does not throw, and failures are logged with the JSON.
     */
    private void uploadRecord(PatchUpgradeRecord patchUpgradeRecord) {
        String urlSuffix = "/anno/api/pctool/pctoolUpgradeRecord/uploadPatchUpgradeData";
        String fieldValue = "";
        try {
            fieldValue = JsonUtils.toJson(patchUpgradeRecord);
            HttpUtils.Response<String> statData = HttpUtils.postFormFast(Constants.BASE_URL + urlSuffix, Collections.singletonMap("statData", fieldValue));
            if (StringUtils.isNotBlank(patchUpgradeRecord.getId()) &&
                    StringUtils.equalsIgnoreCase(statData.getBody(), "success")) {
                patchUpgradeRecord.setIsUpload(1);
                this.patchUpgradeRecordDao.updateTemplateById(patchUpgradeRecord);
            }
            ThreadUtils.sleep(100);
        } catch (Exception e) {
            LOGGER.error("本地存量补丁升级埋点上传失败：" + fieldValue, e);
        }
    }

    public UpgradeTaskResult getTaskInfoById(String id) {
        // An unknown id makes get(0) throw IndexOutOfBoundsException, while getTaskResultById
        // returns whatever getById gives.
        return upgradeTaskResultDao.createLambdaQuery().andEq("id", id).select().get(0);
    }

    /**
     * Type 1 opens the package's logs folder, and any other value opens its reports folder. It
     * returns false, without opening anything, when the package, the folder or any file in it is
     * missing.
     */
    public Boolean openLogDir(String taskPId, Integer type) {
        UpgradeTaskPackageHistory packageHistory = upgradeTaskPackageHistoryDao.getById(taskPId);
        if(null == packageHistory){
            return false;
        }
        Date createTime = packageHistory.getCreateTime();
        String folderName = DateFormatUtils.format(createTime, DATE_PARRENT_STRING);
        String folderType = type == 1 ? "logs" : "reports";
        Path path = Paths.get(WORKSPACE, UserUtils.getUserId(), "patch-batch-upgrade",folderName, folderType);
        File folder = path.toFile();

        if (!folder.exists()) {
            return false;
        }

        File[] files = folder.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }
        RuntimeUtils.openDir(folder);
        return true;
    }

    /**
     * Opens the folder and selects the first log whose name contains "(" + IP + ")". The
     * parentheses stop an IP that is a prefix of a longer IP from matching. listFiles gives no
     * fixed order, so with several matches the choice is not defined.
     */
    public Boolean openLogFileAndSelect(String taskPID, String deviceIp) {
        UpgradeTaskPackageHistory packageHistory = upgradeTaskPackageHistoryDao.getById(taskPID);
        if(null == packageHistory){
            return false;
        }
        Date createTime = packageHistory.getCreateTime();
        String folderName = DateFormatUtils.format(createTime, DATE_PARRENT_STRING);
        Path path = Paths.get(WORKSPACE, UserUtils.getUserId(), "patch-batch-upgrade",folderName, "logs");
        File folder = path.toFile();

        if (!folder.exists()) {
            return false;
        }

        File[] files = folder.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }

        for(File file : files){
            if(file.getName().indexOf("(" + deviceIp + ")") != -1){
                RuntimeUtils.openDirAndSelect(file);
                return true;
            }
        }
        return false;
    }

    /**
     * Exports the same rows as deviceList(ids), so an empty id list exports every device of the
     * user's customers. The file's folder is opened in the finally block even when the export
     * fails; the method returns true only after the workbook was written.
     */
    public Boolean exportDeviceToExcel(File file, List<String> ids) {
        List<PatchUpgradeDeviceDto> dtoList = deviceList(ids);
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            if (!file.exists()) {
                FileUtil.touch(file);
            }
            HSSFSheet sheet = wb.createSheet("补丁列表设备导出数据");

            HSSFCellStyle headCellStyle = wb.createCellStyle();
            headCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headCellStyle.setAlignment(HorizontalAlignment.CENTER);
            HSSFFont font = wb.createFont();
            font.setBold(true);
            headCellStyle.setFont(font);

            HSSFCellStyle dataCellStyle = wb.createCellStyle();
            dataCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            dataCellStyle.setAlignment(HorizontalAlignment.CENTER);

            HSSFRow row = sheet.createRow(0);
            int curLine = 0;
            List<String> options = Arrays.asList(
                    "连通状态", "状态刷新时间", "设备名称", "IP", "型号", "序列号", "软件版本", "补丁版本", "补丁版本状态", "补丁文件名称","支持的传输协议", "任务名称",
                    "任务类型", "任务前补丁名称", "任务后补丁名称", "任务状态", "任务执行时间", "补丁上传时间", "md5值校验","补丁文件md5值","发行说明md5值",
                    "客户","分组", "设备类型", "硬件版本", "端口", "协议"
            );

            for (int i = 0; i < options.size(); i++) {
                HSSFCell cell = row.createCell((short) i);
                cell.setCellStyle(headCellStyle);
                cell.setCellValue(options.get(i));
                sheet.setColumnWidth(i, 5301);
            }

            curLine++;
            for (int index = 0; index != dtoList.size(); index++) {
                PatchUpgradeDeviceDto dto = dtoList.get(index);
                HSSFRow row2 = sheet.createRow(curLine);
                createCell(0, row2, dataCellStyle).setCellValue(dto.getLastStateStr());
                createCell(1, row2, dataCellStyle).setCellValue(DateUtil.formatDateTime(dto.getStateRefreshTime()));
                createCell(2, row2, dataCellStyle).setCellValue(dto.getName());
                createCell(3, row2, dataCellStyle).setCellValue(dto.getIp());
                createCell(4, row2, dataCellStyle).setCellValue(dto.getModel());
                createCell(5, row2, dataCellStyle).setCellValue(dto.getSerialNumber());
                createCell(6, row2, dataCellStyle).setCellValue(dto.getSoftwareVersion());
                createCell(7, row2, dataCellStyle).setCellValue(dto.getPatchVersion());
                createCell(8, row2, dataCellStyle).setCellValue(dto.getPatchVersionState());
                createCell(9, row2, dataCellStyle).setCellValue(dto.getPatchFileName());
                createCell(10, row2, dataCellStyle).setCellValue(dto.getTransmissionProtocol());
                createCell(11, row2, dataCellStyle).setCellValue(dto.getTaskName());
                createCell(12, row2, dataCellStyle).setCellValue(dto.getTaskTypeText());
                createCell(13, row2, dataCellStyle).setCellValue(dto.getTaskBeforePatchVersion());
                createCell(14, row2, dataCellStyle).setCellValue(dto.getTaskAfterPatchVersion());
                createCell(15, row2, dataCellStyle).setCellValue(dto.getTaskEndState());
                createCell(16, row2, dataCellStyle).setCellValue(DateUtil.formatDateTime(dto.getExecuteDate()));
                createCell(17, row2, dataCellStyle).setCellValue(DateUtil.formatDateTime(dto.getUploadPatchDate()));
                createCell(18, row2, dataCellStyle).setCellValue(dto.getMd5Verify());
                createCell(19, row2, dataCellStyle).setCellValue(dto.getPatchFileMd5());
                createCell(20, row2, dataCellStyle).setCellValue(dto.getReleaseNoteMd5());
                createCell(21, row2, dataCellStyle).setCellValue(dto.getCustomerName());
                createCell(22, row2, dataCellStyle).setCellValue(dto.getGroupName());
                createCell(23, row2, dataCellStyle).setCellValue(dto.getTypeText());
                createCell(24, row2, dataCellStyle).setCellValue(dto.getHardwareVersion());
                createCell(25, row2, dataCellStyle).setCellValue(dto.getPort());
                createCell(26, row2, dataCellStyle).setCellValue(dto.getProtocol());
                curLine++;
            }

            FileOutputStream output = new FileOutputStream(file);
            wb.write(output);
            output.flush();
            output.close();
            return true;
        } catch (Exception e) {
            LOGGER.error("导出失败", e);
        } finally {
            RuntimeUtils.openDirAndSelect(file);
        }
        return false;
    }

    /**
     * Every data cell is created through here so that all of them share the one centred style
     * built per workbook.
     */
    public HSSFCell createCell(int index, HSSFRow row, HSSFCellStyle dataCellStyle) {
        HSSFCell cell = row.createCell(index);
        cell.setCellStyle(dataCellStyle);
        return cell;
    }

    /**
     * Zips the logs and reports of each selected non-deleted package under "<time folder>/logs/"
     * and "<time folder>/reports/". It returns false before touching the file when no package
     * matches. The output file's folder is opened in the finally block even when zipping fails.
     */
    public Boolean exportReportAndLog(File file, List<String> ids) {
        List<UpgradeTaskPackageHistory> packageHistories = this.upgradeTaskPackageHistoryDao.createLambdaQuery()
                .andIn(BaseEntity::getId, ids)
                .andEq(UpgradeTaskPackageHistory::getIsDeleted, 0)
                .select();
        if(CollUtil.isEmpty(packageHistories)){
            return false;
        }
        if (!file.exists()) {
            FileUtil.touch(file);
        }
        try (FileOutputStream fos = new FileOutputStream(file);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            for (UpgradeTaskPackageHistory packageHistory : packageHistories) {
                // 导出日志文件
                Date createTime = packageHistory.getCreateTime();
                String folderName = DateFormatUtils.format(createTime, DATE_PARRENT_STRING);
                String taskFolderName = folderName + File.separator;
                String logsFolderName = taskFolderName + "logs" + File.separator;
                Path logPath
                        = Paths.get(WORKSPACE, UserUtils.getUserId(), "patch-batch-upgrade", folderName, "logs");
                File logFolder = logPath.toFile();
                if (logFolder.exists()) {
                    File[] listFiles = logFolder.listFiles();
                    List<File> logFiles = Arrays.stream(listFiles)
                            .filter(f -> CharSequenceUtil.endWithIgnoreCase(f.getName(), ".log"))
                            .collect(Collectors.toList());
                    for (File logFile : logFiles) {
                        // Each file is read fully into memory before being written as a single zip
                        // entry.
                        byte[] bytes = FileUtil.readBytes(logFile);
                        zos.putNextEntry(new ZipEntry(logsFolderName + logFile.getName()));
                        zos.write(bytes);
                        zos.closeEntry();
                    }
                }
                // 导出报告文件
                String reportsFolderName = taskFolderName + "reports" + File.separator;
                Path reportsPath
                        = Paths.get(WORKSPACE, UserUtils.getUserId(), "patch-batch-upgrade", folderName, "reports");
                File reportsFolder = reportsPath.toFile();
                if (reportsFolder.exists()) {
                    File[] listFiles = reportsFolder.listFiles();
                    List<File> reportFiles = Arrays.stream(listFiles)
                            .filter(f -> CharSequenceUtil.endWithAnyIgnoreCase(f.getName(), ".xls", "xlsx"))
                            .collect(Collectors.toList());
                    for (File reportFile : reportFiles) {
                        byte[] bytes = FileUtil.readBytes(reportFile);
                        zos.putNextEntry(new ZipEntry(reportsFolderName + reportFile.getName()));
                        zos.write(bytes);
                        zos.closeEntry();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("批量导出报告和日志文件出错：", e);
        } finally {
           RuntimeUtils.openDirAndSelect(file);
        }
        return false;
    }

    /**
     * Overwrites the end state and progress of one result row. progress must be a decimal integer
     * string, because Integer.valueOf throws NumberFormatException otherwise.
     */
    public void updateTaskProgress(String taskEndState, String progress, String taskId) {
        UpgradeTaskResult taskResult = upgradeTaskResultDao.getById(taskId);
        taskResult.setTaskEndState(taskEndState);
        taskResult.setProgress(Integer.valueOf(progress));
        upgradeTaskResultDao.updateById(taskResult);
    }

    /**
     * Cleans up packages still in progress, for every user. Their result rows whose state starts
     * with "进行中" (in progress) become the type text plus "失败" (failed), and the packages become
     * COMPLETED_WITH_DIRTY. Pending rows are left as they are, and only SQLException is caught.
     */
    public void handleUnFinishHistory(){
        LOGGER.error("处理异常还在进行中的记录开始！");
        try{
            List<UpgradeTaskPackageHistory> unFinishTaskList = this.upgradeTaskPackageHistoryDao.createLambdaQuery()
                    .andEq(UpgradeTaskPackageHistory::getState, UpgradeTaskPackageState.PROGRESS)
                    .andEq(UpgradeTaskPackageHistory::getIsDeleted, 0)
                    .select();
            if(CollectionUtils.isEmpty(unFinishTaskList)){
                return;
            }
            for(UpgradeTaskPackageHistory history : unFinishTaskList){
                List<UpgradeTaskResult> unFinishResultList = this.upgradeTaskResultDao.createLambdaQuery()
                        .andEq(UpgradeTaskResult::getTaskPackageId, history.getId())
                        .andLike(UpgradeTaskResult::getTaskEndState, "进行中%")
                        .andEq(UpgradeTaskResult::getIsDeleted, 0)
                        .select();
                if(!CollectionUtils.isEmpty(unFinishResultList)){
                    unFinishResultList.forEach(result -> {
                        result.setTaskEndState(result.getType().getText() + "失败");
                    });
                    this.upgradeTaskResultDao.updateBatch(unFinishResultList);
                }
                history.setState(UpgradeTaskPackageState.COMPLETED_WITH_DIRTY);
            }
            this.upgradeTaskPackageHistoryDao.updateBatch(unFinishTaskList);
        }catch (SQLException e){
            LOGGER.error("处理异常还在进行中的记录失败！");
        }
    }

    /**
     * Returns the content of the device's log for that package through CrtUtilsExt.getCrtScript,
     * or "" when no log file matches the IP and package time.
     */
    public String getLogFileText(String taskPID, String deviceIp) throws IOException {
        UpgradeTaskPackageHistory packageHistory = upgradeTaskPackageHistoryDao.getById(taskPID);
        Optional<File> logFileOptional = PatchUpgradeUtils.getLogFileByIp(deviceIp, packageHistory.getCreateTime());
        if(logFileOptional.isPresent()){
           return CrtUtilsExt.getCrtScript(logFileOptional.get());
        }
        return "";
    }
}
