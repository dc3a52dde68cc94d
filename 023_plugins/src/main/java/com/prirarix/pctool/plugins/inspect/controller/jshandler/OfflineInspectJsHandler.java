/*
 * Backs an offline, file-based inspection dialog whose web page calls the @CefMethod methods to
 * list customers and groups, open the dialog, import logs, query matching templates and start the
 * task. The open dialog is kept in one AtomicReference: openOfflineDialog sets it and a
 * window-destroy handler clears it. Every other dialog-facing call reads it, so before opening or
 * after closing those calls get null. The three import methods share one loop per call. It builds
 * an OfflineLogInfoDTO per file, resolves tilde short names, reads device data, looks up template
 * names through setLogTemplate with a per-call cache, and drops files lacking a model or platform,
 * showing one error message if any file was dropped.
 */
package com.prirarix.pctool.plugins.inspect.controller.jshandler;

import cn.hutool.core.io.FileUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;
import com.prirarix.pctool.crt.extension.inspect.entity.IdName;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.service.CustomerService;
import com.prirarix.pctool.plugins.device.service.DeviceGroupService;
import com.prirarix.pctool.plugins.inspect.entity.IdNameCbgRule;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.OfflineInspectConfigDTO;
import com.prirarix.pctool.plugins.inspect.pojo.bo.OfflineLogInfoDTO;
import com.prirarix.pctool.plugins.inspect.service.InspectService;
import com.prirarix.pctool.plugins.inspect.service.OfflineInspectService;
import com.prirarix.pctool.plugins.logconvert.controller.jshandler.LogConvertJsHandler;
import com.prirarix.pctool.plugins.logdesensitize.controller.jshandler.LogDesensitizeJsHandler;
import com.prirarix.pctool.plugins.template.dao.TemplateDao;
import com.prirarix.pctool.plugins.template.entity.Template;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a singleton, one instance and so one currentDialog reference serve every caller, which is why
 * a second open request is ignored while a dialog exists.
 */
