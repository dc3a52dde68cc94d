/*
 * Drives report generation for an inspection task package from the web page. openReport, and
 * exportReport, which calls it, open the package's reports folder when it already holds files;
 * otherwise they open a modal export dialog whose page can query checkInclude and then call
 * makeReport. makeReport runs a ReportBuildTask inside a progress dialog that cancels the task if
 * it is closed while running. currentDialog holds at most one export dialog, is cleared when that
 * dialog is destroyed, and lets requestClose close it.
 */
package com.prirarix.pctool.plugins.inspect.controller.jshandler;

import cn.hutool.core.bean.BeanUtil;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.FileIncludeDto;
import com.prirarix.pctool.plugins.inspect.service.ReportService;
import com.prirarix.pctool.plugins.inspect.service.TaskPackageHistoryService;
import com.prirarix.pctool.plugins.inspect.task.ReportBuildTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InspectReportJsHandler implements CefJavaController {
    public static final String EXPORT_PAGE_PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/inspect/component/export-report.vue";
    @Inject
    private StatisticsService statisticsService;
    @Inject
    private TaskPackageHistoryService packageHistoryService;
    @Inject
    private CustomerDao customerDao;
    @Inject
    private DeviceDao deviceDao;
    @Inject
    private TaskResultDao taskResultDao;

    private final AtomicReference<CefDialog> currentDialog = new AtomicReference<>();

    @CefMethod
    public void openReport(@CefParam("packageId") String packageId) {
        // Existing report content wins: the folder is opened instead of offering to build a new
        // report.
        File reportsDir = existReport(packageId);
        if (reportsDir != null) {
            RuntimeUtils.openDir(reportsDir);
        } else {
            openSetReportDialog(packageId);
        }
    }

    @CefMethod
    public void exportReport(@CefParam("packageId") String packageId) {
        this.openReport(packageId);
    }

    private File existReport(String packageId) {
        // Reports live in a reports folder inside the package's folder under the task packages
        // directory; a folder that exists but is empty counts as no report.
        File packageDir = new File(InspectPathUtilsExt.getTaskPackagesDir(), packageId);
        File reportsDir = new File(packageDir, "reports");
        if (reportsDir.exists() && reportsDir.list().length > 0) {
            return reportsDir;
        }
        return null;
    }

    @CefMethod
    public String checkFreeSpace(String packageId) {
        // Returns an empty string for every package.
        return StringUtils.EMPTY;
    }

    @CefMethod
    public FileIncludeDto checkInclude(String packageId) {
        FileIncludeDto fileIncludeDto = new FileIncludeDto();
        TaskPackageHistory taskPackageHistory = packageHistoryService.selectByPrimaryKey(packageId);
        // With no task results, the returned object keeps the flags it was constructed with.
        List<TaskResult> taskResults = ReportService.getTaskResults(taskPackageHistory.getId());
        if (taskResults.isEmpty()) {
            return fileIncludeDto;
        }
        List<TemplateDto> templateDtoList = taskResults.stream().map(taskResult -> {
            try {
                // Each result's plugin id is looked up as a template; results without a template
                // are dropped by the filter, and a read failure is rethrown as BusinessException,
                // which ends the whole call.
                Optional<TemplateDto> templateById = TemplateBsonDataLoader.getInstance().getTemplateById(taskResult.getAppPluginId());
                return templateById.orElse(null);
            } catch (IOException e) {
                throw new BusinessException(e);
            }
        }).filter(bean -> BeanUtil.isNotEmpty(bean)).collect(Collectors.toList());
        // A flag becomes true when at least one template carries that rule; otherwise it is left
        // as constructed.
        if (templateDtoList.stream().anyMatch(templateDto -> templateDto.getTemplateEntry().getIncludeCbgRule())) {
            fileIncludeDto.setIncludeCbgRule(Boolean.TRUE);
        }
        if (templateDtoList.stream().anyMatch(templateDto -> templateDto.getTemplateEntry().getIncludeKeyWordRule())) {
            fileIncludeDto.setIncludeKeyWordRule(Boolean.TRUE);
        }
        return fileIncludeDto;
    }

    private void openSetReportDialog(String packageId) {
        Map<String, String> params = new HashMap<>(1);
        params.put("packageId", packageId);
        CefWindow mainWindow = JfxCefUtils.getMainWindow();
        // Only one export dialog at a time: while one is open, a further request does nothing.
        CefDialog dialog = currentDialog.get();
        if (dialog != null) {
            return;
        }
        // Modal child of the main window, 550 by 540, receiving the package id as its only
        // parameter.
        dialog = CefDialogUtils.openDialog(mainWindow, true, Rect.of(550, 540),
                InspectNLSMessage.inspect_generate_report,
                EXPORT_PAGE_PAGE,
                this,
                params);
        currentDialog.set(dialog);
        // Clearing the reference on destroy lets the next request open a new dialog.
        dialog.addWindowDestroyEventHandler(event -> currentDialog.set(null));
    }

    @CefMethod
    public void requestClose() {
        CefWindow dialog = currentDialog.get();
        if (dialog != null) {
            dialog.requestClose();
        }
    }

    @CefMethod
    public void makeReport(@CefParam("packageId") String packageId,
                           @CefParam("options") List<String> options,
                           @CefParam("optionsV2") List<String> optionsV2,
                           @CefParam("engineerReport") Set<String> engineerReport,
                           @CefParam("extraFiles") List<String> extraFiles) {
        TaskPackageHistory taskPackageHistory = packageHistoryService.selectByPrimaryKey(packageId);
        // An unknown package id ends the call silently, with no dialog and no statistic.
        if (taskPackageHistory == null) {
            return;
        }
        // 获取客户数据
        Customer customer = StringUtils.isBlank(taskPackageHistory.getCustomerId()) ? null
                : customerDao.getById(taskPackageHistory.getCustomerId());
        ReportBuildTask task = new ReportBuildTask(taskPackageHistory, customer, options, optionsV2, engineerReport, extraFiles, deviceDao);
        CefProgressDialog<Void> dialog = CefProgressDialog.of(true, InspectNLSMessage.inspect_generate_report, task);
        // The task gets a reference to its progress dialog only after creation, because the dialog
        // is built from the task.
        task.setProgressDialog(dialog);
        // Closing the progress window while the task runs cancels it; a task that has finished is
        // left alone.
        dialog.addWindowCloseEventHandler(event -> {
            if (task.isRunning()) {
                task.cancel();
            }
        });
        dialog.open(-1, null);
        // The usage statistic is recorded after the progress dialog has been opened.
        statisticsService.func("pctool/com.prirarix.pctool.inspect/task-list/check-report",
                InspectNLSMessage.inspect_generate_report_in_health_inspection_list);
    }

    @Override
    public Object getCefJavaField(String filedName) {
        // Field lookups from the page are delegated to the shared finder for the given name.
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
