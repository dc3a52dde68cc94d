/*
 * Connects the log-collection web pages to Java services. A main dialog and a child
 * device-selector dialog are each opened at most once; atomic references track them, and
 * window-destroy handlers clear those references. Page calls browse customers, groups and devices,
 * store a pending collect config, list templates that match the selected devices' model and
 * software version, and start collection from raw commands or from a template. The resulting task
 * packages are listed, paged, inspected and cancelled through LogCollectService and the shared
 * TaskDispatcher, which also receives the main dialog. After injection, a delayed job clears
 * cancelled packages and reloads scheduled ones.
 */
package com.prirarix.pctool.plugins.collect.controller.jshandler;

import com.beust.jcommander.internal.Lists;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.parser.CollectParser;
import com.prirarix.pctool.crt.template.parser.TemplateParser;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.login.util.LoginDialogUtils;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.plugins.collect.misc.TaskDispatcher;
import com.prirarix.pctool.plugins.collect.pojo.bo.CollectConfigDTO;
import com.prirarix.pctool.plugins.collect.pojo.bo.CollectLogConfigReqDTO;
import com.prirarix.pctool.plugins.collect.pojo.vo.TemplateEntryVo;
import com.prirarix.pctool.plugins.collect.service.LogCollectService;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.inspect.util.CommandDebugUtil;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.service.CustomerService;
import com.prirarix.pctool.plugins.device.service.DeviceGroupService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;
import com.prirarix.pctool.plugins.inspect.service.TaskPackageHistoryService;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class CollectLogJsHandler implements CefJavaController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CollectLogJsHandler.class);

    /**
     * Both page URLs are built once from this bundle's symbolic name under the platform plugin
     * scheme, so they follow the bundle wherever it is deployed.
     */
    public static final String PAGE = "http://platform/plugin/" + FrameworkUtil.getBundle(CollectLogJsHandler.class).getSymbolicName() + "/web/collect/component/collect-log.vue";
    public static final String SELECTOR_PAGE = "http://platform/plugin/" + FrameworkUtil.getBundle(CollectLogJsHandler.class).getSymbolicName() + "/web/collect/component/collect-log-select-devices.vue";
    public static final String MODULE_NAME = "collect";

    /**
     * Matches any single character outside the CJK range U+4E00 to U+9FA5; the negated class means
     * a match marks a non-Chinese character.
     */
    public static final Pattern PATTERN_CHINESE = Pattern.compile("[^\u4E00-\u9FA5]");

    /**
     * Gives 14 digits, from year down to second, with no separators; startCollectLog appends it to
     * the customer name to name a package.
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    @Inject
    private DeviceDao deviceDao;
    @Inject
    private DeviceService deviceService;
    @Inject
    private DeviceGroupService deviceGroupService;
    @Inject
    private CustomerService customerService;
    @Inject
    private LogCollectService logCollectService;
    @Inject
    private TaskPackageHistoryService packageHistoryService;

    /**
     * Holds the config stored by openCommandDialog or seeded by loadPlugins; startCollectLog reads
     * it, so one of those must run first.
     */
    private final AtomicReference<CollectConfigDTO> currentConfig = new AtomicReference<>();
    /**
     * Non-null only while the main window exists; the destroy handler resets it, which lets the
     * dialog be opened again.
     */
    private final AtomicReference<CefDialog> currentDialog = new AtomicReference<>();
    private final AtomicReference<CefDialog> currentDeviceSelectDialog = new AtomicReference<>();

    @CefMethod
    public void openCollectLogDialog() {
        // Guests get the login prompt and no dialog.
        if (UserUtils.isGuest()) {
            LoginDialogUtils.showLoginPrompt();
            return;
        }
        CefDialog dialog = currentDialog.get();
        // A dialog that is already open is left as it is; this call neither focuses nor reopens
        // it.
        if (dialog != null) {
            return;
        }

        // A null owner makes this a top-level window of 1080 by 780; the title is the Chinese for
        // log collection.
        dialog = CefDialogUtils.openDialog(null,
                false, Rect.of(1080, 780), "日志采集",
                PAGE, this, CefDialogUtils.PARAM_DEF_WIN_BTN);
        currentDialog.set(dialog);

        // The service and the dispatcher receive the same dialog so they can reach the open page;
        // the destroy handler clears all three holders together, so none of them keeps a dead
        // window.
        logCollectService.setCurrentDialog(currentDialog.get());
        TaskDispatcher.INSTANCE.setCurrentDialog(currentDialog.get());
        dialog.addWindowDestroyEventHandler(event -> {
            currentDialog.set(null);
            logCollectService.clearCurrentDialog();
            TaskDispatcher.INSTANCE.clearCurrentDialog();
        });
    }

    @PostConstruct
    public void doPreTask() {
        // Runs two seconds later on a scheduler thread rather than during injection; cancelled
        // packages are cleared before the timing packages are reloaded.
        ThreadUtils.schedule(() -> {
            // 清理取消执行的任务
            packageHistoryService.clearCanceledPackage();
            // 延时重载定时任务
            logCollectService.reloadTimingPackage();
        }, 2000L, TimeUnit.MILLISECONDS);
    }

    @CefMethod
    public DeviceDTO getDeviceInfo(@CefParam("deviceId") String deviceId) {
        return deviceService.getDeviceDto(deviceId);
    }

    @CefMethod
    public void openDeviceSelector() {
        CefDialog dialog = currentDeviceSelectDialog.get();
        if (dialog != null) {
            return;
        }
        // The selector is owned by the main dialog, so it is sized 1232 by 700 over it; if the
        // main dialog is not open, the owner passed is null.
        dialog = CefDialogUtils.openDialog(currentDialog.get(),
                true, Rect.of(1232,700), "日志采集",
                SELECTOR_PAGE, this);
        currentDeviceSelectDialog.set(dialog);
        dialog.addWindowDestroyEventHandler(event -> {
            currentDeviceSelectDialog.set(null);
        });
    }

    /**
     * Opens nothing; it marks the config as LOG_COLLECT and stores it for startCollectLog and
     * loadPlugins.
     */
    @CefMethod
    public void openCommandDialog(CollectConfigDTO config) {
        config.setType(TaskPackageType.LOG_COLLECT);
        currentConfig.set(config);
    }

    @CefMethod
    public List<Customer> loadCustomers() {
        return customerService.listByLoginUser();
    }

    @CefMethod
    public List<DeviceGroup> loadGroups(String customerId) {
        return deviceGroupService.selectByParentId(customerId);
    }

    @CefMethod
    public List<DeviceDTO> listDevicesWithGroupName(@CefParam("customerId") String customerId, @CefParam("groupId") String groupId) {
        return deviceService.listDevicesWithGroupName(customerId, groupId);
    }

    /**
     * Type "command" sends the text as a command list with mode 0; any other type treats pluginId
     * as a template id and sends null commands with mode 1. Both paths then close the selector and
     * tell the main page to reload its package list.
     */
    @CefMethod
    public void startCollectLog(@CefParam("type") String type,
                           @CefParam("command") String command,
                           @CefParam("pluginId") String pluginId,
                           @CefParam("config") CollectLogConfigReqDTO collectLogConfigReqDTO) throws IOException {
        CollectConfigDTO config = currentConfig.get();
        //pluginId -> templateId
        CommandDebugUtil.showCommand(currentDialog.get());
        String typeCmd = "command";
        if(typeCmd.equals(type)){
            //直接添加任务
            List<String> cmdList = Lists.newArrayList(command.split("[\r\n]+"));

            // The name is the customer name, " - ", then the 14-digit timestamp; the same config
            // object is updated in place.
            String packageName = String.format("%s - %s", config.getCustomerName(), LocalDateTime.now().format(DATE_TIME_FORMATTER));
            config.setTaskName(packageName);
            List<Device> devices = deviceDao.listByIds(config.getDeviceIds());
            List<DeviceDTO> deviceDTOS = deviceService.listDeviceDTOs(devices);
            collectLogConfigReqDTO.setCollectConfigDTO(config);
            collectLogConfigReqDTO.setDevices(deviceDTOS);
            logCollectService.addToTaskPackage(collectLogConfigReqDTO, cmdList, 0);
        }else{
            //兼容原来的的模板（暂时不支持需要动态命令输入的模板）
            if(StringUtils.isBlank(pluginId)){
                return;
            }
            // A template that has any collect entry with a type other than 0 is rejected, and an
            // error alert appears in the selector dialog.
            if(analysisHasDynamicCmd(pluginId)){
                CefDialogUtils.showInnerAlert(currentDeviceSelectDialog.get(),"错误", "暂不支持需要输入命令的模板", "error");
                return;
            }
            String packageName = String.format("%s - %s", config.getCustomerName(), LocalDateTime.now().format(DATE_TIME_FORMATTER));
            List<Device> devices = deviceDao.listByIds(config.getDeviceIds());
            List<DeviceDTO> deviceDTOS = deviceService.listDeviceDTOs(devices);

            config.setTaskName(packageName);
            collectLogConfigReqDTO.setCollectConfigDTO(config);
            collectLogConfigReqDTO.setDevices(deviceDTOS);
            logCollectService.addToTaskPackage(collectLogConfigReqDTO, null, 1);
        }
        requestCloseAllChild();
        // 通知刷新列表页面
        JfxCefUtils.dispatchEvent(currentDialog.get(),
                new CustomEvent(MODULE_NAME, "listPackages"));
    }

    /**
     * A blank id counts as false; otherwise the answer is just whether the parser returns a
     * present Optional under the filter "entry type is not 0".
     */
    public boolean analysisHasDynamicCmd(String templateId) throws IOException {
        if(StringUtils.isBlank(templateId)){
            return false;
        }
        Optional<List<CollectEntry>> collectEntries = CollectParser.getInstance().getCollectByTemplateId(templateId, collectEntry -> {
            return !collectEntry.getType().equals(0);
        });
        return collectEntries.isPresent();
    }

    @CefMethod
    public List<TemplateEntryVo> loadPlugins(CollectConfigDTO configDTO) throws NoSuchFileException {
        // The argument is used only when no config is stored yet; once currentConfig is set, later
        // configDTO values are ignored.
        CollectConfigDTO config = currentConfig.get();
        if(config == null){
            configDTO.setType(TaskPackageType.LOG_COLLECT);
            currentConfig.set(configDTO);
        }
        config = currentConfig.get();
        // With no config or no device ids, an empty list is returned before the database is
        // queried.
        if (config == null || CollectionUtils.isEmpty(config.getDeviceIds())) {
            return Collections.emptyList();
        }

        List<String> deviceIds = config.getDeviceIds();
        List<Device> devices = deviceDao.listByIds(deviceIds);
        if (CollectionUtils.isEmpty(devices)) {
            return Collections.emptyList();
        }
        // 根据产品型号和版本号过滤模板
        List<DevicePlatform> devicePlatforms = devices.stream()
                .map(device -> new DevicePlatform(device.getModel(), device.getSoftwareVersion()))
                .collect(Collectors.toList());
        return loadTemplateEntries(devicePlatforms);
    }

    private List<TemplateEntryVo> loadTemplateEntries(List<DevicePlatform> devicePlatforms) throws NoSuchFileException {
        Optional<List<TemplateEntry>> templateEntryList = TemplateParser.getInstance().getTemplateIdByProductInfos(devicePlatforms, false);
        if (!templateEntryList.isPresent()) {
            return Collections.emptyList();
        }

        List<TemplateEntry> templateEntries = templateEntryList.get();
        // Each template is copied field by field into a view object, and its supported device
        // types are then formatted for display.
        List<TemplateEntryVo> result = templateEntries.stream()
                .map(template -> {
                    TemplateEntryVo vo = new TemplateEntryVo();
                    BeanUtilsExt.copyProperties(vo, template);
                    vo.formatSupportDeviceTypes(template);
                    return vo;
                })
                .collect(Collectors.toList());
        // Sorted by id in ascending order, so the page sees a stable order whatever order the
        // parser returns.
        return result.stream().sorted(Comparator.comparing(TemplateEntryVo::getId))
                .collect(Collectors.toList());
    }

    @CefMethod
    public List<TaskPackageHistory> listPackages() {
        // Immediate and scheduled log-collection packages are listed together.
        return logCollectService.listPackages(TaskPackageType.LOG_COLLECT, TaskPackageType.LOG_COLLECT_SCHEDULED);
    }

    @CefMethod
    public PageQuery<TaskPackageHistory> pagePackages(PageQuery<TaskPackageHistory> query) {
        // Only the page number and page size are read from the incoming query; the service builds
        // the returned page.
        return logCollectService.pagePackages(query.getPageNumber(), query.getPageSize(),
                TaskPackageType.LOG_COLLECT, TaskPackageType.LOG_COLLECT_SCHEDULED);
    }

    @CefMethod
    public void deletePackages(List<String> packageIds) {
        logCollectService.clearTaskPackage(packageIds);
    }

    @CefMethod
    public List<String> listCommands(String packageId) throws IOException {
        return logCollectService.listCommands(packageId);
    }

    @CefMethod
    public boolean hasCollectLogs(String packageId) throws IOException {
        return logCollectService.hasCollectLogs(packageId);
    }
    @CefMethod
    public void openLogDir(String packageId ){
        logCollectService.openLogDir(packageId);
    }

    @CefMethod
    public <T extends TaskResult> List<T> listTasks(String packageId) {
        if (StringUtils.isBlank(packageId)) {
            return Collections.emptyList();
        }

        // A live bundle is read from the dispatcher only while its state is PROGRESS; finished,
        // cancelled or unknown packages use the stored details from the service.
        TaskBundle taskBundle = TaskDispatcher.INSTANCE.getBundle(packageId);
        if (taskBundle == null || !TaskBundleState.PROGRESS.equals(taskBundle.getState())) {
            // The unchecked cast hands the service's list back as whatever TaskResult subtype the
            // caller expects.
            return (List<T>) logCollectService.showTaskDetail(packageId);
        }
        List<BaseTask<?, TaskInfoDTO>> taskList = taskBundle.getTasks();
        return (List<T>) logCollectService.taskToTaskResultVo(taskList);
    }

    @CefMethod
    public void cancelTask(@CefParam("packageId") String packageId, @CefParam("taskId") String taskId) {
        // Cancels a single task inside the package; cancelPackage below cancels the whole bundle.
        TaskDispatcher.INSTANCE.cancelTask(packageId, taskId);
    }

    @CefMethod
    public void cancelPackage(String packageId) {
        TaskDispatcher.INSTANCE.cancelBundle(packageId);
    }

    @CefMethod
    public void requestClose() {
        // If the selector is open, one request closes only the selector and returns; the main
        // dialog closes only when no selector is open.
        CefDialog dialog = currentDeviceSelectDialog.get();
        if (dialog != null) {
            dialog.requestClose();
            return ;
        }
        dialog = currentDeviceSelectDialog.get();
        if (dialog != null) {
            dialog.requestClose();
            return;
        }
        dialog = currentDialog.get();
        if (dialog != null) {
            dialog.requestClose();
        }
    }

    @CefMethod
    public void requestCloseAll() {
        // Closes the selector first, then the main dialog.
        requestCloseAllChild();
        CefDialog dialog = currentDialog.get();
        if (dialog != null) {
            dialog.requestClose();
        }
    }

    @CefMethod
    public void requestCloseAllChild() {
        // The holder is cleared by the selector's destroy handler, not here, so it stays set until
        // the window is actually gone.
        CefDialog dialog = currentDeviceSelectDialog.get();
        if (dialog != null) {
            dialog.requestClose();
        }
    }

    @CefMethod
    public void restoreWindow() {
        // Does nothing when the main dialog is not open; minimizedWindow below follows the same
        // rule.
        CefDialog dialog = currentDialog.get();
        if (dialog != null) {
            dialog.restoreWindow();
        }
    }

    @CefMethod
    public void minimizedWindow() {
        CefDialog dialog = currentDialog.get();
        if (dialog != null) {
            dialog.minimizedWindow();
        }
    }

    @Override
    public Object getCefJavaField(String filedName) {
        // Field lookups from the page are resolved by name through the shared JfxCefUtils field
        // finder instead of this object's own fields.
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