@Creatable
@Singleton
public class OfflineInspectJsHandler extends DefaultCefWindowBinder<CefDialog> implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(OfflineInspectJsHandler.class);
    /**
     * Page loaded into the dialog created by openOfflineDialog.
     */
    public static final String PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/inspect/component/inspect-offline.vue";

    /**
     * These localized strings are used as SLF4J message patterns, with the file as argument and
     * the exception last so its stack trace is logged.
     */
    private final static String LOGGER_FAILED_IMPORT_LOG = InspectNLSMessage.inspect_log_import_failed;
    private final static String LOGGER_FAILED_GET_FILENAME  = InspectNLSMessage.inspect_long_filename_fetch_failed;
    /**
     * Shown inside the dialog once per import call when at least one selected file did not produce
     * a result.
     */
    private static final String LOG_IMPORT_FAILED = InspectNLSMessage.inspect_partial_logs_import_failed;
    private static final String LOGGER_IMPORT_LOG_TIMES = InspectNLSMessage.inspect_log_import_time;

    @Inject
    private CustomerService customerService;

    @Inject
    private DeviceGroupService deviceGroupService;

    @Inject
    private InspectService inspectService;

    @Inject
    private OfflineInspectService offlineInspectService;

    @Inject
    private StatisticsService statisticsService;

    @Inject
    private TemplateDao templateDao;

    /**
     * 当前弹窗对象
     */
    private final AtomicReference<CefDialog> currentDialog = new AtomicReference<>();

    @CefMethod
    public List<Customer> loadCustomers() {
        return customerService.listByLoginUser();
    }

    @CefMethod
    public List<DeviceGroup> loadGroups(String customerId) {
        // The customer id is used as the parent id when selecting device groups.
        return deviceGroupService.selectByParentId(customerId);
    }

    @CefMethod
    public void openOfflineDialog() {
        CefDialog dialog = currentDialog.get();
        // Repeated open requests return here while a dialog is still alive, so at most one dialog
        // is opened by this path at a time.
        if (dialog != null) {
            return;
        }
        // Passing this as the controller routes the page's method calls back to this handler; the
        // dialog is 1200 by 621.
        dialog = CefDialogUtils.openDialog(null, true, Rect.of(1200, 621),
                InspectNLSMessage.inspect_file_inspection, PAGE, this,
                CefDialogUtils.PARAM_DEF_WIN_BTN);
        currentDialog.set(dialog);
        setCurrentWindow(dialog);
        dialog.setFieldFinder(JfxCefUtils::getFieldFinder);
        // Clearing the reference on destroy lets the next openOfflineDialog create a fresh dialog
        // and makes later calls see null instead of a dead window.
        dialog.addWindowDestroyEventHandler(event -> {
            currentDialog.set(null);
        });
        statisticsService.pv("inspect-page/top-menu/offline-inspect-btn", "健康体检-新建文件巡检");
    }

    @CefMethod
    public void openScriptDownload() {
        // Looks up the shared script-download handler by class name and opens it with the current
        // dialog as parent; if no dialog is open the parent is null.
        ScriptDownloadPageJsHandler field = (ScriptDownloadPageJsHandler) JfxCefUtils
                .getFieldFinder(ScriptDownloadPageJsHandler.class.getName());
        field.openScriptDownloadWidthParent(currentDialog.get());
        String id = "pctool/com.prirarix.pctool.inspect/add-inspect-task/offline-task";
        statisticsService.pv(id, InspectNLSMessage.inspect_select_inspection_script_button);
    }

    @CefMethod
    public List<OfflineLogInfoDTO> importLogs() {
        Map<String, List<String>> extTypeMap = Maps.newHashMap();
        // One filter entry whose key is "*" and whose patterns accept .logx, .log and .txt files.
        extTypeMap.put("*", Lists.newArrayList("*.logx", "*.log", "*.txt"));
        List<File> files = FileDialogUtils.openMultipleFileDialog("", InspectNLSMessage.inspect_import_log,
                extTypeMap, currentDialog.get());

        // A cancelled or empty selection returns an empty list without showing the failure
        // message.
        if (CollectionUtils.isEmpty(files)) {
            return Collections.emptyList();
        }
        long start = System.currentTimeMillis();
        List<OfflineLogInfoDTO> logs = new ArrayList<>(files.size());
        // Caches template id to name for this call only, so several files naming the same template
        // cost one database query.
        Map<String, String> templateMap = new HashMap<>();
        for(File file: files) {
            OfflineLogInfoDTO info = new OfflineLogInfoDTO();
            info.setName(file.getName());
            info.setPath(file.getAbsolutePath());
            info.setSize(FileUtil.readableFileSize(file.length()));
            String fileName = info.getName();
            // Names containing a tilde are treated as Windows 8.3 short names and replaced by the
            // canonical long name and path; .logx names skip this step.
            if (fileName.contains("~") && !fileName.endsWith(".logx")) {
                // 短文件名, 通过Canonical File获取真实文件名和路径
                File canonicalFile;
                try {
                    canonicalFile = file.getCanonicalFile();
                } catch (IOException e) {
                    LOGGER.error(LOGGER_FAILED_GET_FILENAME, file, e);
                    // Skipping here drops the file, so it counts as a failure in the size check
                    // after the loop.
                    continue;
                }
                // From here fileName is the resolved name, so the .logx test below checks the long
                // name.
                fileName = canonicalFile.getName();
                info.setName(fileName);
                info.setPath(canonicalFile.getPath());
            }
            if (fileName.endsWith(".logx")) {
                // The .logx file is read as a LogMap whose extended string attributes carry
                // template and device fields; try-with-resources closes it even when the loop
                // continues or throws.
                try (LogMap logMap = LogMapFactory.loadMap(file, true)) {
                    String pluginId = logMap.getExtended("string.customizedTemplateId");
                    // A customized template id wins: its name is read from the file itself, no
                    // database lookup happens, and hasXLogTemplate is flagged.
                    if (StringUtils.isNotBlank(pluginId)) {
                        info.setHasXLogTemplate(true);
                        // 日志自建模板
                        info.setTemplate(new IdName(pluginId, logMap.getExtended("string.customizedTemplateName")));
                    } else {
                        // 导入的是已有模板
                        pluginId = logMap.getExtended("string.templateId");
                        // Otherwise a standard template id is resolved to a name through the
                        // database cache; an unknown id leaves the template unset.
                        if (StringUtils.isNotBlank(pluginId)) {
                            setLogTemplate(templateMap, info, pluginId);
                        }
                    }

                    String software = logMap.getExtended("string.deviceSoftwareVersion");
                    String model = logMap.getExtended("string.deviceModel");
                    // The platform is derived from the software version; a blank platform or model
                    // drops the file, and the continue still closes the LogMap.
                    String platform = CrtUtils.getPlatform(software);
                    if(StringUtils.isBlank(platform) || StringUtils.isBlank(model)) {
                        continue;
                    }
                    // Strips a leading "RG-" so, for example, "RG-ABC" becomes "ABC" before
                    // building the DevicePlatform.
                    model = model.startsWith("RG-") ? model.substring(3) : model;
                    info.setDeviceSoftwareVersion(software);
                    info.setDevicePlatform(new DevicePlatform(model, platform));
                    // The .logx branch sets an empty charset and no device name.
                    info.setCharset("");
                    logs.add(info);
                } catch (Exception e) {
                    LOGGER.error(LOGGER_FAILED_IMPORT_LOG, file, e);
                }
            } else {
                try {
                    // Plain .log and .txt files are parsed by CrtUtils.getDeviceInfo, which
                    // supplies the template id, model, version, charset and device name.
                    DeviceInfo deviceInfo = CrtUtils.getDeviceInfo(file);
                    if (StringUtils.isNotBlank(deviceInfo.getTemplateId())) {
                        setLogTemplate(templateMap, info, deviceInfo.getTemplateId());
                    }
                    String model = deviceInfo.getModel();
                    String platform = CrtUtils.getPlatform(deviceInfo.getSoftwareVersion());
                    if (StringUtils.isBlank(platform) || StringUtils.isBlank(model)) {
                        continue;
                    }
                    model = model.startsWith("RG-") ? model.substring(3) : model;
                    info.setDeviceSoftwareVersion(deviceInfo.getSoftwareVersion());
                    info.setDevicePlatform(new DevicePlatform(model, platform));
                    info.setCharset(deviceInfo.getCharset());
                    info.setDeviceName(deviceInfo.getName());
                    logs.add(info);
                } catch (Exception e) {
                    LOGGER.error(LOGGER_FAILED_IMPORT_LOG, file, e);
                }
            }
        }
        // Partial results are still returned: for example, with 5 files selected and 4 parsed, the
        // message is shown and the 4 entries are returned.
        if(logs.size() != files.size()) {
            CefDialogUtils.showInnerMessage(currentDialog.get(), LOG_IMPORT_FAILED, "error");
        }
        // Logs the elapsed milliseconds for the whole import.
        LOGGER.info(LOGGER_IMPORT_LOG_TIMES, System.currentTimeMillis() - start);
        return logs;
    }

    private void setLogTemplate(Map<String, String> templateMap, OfflineLogInfoDTO info, String pluginId) {
        // computeIfAbsent queries the Template name once per id; when the mapping returns null,
        // HashMap stores nothing, so an id with no matching template is queried again for each
        // file carrying it.
        String name = templateMap.computeIfAbsent(pluginId, id -> {
            List<Template> templates = templateDao.createLambdaQuery()
                    .andEq(Template::getId, id)
                    .select(Template::getName);
            // Only the first returned row's name is used.
            if (!templates.isEmpty()) {
                Template template = templates.get(0);
                return template.getName();
            }
            return null;
        });
        // With no name found, the DTO keeps no template.
        if (name != null) {
            templateMap.put(pluginId, name);
            info.setTemplate(new IdName(pluginId, name));
        }
    }

    @CefMethod
    public Map<String, Set<IdNameCbgRule<String>>> listTemplatesByModelsMap(
            @CefParam("models") List<DevicePlatform> models,
            @CefParam("isAllMatch") boolean isAllMatch
    ) {
        // Both template queries pass the page's models and isAllMatch flag unchanged to
        // InspectService; this one returns a map of sets, the next a single set.
        return inspectService.listTemplatesByModelsMap(models, isAllMatch);
    }

    @CefMethod
    public Set<IdNameCbgRule<String>> listTemplatesByModels(
            @CefParam("models") List<DevicePlatform> models,
            @CefParam("isAllMatch") boolean isAllMatch
    ) {
        return inspectService.listTemplatesByModels(models, isAllMatch);
    }

    @CefMethod
    public void startOfflineInspect(OfflineInspectConfigDTO config) {
        // Loading is shown before the task is created and cleared only on failure; on success the
        // dialog is closed instead.
        CefDialogUtils.showLoading(currentDialog.get(), true);
        try {
            offlineInspectService.createOfflineInspect(config);
            // The close and the statistics call run only after createOfflineInspect returns
            // without throwing.
            requestClose();
            String func = "pctool/com.prirarix.pctool.inspect/add-inspect-task/offline-task/start-task";
            statisticsService.func(func, InspectNLSMessage.inspect_file_inspection_task_started);
        } catch(Exception e) {
            CefDialogUtils.showLoading(currentDialog.get(), false);
            // The exception message is shown in an alert inside the dialog, which stays open so
            // the user can adjust and retry.
            CefDialogUtils.showInnerAlert(currentDialog.get(), InspectNLSMessage.inspect_error, e.getMessage(), "error");
        }
    }

    @CefMethod
    public void gotoInspectModule() {
        // The same localized string fills moduleName, path and key of the module jump event.
        HashMap<String, Object> params = new HashMap<>();
        params.put("moduleName", InspectNLSMessage.inspect_health_checkup);
        params.put("path", InspectNLSMessage.inspect_health_checkup);
        params.put("key", InspectNLSMessage.inspect_health_checkup);
        JfxCefUtils.dispatchEvent(new CustomEvent("module", "jump", params));
    }

    @CefMethod
    public void requestClose() {
        CefWindow dialog = currentDialog.get();
        // Closing is a no-op when no dialog is open; the destroy handler then clears the
        // reference.
        if (dialog != null) {
            dialog.requestClose();
        }
    }

    @CefMethod
    public List<OfflineLogInfoDTO> importConvertedLogs() {
        // Takes files produced by the log conversion handler instead of a file dialog; every file,
        // .logx included, goes through getDeviceInfo, since there is no LogMap branch here.
        List<File> files = LogConvertJsHandler.getConvertedFiles();
        // No converted files gives an empty list without any message.
        if (CollectionUtils.isEmpty(files)) {
            return Collections.emptyList();
        }
        long start = System.currentTimeMillis();
        List<OfflineLogInfoDTO> logs = new ArrayList<>(files.size());
        Map<String, String> templateMap = new HashMap<>();
        for(File file: files) {
            OfflineLogInfoDTO info = new OfflineLogInfoDTO();
            info.setName(file.getName());
            info.setPath(file.getAbsolutePath());
            info.setSize(FileUtil.readableFileSize(file.length()));
            String fileName = info.getName();
            if (fileName.contains("~") && !fileName.endsWith(".logx")) {
                // 短文件名, 通过Canonical File获取真实文件名和路径
                File canonicalFile;
                try {
                    canonicalFile = file.getCanonicalFile();
                } catch (IOException e) {
                    LOGGER.error(LOGGER_FAILED_GET_FILENAME, file, e);
                    continue;
                }
                fileName = canonicalFile.getName();
                info.setName(fileName);
                info.setPath(canonicalFile.getPath());
            }
            try {
                DeviceInfo deviceInfo = CrtUtils.getDeviceInfo(file);
                if (StringUtils.isNotBlank(deviceInfo.getTemplateId())) {
                    setLogTemplate(templateMap, info, deviceInfo.getTemplateId());
                }
                String model = deviceInfo.getModel();
                String platform = CrtUtils.getPlatform(deviceInfo.getSoftwareVersion());
                if (StringUtils.isBlank(platform) || StringUtils.isBlank(model)) {
                    continue;
                }
                model = model.startsWith("RG-") ? model.substring(3) : model;
                // In this path only platform, charset and device name are set from the device
                // info; no software version is written to the DTO.
                info.setDevicePlatform(new DevicePlatform(model, platform));
                info.setCharset(deviceInfo.getCharset());
                info.setDeviceName(deviceInfo.getName());
                logs.add(info);
            } catch (Exception e) {
                LOGGER.error(LOGGER_FAILED_IMPORT_LOG, file, e);
            }
        }
        // As in importLogs, one message covers any number of dropped files and the parsed ones are
        // still returned.
        if(logs.size() != files.size()) {
            CefDialogUtils.showInnerMessage(currentDialog.get(), LOG_IMPORT_FAILED, "error");
        }
        LOGGER.info(LOGGER_IMPORT_LOG_TIMES, System.currentTimeMillis() - start);
        return logs;
    }

    @CefMethod
    public List<OfflineLogInfoDTO> importDesensitizedLogs() {
        // Takes files produced by the desensitizing handler and runs the same per-file steps as
        // importConvertedLogs.
        List<File> files = LogDesensitizeJsHandler.getDesensitizedFiles();
        if (CollectionUtils.isEmpty(files)) {
            return Collections.emptyList();
        }
        long start = System.currentTimeMillis();
        List<OfflineLogInfoDTO> logs = new ArrayList<>(files.size());
        Map<String, String> templateMap = new HashMap<>();
        for(File file: files) {
            OfflineLogInfoDTO info = new OfflineLogInfoDTO();
            info.setName(file.getName());
            info.setPath(file.getAbsolutePath());
            info.setSize(FileUtil.readableFileSize(file.length()));
            String fileName = info.getName();
            // Tilde names are resolved to their long form before parsing, and a failed resolution
            // drops the file.
            if (fileName.contains("~") && !fileName.endsWith(".logx")) {
                File canonicalFile;
                try {
                    canonicalFile = file.getCanonicalFile();
                } catch (IOException e) {
                    LOGGER.error(LOGGER_FAILED_GET_FILENAME, file, e);
                    continue;
                }
                fileName = canonicalFile.getName();
                info.setName(fileName);
                info.setPath(canonicalFile.getPath());
            }
            try {
                DeviceInfo deviceInfo = CrtUtils.getDeviceInfo(file);
                if (StringUtils.isNotBlank(deviceInfo.getTemplateId())) {
                    setLogTemplate(templateMap, info, deviceInfo.getTemplateId());
                }
                String model = deviceInfo.getModel();
                String platform = CrtUtils.getPlatform(deviceInfo.getSoftwareVersion());
                // A blank platform or model drops the file without logging, unlike the exception
                // path below.
                if (StringUtils.isBlank(platform) || StringUtils.isBlank(model)) {
                    continue;
                }
                model = model.startsWith("RG-") ? model.substring(3) : model;
                info.setDevicePlatform(new DevicePlatform(model, platform));
                info.setCharset(deviceInfo.getCharset());
                info.setDeviceName(deviceInfo.getName());
                logs.add(info);
            } catch (Exception e) {
                LOGGER.error(LOGGER_FAILED_IMPORT_LOG, file, e);
            }
        }
        // Dropped files, whether from resolution, missing fields or exceptions, trigger a single
        // error message.
        if(logs.size() != files.size()) {
            CefDialogUtils.showInnerMessage(currentDialog.get(), LOG_IMPORT_FAILED, "error");
        }
        LOGGER.info(LOGGER_IMPORT_LOG_TIMES, System.currentTimeMillis() - start);
        return logs;
    }

}
