/*
 * Serves the device-management web pages shown in embedded browser windows: each @CefMethod is a
 * call the page can make, and most of them hand the work to the device, customer, plugin,
 * data-roaming and column-setting services. The methods whose names end in "Show" open a dialog
 * with this handler as its callback target and store it in DialogManager. Later calls such as
 * changeDialogDpi, parseExcel, downloadTemplate, manualTestConnection, requestClose and cancelSync
 * read that stored dialog back, so the dialog has to be opened first. Calls that change device
 * data then send a "device" module refresh event so the main page reloads its table.
 * Plugin-matching tasks are kept in one shared reference, and starting a new one cancels the
 * previous one. The sync-switch methods update both the saved user record and the in-memory
 * session user.
 */
package com.prirarix.pctool.plugins.device.controller.jshandler;

import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.service.UserService;
import com.prirarix.pctool.plugins.device.common.util.PluginLoaderUtils;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.enums.DeviceEventEnum;
import com.prirarix.pctool.plugins.device.enums.DeviceSnmpStatus;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.inspect.util.CommandDebugUtil;
import com.prirarix.pctool.plugins.device.misc.DialogManager;
import com.prirarix.pctool.plugins.device.pojo.bo.CustomerDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceGroupRoleDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.PluginDTO;
import com.prirarix.pctool.plugins.device.service.CustomerService;
import com.prirarix.pctool.plugins.device.service.DataRoamingService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.device.service.PluginService;
import com.prirarix.pctool.plugins.device.service.TableColumnSettingService;
import com.prirarix.pctool.crt.misc.RiipSendCache;
import com.prirarix.pctool.crt.event.StringReceivedListener;
import com.prirarix.pctool.crt.template.plugin.domain.Plugin;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备管理js处理类
 */
@Creatable
@Singleton
public class DeviceJsHandler implements CefJavaController {

    /**
     * Used by the connection test and the sync methods to log exceptions that they catch and do
     * not rethrow.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceJsHandler.class);

    /**
     * Key of the result code in the error map that parseExcel builds itself; 0 there means the
     * chosen file was rejected.
     */
    private static final String STATUS = "status";
    /**
     * Suffix used for the file-dialog filter, for the default save names, for the extension check
     * on import, and for the suffix added on template download.
     */
    private static final String XLS = ".xls";

    /**
     * The injected services below do all the persistence and business work; this handler only adds
     * dialog handling, events and statistics around them.
     */
    @Inject
    private DeviceService deviceService;
    @Inject
    private CustomerService customerService;
    @Inject
    private PluginService pluginService;
    @Inject
    private StatisticsService statisticsService;
    @Inject
    private DataRoamingService dataRoamingService;
    @Inject
    private TableColumnSettingService tableColumnSettingService;
    @Inject
    private UserService userService;

    /**
     * Localized message that the two SNMP handlers use both as log text and as the value under
     * their "error" key.
     */
    private static final String SNMP_STATUS_UPDATE_FILED = DeviceNLSMessage.device_update_snmp_status;

    /**
     * 一键匹配和批量一键匹配方法引用
     */
    private final AtomicReference<Task<Void>> singTonTask = new AtomicReference<>();

    /**
     * Glob patterns passed to FileDialogUtils.getFileTypeMap, so the open and save dialogs list
     * only files ending in ".xls".
     */
    private static final String[] EXCEL_SUFFIX = {"*" + XLS};

    /**
     * 获取设备列表
     *
     * @return 设备列表
     */
    @CefMethod
    public List<DeviceDTO> getDevice(DeviceDTO param) {
        // The page's query DTO goes to the service unchanged, and the service's list comes back
        // unchanged.
        return deviceService.getDevice(param);
    }

