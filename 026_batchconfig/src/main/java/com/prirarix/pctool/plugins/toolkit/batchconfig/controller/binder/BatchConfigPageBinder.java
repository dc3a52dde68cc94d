/*
 * Backs the batch configuration dialog, whose page calls the CefMethod members to list the chosen
 * devices, suggest a task name, run or cancel connection tests and submit the form. A submit runs
 * through startTask: it builds the stored bundle row with its customer and group, one task row per
 * device, and the runtime TaskBundle, then hands all of them to startTask0. startTask0 turns each
 * row into a command task, stores the rows in one transaction, and then either schedules the
 * bundle or starts it after the commit. The opener must fill parentWindow, deviceIds and,
 * optionally, the customer and group fields through the setters before the page calls in. When
 * set, the customer and group fields take priority over values looked up from the devices.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.DeviceGroupDao;
import com.prirarix.pctool.plugins.device.dao.MachineAgentDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskBundleDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskInfoDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigFormDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigTaskInfoDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskBundle;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskInfo;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleState;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleType;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.misc.TaskBundle;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigTaskService;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.DeviceConnectTestService;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigCmdTask;
import com.prirarix.pctool.common.util.id.IdGenerator;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog binder that holds the context given by the opener and turns a submitted form into stored
 * and running batch configuration tasks.
 */
