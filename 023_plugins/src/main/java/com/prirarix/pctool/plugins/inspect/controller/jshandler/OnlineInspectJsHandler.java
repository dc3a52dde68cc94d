/*
 * Backs the online-inspection pages shown in the embedded browser. Methods marked @CefMethod are
 * called from the page to load customers, groups, devices and templates, to check memory and
 * statistics support, and finally to start an inspection. The singleton keeps at most one
 * device-selection dialog in an AtomicReference: openDeviceSelector sets it, the dialog's destroy
 * handler clears it, and requestClose closes it, including at the end of startOnlineInspect.
 * startOnlineInspect writes the chosen plugins and roles back to the database, merges them into
 * freshly loaded device DTOs and hands the config to InspectService. The two fetchCollecting
 * methods poll a running task's simulated screen and answer with status strings while no text can
 * be given.
 */
package com.prirarix.pctool.plugins.inspect.controller.jshandler;

import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;
import com.prirarix.pctool.crt.extension.inspect.entity.IdName;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOnlineTask;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.io.screen.SynchronizedScreenSimulate;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceGroupRoleDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.SelectedDeviceDTO;
import com.prirarix.pctool.plugins.device.service.CustomerService;
import com.prirarix.pctool.plugins.device.service.DeviceGroupService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.inspect.entity.IdNameCbgRule;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.misc.TaskDispatcher;
import com.prirarix.pctool.plugins.inspect.pojo.bo.OnlineInspectConfigDTO;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;
import com.prirarix.pctool.plugins.inspect.service.InspectService;
import com.prirarix.pctool.plugins.template.dao.TemplateDao;
import com.prirarix.pctool.plugins.template.entity.Template;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class OnlineInspectJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineInspectJsHandler.class);

    /**
     * Page loaded in the selector dialog; openDeviceSelector passes it to openDialog together with
     * this handler.
     */
    public static final String SELECTOR_PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/inspect/component/online-inspect-select-devices.vue";

    @Inject
    private CustomerService customerService;
    @Inject
    private DeviceGroupService deviceGroupService;
    @Inject
    private StatisticsService statisticsService;
    @Inject
    private InspectService inspectService;
    @Inject
    private DeviceService deviceService;
    @Inject
    private DeviceDao deviceDao;
    @Inject
    private TemplateDao templateDao;
    private static final String SAVE_TEMPLATE_FAILED = InspectNLSMessage.inspect_template_info_save_failed;
    /**
     * Null means no selector dialog is open; set by openDeviceSelector, cleared by the dialog's
     * destroy handler and read by requestClose.
     */
    private final AtomicReference<CefDialog> currentDeviceSelectDialog = new AtomicReference<>();

    @CefMethod
    public List<Customer> loadCustomers() {
        return customerService.listByLoginUser();
    }

    @CefMethod
    public List<DeviceGroup> loadGroups(String customerId) {
        // A null, empty or whitespace-only customer id returns an empty list without touching the
        // group service.
        if (StringUtils.isBlank(customerId)) {
            return Collections.emptyList();
        }
        return deviceGroupService.selectByParentId(customerId);
    }

    @CefMethod
    public boolean isAlreadyLogin() {
        return !UserUtils.isGuest();
    }

    @CefMethod
    public void openDeviceSelector() {
        CefDialog dialog = currentDeviceSelectDialog.get();
        // An already open selector makes this call return at once, so no second dialog is opened
        // and no extra page view is counted.
        if (dialog != null) {
            // FIXME 重复功能页面应该之告知用户已有重复页面打开
            return;
        }
        dialog = CefDialogUtils.openDialog(true,Rect.of(1232, 700), InspectNLSMessage.inspect_new_online_inspection, SELECTOR_PAGE, this);
        currentDeviceSelectDialog.set(dialog);
        // Clearing the reference on window destroy is what lets a later call open a new dialog;
        // without it the early return above would block reopening.
        dialog.addWindowDestroyEventHandler(event -> currentDeviceSelectDialog.set(null));
        // Counted only on the path where a new dialog was actually opened.
        statisticsService.pv("inspect-page/top-menu/online-inspect-btn", "健康体检-新建在线巡检");
    }

    @CefMethod
    public List<DeviceDTO> listDevices(String customerId) {
        // A blank customer id skips the query and yields an empty list.
        if (StringUtils.isBlank(customerId)) {
            return Collections.emptyList();
        }
        // Restricts the query to devices of the logged-in user under the given customer whose
        // deleted flag is 0.
        LambdaQuery<Device> query = deviceDao.createLambdaQuery();
        query.andEq(Device::getUserId, UserUtils.getUserId());
        query.andEq(Device::getCustomerId, customerId);
        query.andEq(Device::getIsDeleted, 0);
        return deviceService.listDeviceDTOs(query.select());
    }

    @CefMethod
    public List<IdName<String>> listTemplatesByIds(List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }

        LambdaQuery<Template> query = templateDao.createLambdaQuery();
        query.andIn(Template::getId, ids);
        // Only id and name are selected; ids with no matching row are simply absent, so the result
        // can be shorter than the input list.
        List<Template> templates = query.select(Template::getId, Template::getName);
        return templates.stream().map(it -> new IdName<>(it.getId(), it.getName())).collect(Collectors.toList());
    }
    @CefMethod
    public boolean hasStatisticsReport(List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return false;
        }
        // Returns true at the first template whose loaded data has a non-empty statistic feature
        // list; an exception for one id is logged and the loop moves on, so a failing id counts as
        // having no report.
        for (String id : ids) {
            try {
                Optional<TemplateDto> byId = TemplateBsonDataLoader.getInstance().getTemplateById(id);
                if (byId.isPresent() && CollectionUtils.isNotEmpty(byId.get().getStatisticFeatureEntries())) {
                    return true;
                }
            }catch (Exception e){
                LOGGER.error("",e);
            }
        }
        return false;
    }

    @CefMethod
    public Device checkDeviceState(List<String> ids) {
        return inspectService.checkDeviceState(ids);
    }

    @CefMethod
    public Map<String, Set<IdNameCbgRule<String>>> listTemplatesByModelsMap(@CefParam("models") List<DevicePlatform> models, @CefParam("isAllMatch") boolean isAllMatch) {
        return inspectService.listTemplatesByModelsMap(models, isAllMatch);
    }

    @CefMethod
    public Set<IdNameCbgRule<String>> listTemplatesByModels(@CefParam("models") List<DevicePlatform> models, @CefParam("isAllMatch") boolean isAllMatch) {
        return inspectService.listTemplatesByModels(models, isAllMatch);
    }

    @CefMethod
    public List<DeviceGroupRoleDTO> getDeviceRole(){
        try {
            // Any failure from the service is swallowed and an empty list is returned to the page.
            return deviceService.getDeviceRole();
        }catch (Exception e){
            return new ArrayList<>();
        }
    }

    @CefMethod
    public void updateSelectedDeviceDeviceRole( @CefParam("selectedDevices") List<DeviceDTO> selectedDevices){
        // Each Device built here carries only id, role and role name, so the batch update targets
        // just those fields; on SQL failure the user sees an error message and the exception is
        // logged, not rethrown.
        List<Device> collect = selectedDevices.stream().map(it -> {
            Device device = new Device();
            device.setId(it.getId());
            device.setDeviceRole(it.getDeviceRole());
            device.setDeviceRoleName(it.getDeviceRoleName());
            return device;
        }).collect(Collectors.toList());
        try {
            deviceDao.updateBatch(collect);
        }catch (SQLException e){
            CefDialogUtils.showInnerMessage(SAVE_TEMPLATE_FAILED, "error");
            LOGGER.error(SAVE_TEMPLATE_FAILED, e);
        }
    }

    /**
     * Unlike updateSelectedDeviceDeviceRole, entries with a null or empty role are skipped, and a
     * failure is only logged with no message to the user.
     */
    private void updateDeviceRole(List<SelectedDeviceDTO> selectedDevices){
        List<Device> collect = selectedDevices.stream().filter(dto -> dto.getDeviceRole() != null && !dto.getDeviceRole().isEmpty()).map(it -> {
            Device device = new Device();
            device.setId(it.getDeviceId());
            device.setDeviceRole(it.getDeviceRole());
            device.setDeviceRoleName(it.getDeviceRoleName());
            return device;
        }).collect(Collectors.toList());
        try {
            deviceDao.updateBatch(collect);
        }catch (SQLException e){
            LOGGER.error(InspectNLSMessage.inspect_role_info_update_failed,e);
        }
    }

    @CefMethod
    public void startOnlineInspect(@CefParam("selectedDevices") List<SelectedDeviceDTO> selectedDevices, @CefParam("rememberPlugins") boolean rememberPlugins, @CefParam("config") OnlineInspectConfigDTO config) {
        // With rememberPlugins set, plugin id and role are saved for every selected device; if
        // that save fails, an error is shown and the method returns before any inspection is
        // created or the dialog is closed.
        if (rememberPlugins) {
            List<Device> collect = selectedDevices.stream().map(it -> {
                Device device = new Device();
                device.setId(it.getDeviceId());
                device.setPluginId(it.getPluginId());
                device.setDeviceRole(it.getDeviceRole());
                device.setDeviceRoleName(it.getDeviceRoleName());
                return device;
            }).collect(Collectors.toList());
            try {
                deviceDao.updateBatch(collect);
            } catch (SQLException e) {
                CefDialogUtils.showInnerMessage(SAVE_TEMPLATE_FAILED, "error");
                LOGGER.error(SAVE_TEMPLATE_FAILED, e);
                return;
            }
        }


         // Runs whether or not rememberPlugins was set, writing roles only for entries with a
         // non-empty role.
         updateDeviceRole(selectedDevices);

        // 创建一个Ids
        List<String> deviceIds = selectedDevices.stream().map(SelectedDeviceDTO::getDeviceId).collect(Collectors.toList());
        // 添加pluginId
        Map<String, String> devicePluginIdMap = selectedDevices.stream().filter(dto -> dto.getPluginId() != null).collect(Collectors.toMap(SelectedDeviceDTO::getDeviceId, SelectedDeviceDTO::getPluginId, (a, b) -> a));
        // 添加deviceRoleNam
        Map<String, String> deviceRoleNameMap = selectedDevices.stream().filter(dto -> dto.getDeviceRoleName() != null).collect(Collectors.toMap(SelectedDeviceDTO::getDeviceId, SelectedDeviceDTO::getDeviceRoleName, (a, b) -> a));
        // 添加deviceRole
        Map<String, String> deviceRoleIdMap = selectedDevices.stream().filter(dto -> dto.getDeviceRole() != null).collect(Collectors.toMap(SelectedDeviceDTO::getDeviceId, SelectedDeviceDTO::getDeviceRole, (a, b) -> a));
        // 查询设备
        List<Device> devices = deviceDao.createLambdaQuery().andIn(Device::getId, deviceIds).select();
        // Devices are read back from the database and converted, so fields the page did not send
        // come from stored data; the maps built above then override plugin id, role name and role.
        // Null values were filtered out, and on duplicate device ids the first entry wins, e.g.
        // two entries for "d1" with plugins "p1" then "p2" keep "p1".
        List<DeviceDTO> deviceDTOS = deviceService.listDeviceDTOs(devices);
        // 更新pluginId
        for(DeviceDTO deviceDTO : deviceDTOS){
            // A missing map entry means no override, so the stored value on the DTO stays as
            // loaded.
            String pluginId = devicePluginIdMap.get(deviceDTO.getId());
            if (pluginId != null) {
                deviceDTO.setPluginId(pluginId);
            }
            // 更新deviceRoleName
            if (deviceRoleNameMap.get(deviceDTO.getId()) != null) {
                deviceDTO.setDeviceRoleName(deviceRoleNameMap.get(deviceDTO.getId()));
            }
            if(deviceRoleIdMap.get(deviceDTO.getId()) != null){
                deviceDTO.setDeviceRole(deviceRoleIdMap.get(deviceDTO.getId()));
            }
        }

        // The merged device list becomes part of the config before the service creates the
        // inspection; requestClose then closes the selector if one is open.
        config.setDevices(deviceDTOS);
        inspectService.createOnlineInspect(config);
        this.requestClose();
    }

    @CefMethod
    public boolean checkMemoryEnough() {
        try {
            // Any exception from the resource check is read as not enough resources and turned
            // into false.
            RuntimeUtils.checkCpuAndMemory(512, 0);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @CefMethod
    public String fetchCollectingText(@CefParam("taskId") String taskId, @CefParam("bundleId") String bundleId) {
        // A null task also fails the instanceof test and yields NOT_SUPPORT; after that the checks
        // run in order: inactive task gives NOT_ACTIVE, finished collection gives NOT_COLLECTING.
        BaseTask<?, TaskInfoDTO> task = TaskDispatcher.INSTANCE.getTask(bundleId, taskId);
        if (!(task instanceof AbstractOnlineTask)) {
            return "NOT_SUPPORT";
        }
        AbstractOnlineTask<?, TaskInfoDTO> onlineTask = (AbstractOnlineTask<?, TaskInfoDTO>) task;
        if (onlineTask.getState() != BaseTask.State.ACTIVE) {
            return "NOT_ACTIVE";
        }
        if (onlineTask.isCollectCompleted()) {
            return "NOT_COLLECTING";
        }
        ScreenSimulate screenSimulate = onlineTask.getScreenSimulate();
        if (screenSimulate == null) {
            // 屏幕尚未创建时在此创建，本次返回 NOT_TEXT
            onlineTask.setScreenSimulate(new SynchronizedScreenSimulate(ScreenSimulate.create(128, 128, "ANSI")));
            return "NOT_TEXT";
        }
        // Once the screen exists, its toString output is the collected text sent to the page.
        return screenSimulate.toString();
    }
    @CefMethod
    public String fetchCollectingCmd(@CefParam("taskId") String taskId, @CefParam("bundleId") String bundleId) {
        // Same checks and lazy screen creation as fetchCollectingText, so whichever poll runs
        // first creates the screen and the other finds it.
        BaseTask<?, TaskInfoDTO> task = TaskDispatcher.INSTANCE.getTask(bundleId, taskId);
        if (!(task instanceof AbstractOnlineTask)) {
            return "NOT_SUPPORT";
        }
        AbstractOnlineTask<?, TaskInfoDTO> onlineTask = (AbstractOnlineTask<?, TaskInfoDTO>) task;
        if (onlineTask.getState() != BaseTask.State.ACTIVE) {
            return "NOT_ACTIVE";
        }
        if (onlineTask.isCollectCompleted()) {
            return "NOT_COLLECTING";
        }
        ScreenSimulate screenSimulate = onlineTask.getScreenSimulate();
        if (screenSimulate == null) {
            // 屏幕尚未创建时在此创建，本次返回 NOT_TEXT
            onlineTask.setScreenSimulate(new SynchronizedScreenSimulate(ScreenSimulate.create(128, 128, "ANSI")));
            return "NOT_TEXT";
        }
        // A null last command becomes an empty string before trimming, so the page receives ""
        // rather than null.
        String string = ObjectUtil.defaultIfNull(screenSimulate.getLastCommand(), "");
        return string.trim();
    }

    @CefMethod
    public List<String> listProjectCodeFormCSM(String searchKey) {
        // A blank search key returns an empty list without calling the service.
        if (StringUtils.isBlank(searchKey)) {
            return Collections.emptyList();
        }
        return inspectService.listProjectCodeFormCSM(searchKey);
    }

    @CefMethod
    public void requestClose(){
        // Does nothing when no selector dialog is open, which makes the call from
        // startOnlineInspect harmless when the selector is not showing.
        CefWindow dialog = currentDeviceSelectDialog.get();
        if (dialog != null) {
            dialog.requestClose();
        }
    }

    @Override
    public Object getCefJavaField(String filedName) {
        // Field lookups by name are delegated entirely to JfxCefUtils.
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
