/*
 * Backs the customer pages: it lists, adds, edits and deletes customers and their agents, and
 * manages two stacked dialogs. The customer dialog is stored in dialog, and the agent dialog
 * opened on top of it is stored in childrenDialog. Agent edits are not saved here. confirmAgent
 * sends them as events to the customer dialog's page, which later submits them with the customer
 * through addCustomer or editCustomer. After a customer is saved, a main-window refresh event of
 * type customerData is dispatched so the list redraws. Region and country lists are read from JSON
 * resources on the class path.
 */
package com.prirarix.pctool.plugins.device.controller.jshandler;

import com.beust.jcommander.internal.Maps;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.enums.DeviceEventEnum;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.pojo.bo.CustomerDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.MachineAgentDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.RegionDTO;
import com.prirarix.pctool.plugins.device.service.CustomerService;
import com.prirarix.pctool.plugins.device.service.DeviceGroupService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S1192")
@Creatable
@Singleton
public class CustomerJsHandler implements CefJavaController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerJsHandler.class);
    @Inject
    private DeviceGroupService deviceGroupService;
    @Inject
    private CustomerService customerService;
    /**
     * Localized name given to the group that is created automatically for each new customer.
     */
    private final String DEFAULT_GROUP_NAME = DeviceNLSMessage.device_default_group_name;

    /**
     * The add or edit customer dialog. Agent dialogs use it as their parent, and confirmAgent
     * sends events to it, so it must be opened first.
     */
    private CefDialog dialog;

    /**
     * The agent dialog, or null when none is open. requestClose uses that null check to decide
     * which dialog to close.
     */
    private CefDialog childrenDialog;
    @Inject
    private StatisticsService statisticsService;

    /**
     * 返回当前用户是否已被提示
     *
     * @return 是否已提示
     */
    @CefMethod
    public Boolean checkNotify() {
        // The current user's id is the preference key, so each user has a separate flag. It
        // defaults to false until haveNotified stores true.
        return SystemPreferenceUtils.getAsBoolean(UserUtils.getId(), false);
    }

    /**
     * 标记当前用户已被提示
     */
    @CefMethod
    public void haveNotified() {
        SystemPreferenceUtils.putAsBoolean(UserUtils.getId(), true);
    }

    /**
     * 获取客户列表
     *
     * @return {@link List}<{@link CustomerDTO}>
     */
    @CefMethod
    public List<CustomerDTO> getCustomerList() {
        return customerService.getCustomerList();
    }

    /**
     * 根据id获取客户
     *
     * @param id 标识
     * @return {@link Customer}
     */
    public Customer getById(String id) {
        return customerService.getById(id);
    }

    /**
     * 删除客户
     *
     * @param customerId 客户id
     * @param customerName 客户名称
     */
    @CefMethod
    public void delCustomer(@CefParam("id") String customerId, @CefParam("name") String customerName) {
        customerService.delCustomer(customerId, customerName);
    }


    /**
     * 客户信息入库
     *
     * @param customer 客户实体
     */
    @CefMethod
    public void addCustomer(@CefParam("customer") Customer customer, @CefParam("agentList") List<MachineAgent> agentList) {
        // The customer is stored first, because the group below reads customer.getId() as its
        // parent id after this call returns.
        customerService.addCustomer(customer, agentList);
        String userId = UserUtils.getUserId();
        // 保证按客户id分组逻辑，新增同时新添加一条分组
        DeviceGroup deviceGroup = new DeviceGroup();
        deviceGroup.setUserId(userId);
        deviceGroup.setName(DEFAULT_GROUP_NAME);
        deviceGroup.setParentId(customer.getId());
        // Each added customer gets one group with the localized default name, created under the
        // current user.
        deviceGroupService.addGroup(deviceGroup);
        JfxCefUtils
                .dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                        .setDetail(Maps.newHashMap("type", "customerData")));
    }

    /**
     * 检查表中是否已添加该客户,同名不为有效
     *
     * @param customerName 客户名称
     * @param id 标识
     * @return {@link Integer} 数量
     */
    @CefMethod
    public Integer checkCustomerName(@CefParam("name") String customerName, @CefParam("id") String id) {
        return customerService.checkCustomerName(customerName, id);
    }


    /**
     * 取地区数据
     *
     * @return {@link List}<{@link RegionDTO}>
     * @throws IOException ioexception
     */
    @CefMethod
    public List<RegionDTO> getRegionData() throws IOException {
        // The class-loader URL is converted to a file URL through FileLocator so it can be opened
        // as a File, then read as UTF-8 and parsed into RegionDTO objects.
        String json = FileUtils
                .readFileToString(new File(FileLocator.toFileURL(CustomerJsHandler.class.getClassLoader().getResource("/area.json"))
                        .getPath()), StandardCharsets.UTF_8.name());
        return JsonUtils.toList(json, RegionDTO.class);
    }

    /**
     * 获取国家
     *
     * @return {@link List}<{@link String}>
     * @throws IOException ioexception
     */
    @CefMethod
    public List<String> getCountry() throws IOException {
        // Same loading path as getRegionData, but the JSON is parsed as a plain list of strings.
        String json = FileUtils
                .readFileToString(new File(FileLocator.toFileURL(CustomerJsHandler.class.getClassLoader().getResource("/country.json"))
                        .getPath()), StandardCharsets.UTF_8.name());
        return JsonUtils.toList(json, String.class);
    }

    /**
     * 添加客户对话框
     */
    @CefMethod
    public void addCustomerShow() {
        // Replaces any previous reference in dialog. The page is given no parameters, so it opens
        // empty for a new customer.
        dialog = CefDialogUtils
                .openDialog(JfxCefUtils.getMainWindow(), true, new Rect(832, 660), DeviceNLSMessage.device_add_customer,
                        "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/add-customer.vue", this, null);
        
        // 正常打开，调用统计
        String id = "pctool/com.prirarix.pctool.basic/device-manager/add-customer";
        statisticsService.pv(id, "客户与设备管理-新增客户");
    }

    /**
     * 编辑客户对话框
     *
     * @param id 客户id
     */
    @CefMethod
    public void editCustomerShow(String id) {
        // The same page as the add dialog, but given the customer and agent data as a parameter
        // map so it opens filled in.
        Map<String, String> params = customerService.getCustomerAndAgent(id);
        dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(832, 660), DeviceNLSMessage.device_edit_customer,
                "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/add-customer.vue", this, params);
    }

    /**
     * 编辑、保存客户
     *
     * @param customer 客户实体
     */
    @CefMethod
    public void editCustomer(@CefParam("customer") Customer customer, @CefParam("agentList") List<MachineAgent> agentList) {
        customerService.editCustomer(customer, agentList);
        JfxCefUtils
                .dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                        .setDetail(Maps.newHashMap("type", "customerData")));
    }

    /**
     * 增加agent添加窗口
     */
    @CefMethod
    public void addAgentShow() {
        // Opened with the customer dialog as its parent, so it appears over that dialog rather
        // than the main window.
        childrenDialog = CefDialogUtils.openDialog(dialog, true, new Rect(600, 482), DeviceNLSMessage.device_add_agent,
                "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/add-agent.vue", this, null);
    }

    /**
     * 删除db agent
     *
     * @param id 标识
     */
    @CefMethod
    public void delDbAgent(String id) {
        customerService.delDbAgent(id);
    }


    /**
     * 编辑agent对话框
     *
     * @param machineAgent agent实体
     */
    @CefMethod
    public void editAgentShow(MachineAgentDTO machineAgent) {
        // The agent is serialized to JSON and passed under the key "agent" so the shared agent
        // page opens in edit mode.
        childrenDialog = CefDialogUtils.openDialog(dialog, true, new Rect(600, 482), DeviceNLSMessage.device_edit_agent,
                "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/add-agent.vue", this,
                Maps.newHashMap("agent", JsonUtils.toJson(machineAgent)));
    }

    /**
     * 确认agent
     *
     * @param machineAgent agent实体
     */
    @CefMethod
    public void confirmAgent(MachineAgentDTO machineAgent) {
        String agent = "agent";
        // A blank tempId marks the agent as new and sends type "add"; any other value sends type
        // "edit". The event goes to the customer dialog's engine, where the page updates its agent
        // list.
        if (StringUtils.isBlank(machineAgent.getTempId())) {
            JfxCefUtils.dispatchEvent(dialog.getEngine(),
                    new CustomEvent().setModule(agent).setEvent(DeviceEventEnum.ADD_AGENT.getText()).setDetail(
                            Maps.newHashMap("type", "add", agent, machineAgent)));
        } else {
            JfxCefUtils.dispatchEvent(dialog.getEngine(),
                    new CustomEvent().setModule(agent).setEvent(DeviceEventEnum.ADD_AGENT.getText()).setDetail(
                            Maps.newHashMap("type", "edit", agent, machineAgent)));
        }
    }

    /**
     * 关闭弹窗
     */
    @CefMethod
    public void requestClose() {
        // If an agent dialog is open, only it is closed, so a second call is needed to close the
        // customer dialog.
        if (childrenDialog != null) {
            childrenClose();
            return;
        }
        dialog.requestClose();
    }

    /**
     * 子窗口关闭
     */
    @CefMethod
    public void childrenClose() {
        // Expects an open agent dialog. The field is cleared afterwards so the next requestClose
        // goes to the customer dialog.
        childrenDialog.requestClose();
        childrenDialog = null;
    }

    @Override
    public Object getCefJavaField(String fieldName) {
        return JfxCefUtils.getFieldFinder(fieldName);
    }
}
