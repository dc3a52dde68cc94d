/*
 * Backs the supported-products page: it opens the product-list and tips dialogs, gives the
 * template update count, records statistics and still exposes the deprecated list and
 * plugin-import calls. The open dialog is stored in the static slot of DialogManager, which this
 * class's requestClose and the import file dialog both read. Opening one dialog replaces the
 * stored reference to the other.
 */
package com.prirarix.pctool.plugins.device.controller.jshandler;

import com.google.common.collect.Maps;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.common.util.PluginLoaderUtils;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.misc.DialogManager;
import com.prirarix.pctool.plugins.device.pojo.bo.SupportedDeviceDTO;
import com.prirarix.pctool.plugins.template.service.TemplateService;
import com.prirarix.pctool.crt.template.plugin.service.PluginInstaller;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支持设备页面handler
 *
 */
@Creatable
@Singleton
public class SupportJsHanlder implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SupportJsHanlder.class);

    private static final String PLUG = ".plug";

    @Inject
    private TemplateService templateService;

    @Inject
    private StatisticsService statisticsService;

    /**
     * 显示支持产品列表
     */
    @CefMethod
    public void showSupportDialog(String from) {
        // Opened with no parent window, unlike the tips dialog. It is then registered in
        // DialogManager so requestClose and importPlugin can find it.
        CefDialog dialog = CefDialogUtils.openDialog(null, false, new Rect(832, 600),
                DeviceNLSMessage.device_support_product_list, "http://platform/plugin/com.prirarix.pctool.plugins.device/web/device/component/support-device-list.vue", this, null);

        DialogManager.setDialog(dialog);
        
        // 正常打开，调用统计
        String id = "pctool/com.prirarix.pctool.home/quick-entry/support-device";
        // The caller's from value is put into the statistics label, so each entry point is counted
        // separately.
        statisticsService.pv(id, String.format("%s-支持产品列表", from));
    }

    /**
     * 显示使用技巧
     */
    @CefMethod
    public void openTip() {
        CefDialog dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(960, 600),
            DeviceNLSMessage.device_skill, "http://platform/plugin/com.prirarix.pctool.plugins.device/web/help/component/help.vue", this, null);
        // Replaces whatever dialog DialogManager held before.
        DialogManager.setDialog(dialog);
    }

    /**
     * 获取支持设备列表
     *
     * @return 支持的设备列表
     */
    @CefMethod
    @Deprecated
    public List<SupportedDeviceDTO> getSupportDeviceList() {
        return PluginLoaderUtils.getPluginLoaderExt().getSupportDeviceListEx();
    }


    @SuppressWarnings("squid:S1149")
    @CefMethod
    @Deprecated
    public Map<String, Object> importPlugin() {
        // Restricts the file dialog to *.plug files and uses the registered dialog as its owner.
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.plug"}, "PLUG");
        File saveFile = FileDialogUtils.openFileDialog("", DeviceNLSMessage.device_import_inspect_template, typeMap,
                DialogManager.getDialog());
        Map<String, Object> result = Maps.newHashMap();
        // A null file means nothing was chosen. Every failure returns status 0 with a msg, and
        // success returns status 1 with no msg.
        if (null == saveFile) {
            result.put("status", 0);
            result.put("msg", DeviceNLSMessage.device_file_empty);
            return result;
        }
        // The name is checked again because the file-type filter alone does not guarantee the
        // suffix. For example, choosing a.zip returns status 0 with the file-type error.
        if (!saveFile.getName().endsWith(PLUG)) {
            result.put("status", 0);
            result.put("msg", DeviceNLSMessage.device_file_type_error);
            return result;
        }
        try {
            File file = new File(InspectPathUtilsExt.getInspectPluginDir(), saveFile.getName());
            // A plugin file with the same name already in the plugin directory blocks the install,
            // so existing templates are not overwritten.
            if (file.exists()) {
                result.put("status", 0);
                result.put("msg", DeviceNLSMessage.device_template_exist);
                return result;
            }
            PluginInstaller.install(saveFile, InspectPathUtilsExt.getInspectPluginDir());
            result.put("status", 1);
            return result;
        } catch (Exception e) {
            LOGGER.error(DeviceNLSMessage.device_manual_install_template_failed, e);
            result.put("status", 0);
            result.put("msg", DeviceNLSMessage.device_manual_install_template_failed);
            return result;
        }
    }

    /**
     * 模板更新
     */
    @CefMethod
    public int checkUpdate() {
        return templateService.checkUpdate();
    }

    @CefMethod
    public void searchPlugin() {
        // 搜索型号日志
        String id = "pctool/com.prirarix.pctool.basic/support-device/search-model";
        String auditLog = DeviceNLSMessage.device_search_device_model;
        statisticsService.func(id, auditLog);
    }

    @Override
    public Object getCefJavaField(String fieldName) {
        return JfxCefUtils.getFieldFinder(fieldName);
    }

    /**
     * 关闭弹框
     */
    @CefMethod
    public void requestClose() {
        // Does nothing if no dialog is registered. Otherwise it closes the dialog and clears the
        // slot so a later call does not close it again.
        if (DialogManager.getDialog() != null) {
            DialogManager.getDialog().requestClose();
            DialogManager.setDialog(null);
        }
    }


}
