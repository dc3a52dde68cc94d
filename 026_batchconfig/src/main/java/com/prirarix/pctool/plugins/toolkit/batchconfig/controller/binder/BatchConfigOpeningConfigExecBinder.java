/*
 * Controls the dialog that runs a batch opening configuration task and reports its progress. Most
 * page calls are handed to the injected execute service, which holds the current task. configExec
 * and reConfigExec first give the service this dialog's window, then start delivery with the
 * stored parent window. Closing goes through requestClose, which closes at once only when there is
 * no task and asks the page for confirmation while a task is active. cancelTaskAndCloseDialog then
 * cancels and closes, and after each close the parent window receives a refreshTaskList event so
 * its list shows the new task state.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder;

import cn.hutool.core.map.MapUtil;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.utils.CommPortUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningConfigFileDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningTaskDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigOpeningConfigExecuteService;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigOpeningCmdTask;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量开局配置下发执行控制器
 * 
 *
 */
@Creatable
public class BatchConfigOpeningConfigExecBinder extends DefaultCefWindowBinder<CefDialog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigOpeningConfigExecBinder.class);

    /**
     * Page loaded by the view-config dialog that openViewConfigDialog opens.
     */
    private static final String VIEW_CONFIG_PAGE =
            "https://platform/plugin/" + "com.prirarix.pctool.plugins.toolkit.batch_config/web/"
                    + "batch-config/views/opening/view_config.vue";

    /**
     * Window of the list page that opened this dialog; it is set by setParentWindow, passed to the
     * service on each delivery and is where the refreshTaskList event is sent.
     */
    private CefWindow parentWindow;

    @Inject
    private BatchConfigOpeningConfigExecuteService configExecuteService;

    @Inject
    protected StatisticsService statisticsService;

    @CefMethod
    public BatchConfigOpeningTaskDto getTaskInfoByTaskId(String taskId) {
        return configExecuteService.getTaskInfoByTaskId(taskId);
    }

    @CefMethod
    public List<BatchConfigOpeningConfigFileDto> listConfigFileInfoByTaskId(@CefParam("taskId") String taskId,
            @CefParam("desc") Boolean desc) {
        return configExecuteService.listConfigFileInfoByTaskId(taskId, desc);
    }

    @CefMethod
    public String fetchCollectingText() {
        return configExecuteService.fetchCollectingText();
    }

    /** 初始化可用的串口列表 **/
    @CefMethod
    public List<String> initActiveCommPorts() {
        return CommPortUtils.getAvailableCommPorts();
    }

    /**
     * 开始下发
     * 
     * @param taskDto 一级弹窗传入的已选表单项
     */
    @CefMethod
    public void configExec(BatchConfigOpeningTaskDto taskDto) {
        // The service keeps the window between calls, so it is set again on every start.
        // configExec and reConfigExec share one path and differ only in the file id, which is null
        // for a fresh delivery and the chosen file id on redelivery.
        configExecuteService.setCurrentWindow(this.getCurrentWindow());
        configExecuteService.configExec(taskDto, null, parentWindow);
    }

    /**
     * 重新下发
     * 
     * @param taskDto 一级弹窗传入的已选表单项
     */
    @CefMethod
    public void reConfigExec(@CefParam("taskForm") BatchConfigOpeningTaskDto taskDto,
            @CefParam("id") String configFileId) {
        configExecuteService.setCurrentWindow(this.getCurrentWindow());
        configExecuteService.configExec(taskDto, configFileId, parentWindow);
    }

    /**
     * 下发前校验设备是否下线，并刷新设备信息
     * 
     * @param taskDto 设备信息
     */
    @CefMethod
    public String updateDeviceInfo(BatchConfigOpeningTaskDto taskDto) {
        return configExecuteService.updateDeviceInfo(taskDto);
    }

    /**
     * 查看配置开启弹窗
     */
    @CefMethod
    public void openViewConfigDialog(@CefParam("id") String id, @CefParam("fileName") String fileName,
            @CefParam("title") String title, @CefParam("filePath") String filePath) {
        // The view dialog receives the title, file name, path and the config file id as its
        // parameters.
        Map<String, String> map = MapUtil.<String, String>builder("title", title)
                .put("fileName", fileName)
                .put("filePath", filePath)
                .put("id", id)
                .build();
        // DIUtils.inject fills the new binder's injected fields before the dialog uses it; the
        // binder also gets this dialog as its parent window.
        BatchConfigOpeningViewConfigDialogBinder binder =
                DIUtils.inject(new BatchConfigOpeningViewConfigDialogBinder());
        binder.setParentWindow(this.getCurrentWindow());
        // Opens the view page over this dialog at 1232 by 700, using the title both as the window
        // title and as a page parameter.
        CefDialogUtils.openDialog(this.getCurrentWindow(), true, Rect.of(1232, 700), title, VIEW_CONFIG_PAGE, binder,
                map);
    }

    /**
     * 重写dialog绑定类关闭方法用于继续执行与停止执行
     *
     */
    @Override
    @CefMethod
    public void requestClose() {
        // With no task the dialog closes and the list page is told to refresh; with an active task
        // nothing closes and the page is told to show the cancel confirmation instead.
        BatchConfigOpeningCmdTask task = configExecuteService.getTask();
        if (task == null) {
            super.requestClose();
            // 刷新列表页任务状态
            JfxCefUtils.dispatchEvent(this.parentWindow,
                    new CustomEvent().setModule("batch-config-opening").setEvent("refreshTaskList").setDetail(""));
        } else if (task.getState() == BaseTask.State.ACTIVE) {
            // 如果任务正在运行中，则唤起关闭确认弹框
            JfxCefUtils.dispatchEvent(this.getCurrentWindow(),
                    new CustomEvent().setModule("batch-config-opening").setEvent("cancelConfirm").setDetail(""));
        }
    }

    /**
     * 停止执行
     *
     */
    @CefMethod
    public void cancelTaskAndCloseDialog() {
        BatchConfigOpeningCmdTask task = configExecuteService.getTask();
        // A null task is skipped so the dialog still closes when nothing was started; cancel is
        // requested before the close and before the refresh event.
        if (Objects.nonNull(task)) {
            task.cancel();
        }
        // 立即关闭下发弹框
        super.requestClose();
        // 刷新列表页任务状态
        JfxCefUtils.dispatchEvent(this.parentWindow,
                new CustomEvent().setModule("batch-config-opening").setEvent("refreshTaskList").setDetail(""));
    }

    /**
     * 设置父级UI
     * 
     * @param parentWindow 父级UI
     */
    public void setParentWindow(CefWindow parentWindow) {
        this.parentWindow = parentWindow;
    }

    /**
     * 获取父级UI
     * 
     * @return 父级UI
     */
    public CefWindow getParentWindow() {
        return this.parentWindow;
    }
}