    /**
     * 批量删除设备列表
     *
     * @param ids 设备id列表
     * @return 删除数量
     */
    @CefMethod
    public Integer delDeviceBatch(List<String> ids) {
        // The count comes from the service and is returned only after the refresh event has been
        // sent to the main window's engine, so the main device table reloads even when the call
        // came from a dialog.
        int res = deviceService.delDeviceBatch(ids);
        // 通知刷新主页数据
        JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow().getEngine(),
                new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText()).setDetail(Maps.newHashMap("type", "deviceData")));
        return res;
    }

    /**
     * 设备查重弹窗
     *
     * @param customerId customerId
     * @param groupId    groupId
     */
    @CefMethod
    public void deviceDistinctShow(@CefParam("customerId") String customerId, @CefParam("groupId") String groupId) {
        // The dialog is parented on the main window, and this handler is passed in so the dialog
        // page can call back into it; the customer and group ids reach the page through the
        // parameter map.
        CefDialog dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(932, 750),
                DeviceNLSMessage.device_duplicate_removal, "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/device-distinct.vue?",
                this, Maps.newHashMap("customerId", customerId, "groupId", groupId));
        // DialogManager holds one dialog at a time, so opening this one replaces any earlier
        // reference, and later callbacks act on this dialog.
        DialogManager.setDialog(dialog);
    }

    /**
     * 单独新增设备弹窗
     *
     * @param customerId customerId
     * @param groupId    groupId
     */
    @CefMethod
    public void addDeviceOneShow(@CefParam("customerId") String customerId, @CefParam("groupId") String groupId) {
        CefDialog dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(932, 750),
                DeviceNLSMessage.device_add_device, "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/add-device-one.vue?",
                this, Maps.newHashMap("customerId", customerId, "groupId", groupId));
        DialogManager.setDialog(dialog);
        // A page-view statistic is recorded only after the add dialog has opened.
        String id = "pctool/com.prirarix.pctool.basic/device-manager/add-device";
        statisticsService.pv(id, "客户与设备管理-新增设备");
    }

    /**
     * 批量新增设备弹窗
     *
     * @param customerId customerId
     * @param groupId    groupId
     */
    @CefMethod
    public void addByOrder(@CefParam("customerId") String customerId, @CefParam("groupId") String groupId) {
        // Same flow as the single-add dialog, but with a smaller 832x700 window and the by-order
        // page.
        CefDialog dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(832, 700),
                DeviceNLSMessage.device_add_device_by_order, "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/add-device-by-order.vue?",
                this, Maps.newHashMap("customerId", customerId, "groupId", groupId));
        DialogManager.setDialog(dialog);
    }

    /**
     * 导出设备弹窗
     *
     * @param ids 导出设备列表
     */
    @CefMethod
    public void exportDeviceShow(List<String> ids) {
        // The id list is turned into JSON text so it can travel in the same parameter map as plain
        // string values.
        CefDialog dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(600, 425),
                DeviceNLSMessage.device_export, "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/export-device.vue",
                this, Maps.newHashMap("ids", JsonUtils.toJson(ids)));
        DialogManager.setDialog(dialog);
    }

    /**
     * 方法说明: 自动发现设备弹窗
     */
    @CefMethod
    public void autoSearchShow(@CefParam("customerId") String customerId, @CefParam("groupId") String groupId) {
        // Opens the discovery page; the matching task is later stopped through cancelAutoSearch,
        // which also clears the service's search list.
        CefDialog dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(932, 750),
                DeviceNLSMessage.device_auto_search, "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/auto-search.vue",
                this, Maps.newHashMap("customerId", customerId, "groupId", groupId));
        DialogManager.setDialog(dialog);
        String id = "pctool/com.prirarix.pctool.basic/device-manager/auto-search";
        statisticsService.pv(id, "客户与设备管理-自动发现");
    }

    /**
     * 导入设备弹窗
     *
     * @param customerId customerId
     * @param groupId    groupId
     */
    @CefMethod
    public void importDeviceShow(@CefParam("customerId") String customerId, @CefParam("groupId") String groupId) {
        // The import page drives parseExcel, getImportDeviceListWithSingleIp and confirmImport on
        // this handler through the dialog it opens here.
        CefDialog dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(600, 446),
                DeviceNLSMessage.device_import, "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/import-device.vue", this,
                Maps.newHashMap("customerId", customerId, "groupId", groupId));
        DialogManager.setDialog(dialog);
        String id = "pctool/com.prirarix.pctool.basic/device-manager/import";
        statisticsService.pv(id, "客户与设备管理-导入");
    }

    /**
     * 编辑设备弹窗
     *
     * @param customerId customerId
     * @param groupId    groupId
     * @param ids        编辑设备id列表
     */
    @CefMethod
    public void editDeviceShow(@CefParam("customerId") String customerId,
                               @CefParam("groupId") String groupId, @CefParam("ids") List<String> ids) {
        // The title depends on the number of ids: ["a"] gives the single-edit title and ["a","b"]
        // gives the batch-edit title; ids must not be null because size() is called on it.
        CefDialog dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true,
                new Rect(932, 750), ids.size() == 1 ? DeviceNLSMessage.device_edit_device : DeviceNLSMessage.device_edit_device_batch,
                "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/edit-device.vue", this,
                Maps.newHashMap("customerId", customerId, "groupId", groupId, "ids", JsonUtils.toJson(ids)));
        DialogManager.setDialog(dialog);
    }

    /**
     * 获取编辑设备信息
     *
     * @param ids 编辑设备id列表
     * @return 设备对比信息集合
     */
    @CefMethod
    public Map<String, Object> getEditDevice(List<String> ids) {
        // Returns the service's comparison map, which the edit dialog shows for the given device
        // ids.
        return deviceService.getComparedDevice(ids);
    }

    /**
     * 确认编辑
     *
     * @param param      参数
     * @param ids        设备id列表
     * @param nullParams 允许参数为空
     */
    @CefMethod
    public void confirmEdit(@CefParam("deviceInfo") Map<String, Object> param,
                            @CefParam("ids") List<String> ids, @CefParam("nullParams") Map<String, String> nullParams) {
        // nullParams goes to the service with the edited fields, to mark which values may be saved
        // as empty; the refresh event is then sent through the dispatchEvent overload that takes
        // no target window.
        deviceService.editDeviceBatch(param, ids, nullParams);
        // 通知刷新主页数据
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText()).setDetail(Maps.newHashMap("type", "deviceData")));
    }

    /**
     * 单独添加设备到设备表
     *
     * @param device device
     */
    @CefMethod
    public Map<String, Object> addDeviceOne(Device device) {
        // After the insert, two events go out: a table refresh, and CHECK_NEW_LINK with a
        // one-element list holding the id read from the passed device after the service call.
        Map<String, Object> result = deviceService.addDeviceOne(device);
        // 通知刷新主页数据
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText()).setDetail(Maps.newHashMap("type", "deviceData")));
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").
                setEvent(DeviceEventEnum.CHECK_NEW_LINK.getText()).setDetail(Maps.newHashMap("ids", Lists.newArrayList(device.getId()))));
        return result;
    }

    /**
     * 判断连通性检测是否可执行,0:不可执行;1:可执行
     */
    @CefMethod
    public Integer needLinkCheck(@CefParam("ids") List<String> ids) {
        // The service decides the answer: 0 when the connectivity check cannot run for these ids,
        // 1 when it can.
        return deviceService.needLinkCheck(ids);
    }

    /**
     * 获取插件列表
     *
     * @return 插件列表
     */
    @CefMethod
    public List<PluginDTO> getPluginList(String protocal) {
        List<Plugin> pluginList;
        // Only the exact string "restful" picks the RESTful plugin list; any other value,
        // including null, falls back to the general list.
        if ("restful".equals(protocal)) {
            pluginList = PluginLoaderUtils.getPluginLoaderExt().getRestfulPluginList();
        } else {
            pluginList = PluginLoaderUtils.getPluginLoaderExt().getPluginList();
        }
        // Sorting by plugin id gives the page a stable order from call to call.
        pluginList = pluginList.stream().sorted(Comparator.comparing(Plugin::getId)).collect(Collectors.toList());
        LinkedList<PluginDTO> result = Lists.newLinkedList();
        // The result is flattened to one row per supported device: a plugin with three supported
        // models gives three rows with the same id, name and version, and a plugin with none gives
        // no rows.
        pluginList.forEach(plugin -> {
            plugin.getSupportedDevices().forEach(supportedDevice -> {
                PluginDTO pluginDTO = new PluginDTO();
                pluginDTO.setId(plugin.getId());
                pluginDTO.setName(plugin.getName());
                pluginDTO.setVersion(plugin.getVersion());
                pluginDTO.setSupportedVendor(plugin.getSupportedVendor());
                pluginDTO.setSupportedDeviceTypeDesc(plugin.getSupportedDeviceType().getText());
                pluginDTO.setHardware(supportedDevice.getHardware());
                pluginDTO.setLowestVersion(supportedDevice.getLowestVersion());
                pluginDTO.setModel(supportedDevice.getModel());
                pluginDTO.setRecommendVersion(supportedDevice.getRecommendVersion());
                pluginDTO.setSoftware(supportedDevice.getSoftware());
                result.add(pluginDTO);
            });
        });
        return result;
    }

    /**
     * 改变弹窗大小
     *
     * @param width  宽度
     * @param height 高度
     */
    @CefMethod
    public void changeDialogDpi(@CefParam("width") Integer width, @CefParam("height") Integer height) {
        // 按屏幕dpi调整弹窗大小并居中
        if (null != width && null != height) {
            // Needs a registered dialog; it is resized for screen DPI first so that the centering
            // uses the new size.
            DialogManager.getDialog().adjustSizeForDpi(width, height);
            DialogManager.getDialog().moveCenter();
        }
    }

    /**
     * 获取客户列表
     *
     * @return 客户列表
     */
    @CefMethod
    public List<CustomerDTO> getCustomerList() {
        return customerService.getCustomerList();
    }

    /**
     * js获取FieldFinder
     */
    @Override
    public Object getCefJavaField(String name) {
        // JavaScript field lookups on this controller are answered by the shared field finder, not
        // by fields of this class.
        return JfxCefUtils.getFieldFinder(name);
    }

    /**
     * 请求关闭弹窗
     */
    @CefMethod
    public void requestClose() {
        // The reference is cleared even when no dialog was registered, so later callbacks do not
        // reach a dialog that has already closed.
        if (null != DialogManager.getDialog()) {
            DialogManager.getDialog().requestClose();
        }
        DialogManager.setDialog(null);
    }

    /**
     * 解析excel
     *
     * @param customerId customerId
     * @param groupId    groupId
     * @return Map 解析excel dto列表
     */
    @CefMethod
    public Map<String, Object> parseExcel(@CefParam("customerId") String customerId, @CefParam("groupId") String groupId) {
        // The filter uses the ".xls" patterns with "*" as its label, and the open dialog is
        // parented on the current dialog.
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(EXCEL_SUFFIX, "*");
        File saveFile = FileDialogUtils.openFileDialog("", DeviceNLSMessage.device_import_device, typeMap, DialogManager.getDialog());
        // Cancelling the dialog returns an empty map, which the page can tell apart from the
        // rejection map that holds status 0.
        if (null == saveFile) {
            return Collections.emptyMap();
        }
        // The check is case-sensitive: "list.xls" passes, while "list.XLS" and "list.xlsx" are
        // rejected with the file-type message.
        if (!saveFile.getName().endsWith(XLS)) {
            Map<String, Object> result = com.google.common.collect.Maps.newHashMap();
            result.put(STATUS, 0);
            result.put("msg", DeviceNLSMessage.device_error_file_type);
            return result;
        }
        // Parsing and validation belong to the service, which receives the target customer and
        // group for the parsed rows.
        return deviceService.parseExcel(saveFile, customerId, groupId);
    }

    /**
     * 获取单ip单设备列表
     *
     * @return 单ip单设备列表
     */
    @CefMethod
    public Map<String, Object> getImportDeviceListWithSingleIp() {
        // Returns the service's current import list, filtered to single-IP devices, after
        // parseExcel has run.
        return deviceService.getImportDeviceListWithSingleIp();
    }

    /**
     * 确认导入
     *
     * @param deviceList 导入设备列表
     * @param groupId    groupId
     * @return 导入数量
     */
    @CefMethod
    public Integer confirmImport(@CefParam("deviceList") List<DeviceDTO> deviceList, @CefParam("groupId") String groupId) {
        // Saves the rows the user confirmed into the given group and returns the service's count.
        return deviceService.addDeviceBatch(deviceList, groupId);
    }

    /**
     * 导入设备下载模板
     *
     * @throws IOException IO异常
     */
    @CefMethod
    public void downloadTemplate() throws IOException {
        // The save dialog suggests "device_template.xls" and is parented on the import dialog held
        // in DialogManager.
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(EXCEL_SUFFIX, "EXCEL");
        File saveFile = FileDialogUtils.openSaveDialog("device_template" + XLS, DeviceNLSMessage.device_download_template, typeMap, DialogManager.getDialog());
        if (null == saveFile) {
            return;
        }
        // When the user leaves out the extension, it is added: "list" becomes "list.xls", and
        // "list.XLS" becomes "list.XLS.xls" because the check is case-sensitive.
        if (!saveFile.getName().endsWith(XLS)) {
            saveFile = new File(saveFile.getAbsolutePath() + XLS);
        }
        // Copies the bundled template from the classpath; requireNonNull turns a missing resource
        // into a NullPointerException before any file is written.
        FileUtils.copyInputStreamToFile(Objects.requireNonNull(this.getClass().getClassLoader().getResourceAsStream("/template/device_template" + XLS)), saveFile);
        // Opens the folder in the OS file browser with the saved file selected, then records the
        // download statistic.
        RuntimeUtils.openDirAndSelect(saveFile);
        statisticsService.func("pctool/com.prirarix.pctool.basic/device-manager/add-device/batch-import/down-template",
                DeviceNLSMessage.device_user_download_import_template);
    }

    /**
     * 导出设备列表
     *
     * @param ids        导出设备id列表
     * @param columnList 导出字段列表
     * @return 导出数量
     */
    @CefMethod
    public Integer exportDevice(@CefParam("ids") List<String> ids, @CefParam("columnList") List<Map<String, String>> columnList) {
        // Unlike the template download, this save dialog is parented on the main window.
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(EXCEL_SUFFIX, "EXCEL");
        File file = FileDialogUtils.openSaveDialog("device" + XLS, DeviceNLSMessage.device_user_select_export_path, typeMap, JfxCefUtils.getMainWindow());
        if (file == null) {
            return 0;
        }
        // Returns 0 when the dialog is cancelled and -1 only when the service returns FALSE;
        // otherwise it returns the number of ids asked for, so 5 ids exported gives 5 and a null
        // flag also counts as success.
        Boolean flag = deviceService.exportDeviceToExcel(file, ids, columnList);
        if (Boolean.FALSE.equals(flag)) {
            return -1;
        }
        return ids.size();
    }

    /**
     * 设备手动发现统计方法
     */
    @CefMethod
    public void searchDevice() {
        // Only records a usage statistic; the device search itself is not run here.
        statisticsService.func("pctool/com.prirarix.pctool.basic/device-manager/search-device",
                DeviceNLSMessage.device_search_device);
    }

    /**
     * 检测连通性
     *
     * @param device     设备
     * @param pluginId   插件id
     * @param pluginName 插件名字
     */
    @CefMethod
    public void manualTestConnection(@CefParam("pluginId") String pluginId, @CefParam("pluginName") String pluginName, @CefParam("device") Device device) {
        String eventName = DeviceEventEnum.CONNECT_PLUGIN.getText();
        // The listener streams each chunk of command output to the current dialog as a "msg"
        // event, while the test itself runs synchronously below.
        StringReceivedListener stringReceivedListener = event -> {
            String resultText = event.getResult();
            String msg;
            try {
                // The text is encoded as GBK bytes, and those bytes are decoded as UTF-8; if the
                // GBK encoding is unavailable, the raw text is used.
                msg = new String(resultText.getBytes("gbk"), StandardCharsets.UTF_8);
            } catch (UnsupportedEncodingException e) {
                msg = resultText;
            }
            // The command marker in the output is replaced by a blank line, so each command shows
            // as its own block.
            msg = msg.replace("splitter:!---cmd ", "\n\n");
            JfxCefUtils.dispatchEvent(DialogManager.getDialog(),
                    new CustomEvent().setModule("device").setEvent(eventName).setDetail(Maps.newHashMap("type", "msg", "msg", msg)));
        };
        // The command window is attached to the dialog before the test starts, so it can show the
        // streamed output.
        CommandDebugUtil.showCommand(DialogManager.getDialog());
        try {
            Device result = pluginService.manualTestConnection(pluginId, device, stringReceivedListener);
            // The device is saved back only when the returned device has a non-blank id; in either
            // case the result is sent to the dialog as a "data" event.
            if (StringUtils.isNotBlank(result.getId())) {
                // 检测通过后更新设备
                deviceService.updateDevice(result);
            }
            JfxCefUtils.dispatchEvent(DialogManager.getDialog(),
                    new CustomEvent().setModule("device").setEvent(eventName).setDetail(Maps.newHashMap("type", "data", "data", result)));
        } catch (Exception e) {
            // 记录日志
            LOGGER.error(e.getMessage(), e);
            // On any exception, the message goes to the same dialog as a "msg" event, so the page
            // shows it in the output stream rather than getting an error back.
            JfxCefUtils.dispatchEvent(DialogManager.getDialog(),
                    new CustomEvent().setModule("device").setEvent(eventName).setDetail(Maps.newHashMap("type", "msg", "msg", e.getMessage())));
        }
        // The send-cache stop flag is set after both success and failure, before the main table
        // refresh and the statistic.
        RiipSendCache.setSTOP(true);
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText()).setDetail(Maps.newHashMap("type", "deviceData")));
        // 连通性测试统计
        String id = "pctool/com.prirarix.pctool.basic/device-manager/add-device/add/munual-match/link-test";
        statisticsService.func(id, "pluginName=" + pluginName, DeviceNLSMessage.device_connect_manual_match_template);
    }

    /**
     * 一键匹配插件
     *
     * @param device   需要连接测试的设备
     * @param fromMain true:从设备管理主页面触发 影响event事件传输  false:从dialog弹窗触发
     */
    @CefMethod
    @Deprecated
    public void autoMatchPlugin(@CefParam("device") Device device, @CefParam("fromMain") Boolean fromMain) {
        // Any running match or batch task is cancelled first, so only the newest task stays in
        // singTonTask.
        cancelTestConnect();
        CefWindow fromDialog;
        String eventName;
        // When fromMain is TRUE, progress goes to the main window as refresh events, and the
        // device is reloaded from the database by id. When it is null or FALSE, progress goes to
        // the current dialog as CONNECT_PLUGIN events.
        if (Boolean.TRUE.equals(fromMain)) {
            fromDialog = JfxCefUtils.getMainWindow();
            eventName = DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText();
            // 获取数据库最新的数据
            device = deviceService.getById(device.getId());
        } else {
            fromDialog = DialogManager.getDialog();
            eventName = DeviceEventEnum.CONNECT_PLUGIN.getText();
        }
        CommandDebugUtil.showCommand(fromDialog);
        // The task is stored before it starts, so a cancel call made right after launch can still
        // find it.
        Task<Void> task = deviceService.autoMatchPluginTask(device, fromDialog, eventName);
        singTonTask.set(task);
        ThreadUtils.run(task);
    }

    /**
     * 取消连接测试
     */
    @CefMethod
    public void cancelTestConnect() {
        // Cancels the stored task and clears the reference; when nothing is stored, the call does
        // nothing.
        Task<Void> task = singTonTask.get();
        if (task != null) {
            task.cancel();
            singTonTask.set(null);
        }
    }

    /**
     * 取消自动扫描
     */
    @CefMethod
    public void cancelAutoSearch() {
        // Same cancel as cancelTestConnect, but the service's search list is cleared even when no
        // task was stored.
        Task<Void> task = singTonTask.get();
        if (task != null) {
            task.cancel();
            singTonTask.set(null);
        }
        deviceService.clearSearchList();
    }

    /**
     * 批量一键匹配
     *
     * @param ids 批量一键匹配设备id列表
     */
    @CefMethod
    public void connectTestBatchHandle(List<String> ids) {
        // The batch task replaces any running single or batch task, and the service builds it from
        // the ids.
        cancelTestConnect();
        Task<Void> task = deviceService.connectTestBatchHandle(ids);
        singTonTask.set(task);
        ThreadUtils.run(task);
    }

    /**
     * 发现设备
     *
     * @param deviceDTO 发现设备设备
     */
    @CefMethod
    @Deprecated
    public void searchIpScope(DeviceDTO deviceDTO) {
        cancelAutoSearch();
    }

    @CefMethod
    public void confirmAddSearchedDevice(Boolean addNotLogin) {
        // The addNotLogin flag goes to the service unchanged, and the main table is refreshed
        // after the discovered devices are added.
        deviceService.confirmAddSearchedDevice(addNotLogin);
        // 通知刷新主页数据
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText()).setDetail(Maps.newHashMap("type", "deviceData")));
    }

    @CefMethod
    public void clickBuried() {
        String id = "pctool/com.prirarix.pctool.ui.workbench/bottom-menu/device-page";
        statisticsService.pv(id, "客户与设备管理");
    }

    /**
     * 埋点-插件匹配类型
     *
     * @param pluginMatch 插件匹配类型
     */
    @CefMethod
    public void buriedPluginMatch(String pluginMatch) {
        // The value is compared with the localized auto-match label; any other value, including
        // null, is counted as a manual match.
        String autoMatch = DeviceNLSMessage.device_auto_match;
        String statMedical = "device-manager/add-device/add/";
        if (autoMatch.equals(pluginMatch)) {
            statisticsService.func("pctool/com.prirarix.pctool.basic/" + statMedical + "auto-match",
                    DeviceNLSMessage.device_add_device_auto_match);
        } else {
            statisticsService.func("pctool/com.prirarix.pctool.basic/" + statMedical + "munual-match",
                    DeviceNLSMessage.device_add_device_manual_match);
        }
    }

    @CefMethod
    public void columnSetting(String columnJson) {
        // Saves the page's column layout as the JSON text it sent; getTableColumns returns the
        // saved setting.
        tableColumnSettingService.save(columnJson);
    }

    @CefMethod
    public String getTableColumns() {
        return tableColumnSettingService.getSetting();
    }

    @CefMethod
    public Integer isLogin() {
        LOGGER.info("current login user:{}", UserUtils.get());
        // Returns 1 only when a session user exists and is not a guest, and 0 otherwise.
        return (UserUtils.get() != null && !UserUtils.isGuest()) ? 1 : 0;
    }

    @CefMethod
    public Integer getUserType() {
        return UserUtils.getUserType().getValue();
    }

    /**
     * 同步配置
     */
    @CefMethod
    public void syncConfigShow() {
        // The sync dialog gets no parameter map, only this handler as its callback target.
        CefDialog dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true,
                new Rect(600, 600), DeviceNLSMessage.device_device_data_roaming,
                "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/sync-config.vue", this);
        DialogManager.setDialog(dialog);
    }

    /**
     * 获取同步开关状态
     */
    @CefMethod
    public Integer getSyncSwitch() {
        // A user with no sync switch set is reported as 0.
        return UserUtils.get().getSyncSwitch() == null ? 0 : UserUtils.get().getSyncSwitch();
    }


    /**
     * 改变同步开关状态
     */
    @CefMethod
    public void changeSyncSwitch(Integer syncSwitch) {
        try {
            // The saved user is updated first and the session copy second, so a failed save leaves
            // the session value unchanged.
            User loginUser = userService.getLoginUser();
            loginUser.setSyncSwitch(syncSwitch);
            userService.saveOrUpdateUser(loginUser);
            UserDto userDto = UserUtils.get();
            userDto.setSyncSwitch(syncSwitch);
            UserUtils.setUser(userDto);
            //通知界面
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.SYNC_EVENT.getText()).setDetail(Maps.newHashMap("status", 3)));
            //开启同步
            dataRoamingService.syncData(true);
        } catch (Exception e) {
            // All failures are logged and swallowed, so the page gets no error back from this
            // call.
            LOGGER.error("changeSyncSwitch error", e);
        }
    }

    /**
     * 获取云端客户列表
     *
     * @return 客户列表
     */
    @CefMethod
    public List<CustomerDTO> getCloudCustomerList() {
        return customerService.getCloudCustomerList();
    }

    /**
     * 上传设备数据
     *
     * @param ids 设备id列表
     * @return 上传结果
     */
    @CefMethod
    public Map<String, String> uploadSyncSwitch(List<String> ids) {
        // An empty list is rejected before any user state changes; a null list throws a
        // NullPointerException at this check.
        if (ids.isEmpty()) {
            throw new BusinessException(DeviceNLSMessage.device_param_error);
        }
        // Uploading turns the sync switch on (1) for the saved user and the session user before
        // the transfer starts.
        User loginUser = userService.getLoginUser();
        loginUser.setSyncSwitch(1);
        userService.saveOrUpdateUser(loginUser);
        UserDto userDto = UserUtils.get();
        userDto.setSyncSwitch(1);
        UserUtils.setUser(userDto);
        //通知界面
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.SYNC_EVENT.getText()).setDetail(Maps.newHashMap("status", 3)));
        // Upload passes mode 1 to the shared transfer method and returns the service's result map
        // to the page.
        return dataRoamingService.uploadOrDownloadDevices(ids, 1);
    }

    /**
     * 下载设备数据
     *
     * @param ids 设备id列表
     */
    @CefMethod
    public void downloadSyncSwitch(List<String> ids) {
        try {
            User loginUser = userService.getLoginUser();
            loginUser.setSyncSwitch(1);
            userService.saveOrUpdateUser(loginUser);
            UserDto userDto = UserUtils.get();
            userDto.setSyncSwitch(1);
            UserUtils.setUser(userDto);
            //通知界面
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.SYNC_EVENT.getText()).setDetail(Maps.newHashMap("status", 3)));
            // Download passes mode 2, and the service's result is discarded.
            dataRoamingService.uploadOrDownloadDevices(ids, 2);
        } catch (Exception e) {
            // As in changeSyncSwitch, failures are only logged, and the caller gets no result or
            // error.
            LOGGER.error("downloadSyncSwitch error", e);
        }
    }

    /**
     * 初始化加载
     */
    @CefMethod
    public Integer initLoadDevices(String activeName) throws IOException {
        // The tab name is passed through, and the service's count is returned; an IOException
        // reaches the caller.
        return dataRoamingService.initLoadDevices(activeName);
    }

    /**
     * 取消同步
     */
    @CefMethod
    public void cancelSync() {
        // Expects the sync dialog to be the registered one, closes it, and then calls syncFeed
        // with true and 2.
        DialogManager.getDialog().requestClose();
        dataRoamingService.syncFeed(true, 2);
    }

    /**
     * 方法说明: 查询客户绑定（云端）的代理列表
     *
     * @param customerId customerId
     * @return 代理列表
     */
    @CefMethod
    public List<MachineAgent> getAgentList(String customerId) {
        // Returns the cloud agents bound to the given customer, as listed by the service.
        return customerService.getAgentList(customerId);
    }

    /**
     * snmp连通性批量检测
     *
     * @param ids ids
     * @return Map
     */
    @CefMethod
    public Map<String, Object> snmpConnectTestBatchHandle(List<String> ids) {

        try {
            return Collections.singletonMap("success", "success");
        } catch (Exception e) {
            LOGGER.error(SNMP_STATUS_UPDATE_FILED, e);
            return Collections.singletonMap("error", SNMP_STATUS_UPDATE_FILED);
        }
    }

    /**
     * device snmp连通测试
     *
     * @param device device
     * @return Map
     */
    @CefMethod
    public Map<String, Object> snmpConnectTestHandle(@CefParam("device") Device device) {
        try {
            return Collections.singletonMap("SUCCESS", DeviceSnmpStatus.UNKNOWN);
        } catch (Exception e) {
            LOGGER.error("snmpConnectTestHandle error", e);
            return Collections.singletonMap("error", SNMP_STATUS_UPDATE_FILED);
        }
    }

    /**
     * 获取设备在区域的角色
     *
     * @return List<DeviceGroupRoleDTO>
     */
    @CefMethod
    public List<DeviceGroupRoleDTO> getDeviceRole() {
        try {
            // Any exception from the service gives an empty list, so the page cannot tell a
            // failure from having no roles.
            return deviceService.getDeviceRole();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