@Creatable
public class BatchConfigPageBinder extends DefaultCefWindowBinder<CefDialog> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigPageBinder.class);

    /**
     * 发送事件的窗口
     */
    protected CefWindow parentWindow;

    /**
     * Ids chosen before the dialog opened; getCustomer streams this list, so it must be non-null
     * before createTaskName or a submit without customerId runs.
     */
    protected List<String> deviceIds;

    /**
     * When non-null, the bundle takes this id and customerName as given, even if customerName is
     * null, instead of looking up the first device's customer.
     */
    protected String customerId;

    /**
     * Returned first by createTaskName when non-null.
     */
    protected String customerName;

    /**
     * Used for the bundle only when both groupId and groupName are non-blank; otherwise setGroup
     * derives the group from the devices.
     */
    protected String groupId;
    protected String groupName;

    @Inject
    protected DeviceDao deviceDao;

    @Inject
    protected CustomerDao customerDao;

    @Inject
    protected DeviceGroupDao deviceGroupDao;

    @Inject
    protected DeviceConnectTestService deviceConnectTestService;

    @Inject
    protected BatchConfigTaskBundleDao batchConfigTaskBundleDao;

    @Inject
    protected BatchConfigTaskInfoDao batchConfigTaskInfoDao;

    @Inject
    protected BatchConfigTaskService batchConfigTaskService;

    @Inject
    protected StatisticsService statisticsService;

    @Inject
    protected MachineAgentDao machineAgentDao;

    @CefMethod
    public List<Device> listDevices() {
        // Restricts the query to the current user's devices, so ids in deviceIds that belong to
        // another user are left out of the list.
        return deviceDao.createLambdaQuery().andEq(Device::getUserId, UserUtils.getUserId()).andIn(Device::getId, deviceIds).select();
    }

    /**
     * Falls back in order: the given customer name, then the customer of the first device, then a
     * localized default label.
     */
    @CefMethod
    public String createTaskName() {
        if (customerName != null) {
            return customerName;
        }
        Customer customer = getCustomer();
        if (customer != null) {
            return customer.getName();
        }
        return BatchConfigNLSMessage.batch_config_delivery_operations_toolbox;
    }

    @CefMethod
    public void openDangerCmdSheet() {
        DesktopUtils.browse("https://docs.example/wiki/danger-commands?sheet=main");
    }

    @CefMethod
    public void connectionTest(@CefParam.BrowserId long browserId, @CefParam.Body List<String> ids) {
        deviceConnectTestService.batchConnectionTest(browserId, ids);
    }

    @CefMethod
    public void cancelConnectionTest() {
        deviceConnectTestService.cancelBatchConnectionTest();
    }

    @CefMethod
    public void startCmdConfigTask(BatchConfigFormDto formDto) {
        startTask(formDto);
    }

    /**
     * Only the first id in deviceIds is checked; returns null when the list is empty, the device
     * row is missing or its customer is not found.
     */
    private Customer getCustomer() {
        Optional<String> first = deviceIds.stream().findFirst();
        if (first.isPresent()) {
            Device device = deviceDao.getById(first.get());
            if (device != null) {
                return customerDao.getById(device.getCustomerId());
            }
        }
        return null;
    }

    // 设置分组
    private void setGroup(BatchConfigTaskBundle bundle, List<Device> devices) {
        // Both values must be non-blank, so a name without an id, or an id without a name, falls
        // through to the derived group.
        if (StringUtils.isNotBlank(groupId) && StringUtils.isNotBlank(groupName)) {
            // 使用入参分组
            bundle.setGroupId(groupId);
            bundle.setGroupName(groupName);
            return;
        }
        // 获取所有设备分组既不为空，分组ID也相同的设备，作为任务的分组
        if (devices.isEmpty()) {
            return;
        }
        Device device = devices.get(0);
        String gid = device.getGroupId();
        // Example: groups g1, g1, g1 give g1; g1, g2 give no group; a blank group on the first
        // device gives no group whatever the others hold.
        boolean allMatch = StringUtils.isNotBlank(gid) && devices.stream().allMatch(it -> Objects.equals(it.getGroupId(), gid));
        if (allMatch) {
            // If the group row no longer exists, the bundle is left without a group rather than
            // failing.
            DeviceGroup byId = deviceGroupDao.getById(gid);
            if (byId != null) {
                bundle.setGroupId(gid);
                bundle.setGroupName(byId.getName());
            }
        }
    }

    /**
     * Devices are loaded from the form's device ids, not from deviceIds, so ids with no stored row
     * simply get no task and do not count in deviceCount.
     */
    public void startTask(BatchConfigFormDto formDto) {
        List<String> ids = formDto.getDevices().stream().map(BatchConfigFormDto.Device::getId).collect(Collectors.toList());
        List<Device> devices = deviceDao.listByIds(ids);
        // 创建任务包实体
        BatchConfigTaskBundle bundle = createBatchConfigTaskBundle(formDto, devices);
        // 创建任务实体
        int index = 0;
        List<BatchConfigTaskInfo> infos = new ArrayList<>();
        for (Device device : devices) {
            BatchConfigTaskInfo info = createBatchConfigTaskInfo(device, bundle);
            // Pre-increment makes the first index 1. The index names the task folder tasks/<index>
            // that the command page later reads, so it must stay unique within a bundle.
            info.setIndex(++index);
            infos.add(info);
        }

        // 创建任务包
        // 添加任务包状态
        TaskBundle taskBundle = createTaskBundle(formDto, bundle);

        // 开启事务
        startTask0(formDto, devices, infos, taskBundle, bundle);
    }

    /**
     * The runtime bundle reuses the entity's id, name and begin time so events and stored rows
     * refer to the same bundle; it starts in PROGRESS and startTask0 switches it to TIMING when a
     * schedule is given.
     */
    private static TaskBundle createTaskBundle(BatchConfigFormDto formDto, BatchConfigTaskBundle bundle) {
        TaskBundle taskBundle = new TaskBundle();
        taskBundle.setId(bundle.getId());
        taskBundle.setName(bundle.getTaskName());
        taskBundle.setBeginTime(bundle.getBeginTime());
        taskBundle.setState(TaskBundleState.PROGRESS);
        taskBundle.setConcurrent(formDto.getConcurrent());
        taskBundle.setAutoSave(formDto.getEnableAutoSave());
        taskBundle.setEnableTimestamp(formDto.getEnableTimestamp());
        taskBundle.setCommandExecuteIntervalSeconds(formDto.getCommandExecuteIntervalSeconds());
        taskBundle.setUserId(UserUtils.getUserId());
        taskBundle.setUserName(UserUtils.getUserName());
        taskBundle.setUserType(UserUtils.getUserType());
        return taskBundle;
    }

    /**
     * Builds the bundle row in memory only; nothing is stored until startTask0 inserts it inside
     * the transaction.
     */
    private BatchConfigTaskBundle createBatchConfigTaskBundle(BatchConfigFormDto formDto, List<Device> devices) {
        // 创建任务包实体
        String bundleId = IdGenerator.getId1();
        Date now = new Date();
        BatchConfigTaskBundle bundle = new BatchConfigTaskBundle();
        bundle.setId(bundleId);
        bundle.setTaskName(formDto.getTaskName());
        // The customer lookup reads deviceIds, not the devices passed in, so it follows the
        // opener's selection.
        if (customerId == null) {
            // 客户名称
            Customer customer = getCustomer();
            if (customer != null) {
                bundle.setCustomerId(customer.getId());
                bundle.setCustomerName(customer.getName());
            }
        } else {
            // 使用入参的客户信息
            bundle.setCustomerId(customerId);
            bundle.setCustomerName(customerName);
        }
        setGroup(bundle, devices);
        // 设备数量
        bundle.setDeviceCount(devices.size());
        // 设备执行失败数量
        bundle.setDeviceFailedCount(0);
        // 任务状态
        bundle.setState(TaskBundleState.PROGRESS);
        // 创建人
        bundle.setCreatedBy(UserUtils.getUserId());
        // 创建时间
        bundle.setCreatedTime(now);
        // 开始时间
        bundle.setBeginTime(now);
        // Type DEFAULT is the starting value; startTask0 changes it to SCHEDULED before the insert
        // when the form carries a schedule.
        bundle.setType(TaskBundleType.DEFAULT);
        bundle.setAutoSave(formDto.getEnableAutoSave());
        bundle.setEnableTimestamp(formDto.getEnableTimestamp());
        bundle.setCommandExecuteIntervalSeconds(formDto.getCommandExecuteIntervalSeconds());

        bundle.setDeleted(false);
        return bundle;
    }

    /**
     * Builds one command task per info, persists bundle and infos and schedules the bundle inside
     * one transaction, and starts a non-scheduled bundle after the commit. Any exception rolls back
     * and is rethrown as a BusinessException.
     */
    private void startTask0(BatchConfigFormDto formDto,
                            List<Device> devices,
                            List<BatchConfigTaskInfo> infos, TaskBundle taskBundle, BatchConfigTaskBundle bundle) {
        try {
            DSTransactionManager.start();
            // Collectors.toMap throws on a repeated key, so a form that lists the same device id
            // twice fails here, is rolled back and is reported as a save failure.
            Map<String, Device> deviceMap = devices.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
            Map<String, BatchConfigFormDto.Device> deviceConfigMap =
                    formDto.getDevices().stream().collect(Collectors.toMap(BatchConfigFormDto.Device::getId, Function.identity()));
            List<BatchConfigCmdTask> tasks = new ArrayList<>(infos.size());
            for (BatchConfigTaskInfo info : infos) {
                // 创建一个任务
                BatchConfigTaskInfoDto infoDto = new BatchConfigTaskInfoDto();
                BeanUtil.copyProperties(info, infoDto);
                infoDto.setTaskBundle(taskBundle);
                // 获取设备
                Device device = deviceMap.get(info.getDeviceId());
                // 获取设备配置
                BatchConfigFormDto.Device deviceConfig = deviceConfigMap.get(info.getDeviceId());
                // Every info was built from a loaded device, so device and deviceConfig are found
                // by the same id here.
                String url = DeviceLoginService.buildUriAuto(device);
                URI agentUri = null;
                // 是否存在机器代理
                if (StringUtils.isNotBlank(device.getMachineAgentId())) {
                    // 查询机器代理
                    MachineAgent agent = machineAgentDao.getAgentById(device.getMachineAgentId());
                    // Without a machine agent id, or with an agent id whose row is missing,
                    // agentUri stays null.
                    if (agent != null) {
                        agentUri = new URI(DeviceLoginService.buildAgentUri(agent, device.getEncoding()));
                    }
                }
                BatchConfigCmdTask task = new BatchConfigCmdTask(infoDto, new URI(url), agentUri);
                // Form options override the task's own defaults only when the form sends a value.
                if (formDto.getEnableAutoSave() != null) {
                    task.setAutoSave(formDto.getEnableAutoSave());
                }
                if (formDto.getCommandExecuteIntervalSeconds() != null) {
                    task.setCommandExecuteIntervalSeconds(formDto.getCommandExecuteIntervalSeconds());
                }
                // 添加命令
                String configText = deviceConfig.getConfigText();
                // Inline text takes priority; the file path is read only when the inline text is
                // blank.
                if (StringUtils.isBlank(configText)) {
                    String configFile = deviceConfig.getConfigFile();
                    File file = new File(configFile);
                    configText = CrtUtils.readAll(file);
                }

                // A device whose text and file are both blank aborts the whole submit, and the
                // message names that device.
                if (StringUtils.isBlank(configText)) {
                    throw new BusinessException(BatchConfigNLSMessage.batch_config_device +
                            deviceConfig.getName() +
                            BatchConfigNLSMessage.batch_config_command_empty);
                }

                // Splits on line feeds only; for "a\n\nb" the commands are a, an empty line and b,
                // and trailing line feeds add no empty commands. With CRLF text each command keeps
                // its carriage return.
                task.setCommands(Arrays.asList(configText.split("\n")));

                // 获取驱动脚本
                try {
                    // The driver script comes from the template keyed by the device's plugin id;
                    // with no such template the task keeps no driver script, while a load error
                    // aborts the submit.
                    Optional<TemplateDto> templateDtoOpt = TemplateBsonDataLoader.getInstance().getTemplateById(device.getPluginId());
                    templateDtoOpt.ifPresent(templateDto -> task.setDriverScript(templateDto.getDriverEntry().getScript()));
                } catch (Exception e) {
                    throw new BusinessException(BatchConfigNLSMessage.batch_config_load_template_driver_failed, e);
                }

                // 工作空间
                Path workspace = Paths.get(BatchConfigConstants.getBatchConfigDir(), bundle.getId());
                // 任务工作目录
                File taskFolder = Paths.get(workspace.toString(), "tasks", String.valueOf(info.getIndex())).toFile();
                task.setWorkspace(taskFolder);
                // Task progress and state changes are forwarded to the runtime bundle, which fires
                // them as bundle events.
                task.addProgressChangeListener(taskBundle::fireTaskProgressEvent);
                task.addStateChangeListener(taskBundle::fireTaskStateEvent);
                // 将命令写入到工作空间
                try {
                    // The command file is written during the transaction, so a write failure also
                    // rolls back the rows; the failure is reported with the disk space message.
                    task.writeCommandToFile();
                } catch (Exception e) {
                    throw new BusinessException(BatchConfigNLSMessage.batch_config_write_config_failed_disk_space, e);
                }
                tasks.add(task);
            }
            taskBundle.setTasks(tasks);

            // 添加定时任务
            BatchConfigFormDto.Schedule schedule = formDto.getSchedule();
            // The entity's type and state are changed before the insert so the stored row is
            // already marked as scheduled.
            if (schedule != null) {
                bundle.setType(TaskBundleType.SCHEDULED);
                bundle.setState(TaskBundleState.TIMING);
            }

            // 对象入库，存在异常直接回滚
            batchConfigTaskBundleDao.insert(bundle);
            batchConfigTaskInfoDao.insertBatch(infos);

            // A non-scheduled bundle is started only after the commit below, so its tasks see the
            // stored rows and a failure before the commit leaves nothing running.
            if (schedule != null) {
                taskBundle.setState(TaskBundleState.TIMING);
                taskBundle.setType(TaskBundleType.SCHEDULED);
                taskBundle.setScheduledTime(schedule.getScheduledTime());
                // A missing end time becomes LocalDateTime.MAX and a missing repeat interval
                // becomes 0.
                taskBundle.setScheduledEndTime(ObjectUtil.defaultIfNull(schedule.getScheduledEndTime(), LocalDateTime.MAX));
                taskBundle.setRepeatMinutes(ObjectUtil.defaultIfNull(schedule.getRepeatMinutes(), 0L));
                batchConfigTaskService.startScheduledBundle(taskBundle, true);
            }

            // 关闭当前弹窗
            requestClose();

            // 切换到任务列表
            JfxCefUtils.dispatchEvent(parentWindow,
                    new CustomEvent("batch-config", "changeTab", BatchConfigNLSMessage.batch_config_task_list));

            // 刷新父级窗口的任务包列表
            JfxCefUtils.dispatchEvent(parentWindow,
                    new CustomEvent("batch-config", "resetTaskBundleList"));
            // The commit comes after the dialog is closed and the parent window is told to switch
            // to the task list and reload its bundles.
            DSTransactionManager.commit();

            if (schedule == null) {
                batchConfigTaskService.startTaskBundle(taskBundle);
            }

        } catch (Exception e) {
            // A rollback failure is ignored so the original exception is the one logged and
            // rethrown.
            try {
                DSTransactionManager.rollback();
            } catch (SQLException ex) {
            }

            LOGGER.error(BatchConfigNLSMessage.batch_config_task_execution_data_save_failed, e);
            // A BusinessException keeps its own message for the user; any other exception is
            // wrapped in the generic save failure message.
            if (e instanceof BusinessException) {
                throw (BusinessException) e;
            }
            throw new BusinessException(BatchConfigNLSMessage.batch_config_task_execution_data_save_failed, e);
        }
    }

    /**
     * Each row gets a snowflake id, starts in STANDBY and shares the bundle's created time;
     * startTask sets its index afterwards.
     */
    private static BatchConfigTaskInfo createBatchConfigTaskInfo(Device device, BatchConfigTaskBundle bundle) {
        BatchConfigTaskInfo info = new BatchConfigTaskInfo();
        info.setId(IdUtil.getSnowflakeNextIdStr());
        info.setBundleId(bundle.getId());
        info.setDeviceId(device.getId());
        info.setDeviceName(device.getName());
        info.setDeviceModel(device.getModel());
        info.setDeviceIp(device.getIp());
        info.setDeviceSerialNumber(device.getSerialNumber());
        info.setState(BaseTask.State.STANDBY);
        info.setCreatedBy(UserUtils.getUserId());
        info.setCreatedTime(bundle.getCreatedTime());
        info.setDeleted(false);
        return info;
    }

    /**
     * Cancelling on destroy means closing the dialog also stops any connection test still running.
     */
    @Override
    public void setCurrentWindow(CefDialog window) {
        getAndSetCurrentWindow(window);

        // 设置取消测试的动作
        window.addWindowDestroyEventHandler(event -> {
            cancelConnectionTest();
        });
    }

    /**
     * The dialog sends its changeTab and resetTaskBundleList events to this window, so it must be
     * set before a submit.
     */
    public void setParentWindow(CefWindow parentWindow) {
        this.parentWindow = parentWindow;
    }

    public CefWindow getParentWindow() {
        return parentWindow;
    }

    public void setDeviceIds(List<String> deviceIds) {
        this.deviceIds = deviceIds;
    }

    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
