/*
 * Backs the dialog where the user creates a batch opening configuration task. The page can list
 * serial ports and import text configuration files through a native dialog, which the injected
 * create service turns into file records. It can preview a file in a view dialog and finally
 * submits the form and files to createTask. The parent window stored by setParentWindow is passed
 * to the service on creation.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder;

import cn.hutool.core.map.MapUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.crt.utils.CommPortUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningConfigFileDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningTaskDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigOpeningCreateTaskService;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量开局配置下发，创建任务弹框绑定类
 * 
 *
 */
@Creatable
public class BatchConfigOpeningCreateTaskBinder extends DefaultCefWindowBinder<CefDialog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigOpeningCreateTaskBinder.class);

    /**
     * Same view page that the execute dialog opens for a delivered file.
     */
    private static final String VIEW_CONFIG_PAGE =
            "https://platform/plugin/" + "com.prirarix.pctool.plugins.toolkit.batch_config/web/"
                    + "batch-config/views/opening/view_config.vue";

    @Inject
    private BatchConfigOpeningCreateTaskService createTaskService;

    @Inject
    protected StatisticsService statisticsService;

    /**
     * Window of the page that opened this dialog; createTask passes it to the service.
     */
    protected CefWindow parentWindow;

    /**
     * 查看配置开启弹窗
     */
    @CefMethod
    public void openViewConfigDialog(@CefParam("fileName") String fileName, @CefParam("title") String title,
            @CefParam("filePath") String filePath) {
        // Only title, file name and path are passed here; unlike the execute dialog there is no
        // file id, and the view binder gets no parent window.
        Map<String, String> map = MapUtil.<String, String>builder("title", title)
                .put("fileName", fileName)
                .put("filePath", filePath)
                .build();
        // DIUtils.inject fills the new binder's injected fields before the dialog uses it.
        BatchConfigOpeningViewConfigDialogBinder binder =
                DIUtils.inject(new BatchConfigOpeningViewConfigDialogBinder());
        CefDialogUtils.openDialog(this.getCurrentWindow(), true, Rect.of(1232, 700), title, VIEW_CONFIG_PAGE, binder,
                map);
    }

    /** 初始化可用的串口列表 **/
    @CefMethod
    public List<String> initActiveCommPorts() {
        return CommPortUtils.getAvailableCommPorts();
    }

    /**
     * 导入配置文件
     */
    @CefMethod
    public List<BatchConfigOpeningConfigFileDto> uploadFile() {
        // The filter map puts both .txt and .text under the key "*".
        Map<String, List<String>> extTypeMap = Maps.newHashMap();
        extTypeMap.put("*", Lists.newArrayList("*.txt", "*.text"));
        List<File> files = FileDialogUtils.openMultipleFileDialog("",
                BatchConfigNLSMessage.batch_config_import_config_file, extTypeMap, getCurrentWindow());
        // The chosen files go to the service as the dialog returned them, together with this
        // window, and the service builds the records the page shows.
        return createTaskService.getConfigFileList(files, this.getCurrentWindow());
    }

    /**
     * 创建任务
     * 
     * @param taskDto 任务信息
     * @param configFileDtos 配置文件信息
     */
    @CefMethod
    public void createTask(@CefParam("taskForm") BatchConfigOpeningTaskDto taskDto,
            @CefParam("configFileInfo") List<BatchConfigOpeningConfigFileDto> configFileDtos) {
        // A false result keeps the dialog open and shows the creation-failed message as an error;
        // true closes this dialog through requestClose.
        boolean flag = createTaskService.createTask(parentWindow, taskDto, configFileDtos);
        if (!flag) {
            // 创建失败
            CefDialogUtils.showInnerMessage(this.getCurrentWindow(),
                    BatchConfigNLSMessage.batch_config_task_creation_failed, "error");
        } else {
            this.requestClose();
        }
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
