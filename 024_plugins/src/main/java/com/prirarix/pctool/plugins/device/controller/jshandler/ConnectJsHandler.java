/*
 * Exposes device-login actions to the web page: manual login with a chosen template, automatic
 * template matching, cancellation, batch and IP-range login, and a mask-to-range helper. Each call
 * resets the shared cancel flag in DeviceLoginService before starting, so a cancel from an earlier
 * attempt does not stop the new one. Results go back to the page as CustomEvents on either the
 * dialog held by DialogManager or the main window. Most methods hand the real work to
 * DeviceService.
 */
package com.prirarix.pctool.plugins.device.controller.jshandler;

import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.device.common.constants.DeviceConstants;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.enums.DeviceEventEnum;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.misc.DialogManager;
import com.prirarix.pctool.plugins.device.misc.EventListener;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.template.service.TemplateService;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * js跟java的交互类，负责单点接入，手动登录和自动登录过程相关的js代理
 *
 */

@SuppressWarnings("squid:S1192")
@Creatable
@Singleton
public class ConnectJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectJsHandler.class);
    @Inject
    private DeviceService deviceService;
    @Inject
    private StatisticsService statisticsService;

    /**
     * 手动登录
     *
     * @param templateId 模板Id
     * @param templateName 模板名称
     * @param device 设备信息
     */
    @CefMethod
    public void manualMatchConnection(@CefParam("pluginId") String templateId, @CefParam("pluginName") String templateName,
                                      @CefParam("device") Device device) {
        // Clears the static cancel flag first; if it stayed true from an earlier cancel, the new
        // login would see itself as cancelled.
        DeviceLoginService.setCancelLogin(false);
        String eventName = DeviceEventEnum.CONNECT_PLUGIN.getText();
        
        // 连通性测试
        String id = "pctool/com.prirarix.pctool.basic/device-manager/add-device/add/munual-match/link-test";
        statisticsService.func(id, "pluginName="+templateName, DeviceNLSMessage.device_connect_manual_match_template);

        // The listener is looked up under the same event name that is passed to the service below,
        // so the two stay paired.
        EventListener<String> stringReceivedListener = deviceService.getEventListener(eventName);

        try {
            // The template id is written onto the device before the service call, because the
            // service receives only the device and not the template id.
            device.setPluginId(templateId);
            deviceService.manualMatchConnection(device, stringReceivedListener, eventName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // On any failure the error is logged and a generic message event is sent to the dialog
            // registered in DialogManager, so the page can show it instead of waiting.
            JfxCefUtils.dispatchEvent(DialogManager.getDialog(),
                    new CustomEvent().setModule("device").setEvent(eventName).setDetail(
                            Maps.newHashMap("type", "msg", "msg", DeviceConstants.ERROR_MSG)));
        }
        // 通知主界面刷新设备数据

        JfxCefUtils
                .dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                        .setDetail(Maps.newHashMap("type", "deviceData")));

    }

    /**
     * 取消设备登录
     */
    @CefMethod
    public void cancelManualTestConnection() {
        deviceService.cancelLoginConnection();
    }

    /**
     * 自动匹配模板并登录
     *
     * @param device 设备实体
     */
    @CefMethod
    public void autoMatchTemplate(@CefParam("device") Device device, @CefParam("fromMain") Boolean fromMain) {
        DeviceLoginService.setCancelLogin(false);
        CefWindow fromDialog;
        String eventName;
        // Boolean.TRUE.equals treats a null fromMain as false. From the main window, the device is
        // reloaded by id, so the page only needs to send the id. Results then go to the main
        // window under the main-refresh event rather than to the dialog.
        if (Boolean.TRUE.equals(fromMain)) {
            fromDialog = JfxCefUtils.getMainWindow();
            eventName = DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText();
            device = deviceService.getById(device.getId());
        } else {
            fromDialog = DialogManager.getDialog();
            eventName = DeviceEventEnum.CONNECT_PLUGIN.getText();
        }
        // The device variable may be reassigned above, so a final copy is needed to capture it in
        // the lambda.
        Device finalDevice = device;
        DeviceLoginService.setCancelLogin(false);
        // The matching runs through ThreadUtils.run rather than inline, with the target window and
        // event name fixed before the handoff.
        ThreadUtils.run(() -> deviceService.autoMatchTemplate(finalDevice, fromDialog, eventName));
    }

    /**
     * 取消自动匹配模板
     */
    @CefMethod
    public void cancelAutoMatchTemplate() {
        deviceService.cancelAutoMatchTemplate();
    }


    /**
     * 取消IP扫描
     */
    @CefMethod
    public void cancelIPSearch() {
        deviceService.cancelIPSearch();
    }

    /**
     * 批量连通性测试
     */
    @CefMethod
    public void connectTestBatchHandle(List<String> ids) {
        LOGGER.info("Start batch connectivity test");
        deviceService.loginDeviceBatch(ids);
    }


    /**
     * 按照ip开始段、结束段搜索Ipv4段后批量登录
     */
    @CefMethod
    public void searchIpScope(DeviceDTO deviceDTO) {
        deviceService.searchIpScopeAndLogin(deviceDTO);
    }

    /**
     * 校验掩码计算ipv4地址段
     */
    @CefMethod
    public List<String> calcIpv4ByMask(@CefParam("ipv4") String ipv4, @CefParam("mask") Integer mask) {
        List<String> ipv4List = deviceService.calcIpv4ByMask(ipv4, mask);
        // Reduces the address list to three strings: first, last and count. For a list [a, b, c,
        // d] this gives [a, d, "4"]. The list must be non-empty, because get(0) throws on an empty
        // list.
        return Lists.newArrayList(ipv4List.get(0), ipv4List.get(ipv4List.size() - 1), ipv4List.size() + "");
    }

    @CefMethod
    public boolean checkTemplate() {
        // Reports the uploading state that TemplateService reads statically.
        return TemplateService.isUploading();
    }
}
