/*
 * Adds a per-device action that opens a dialog listing that device's log-collection history. The
 * host calls validate to decide whether the action applies, which asks TaskHistoryService whether
 * any task exists for the device. action then loads the history FXML on the JavaFX thread, hands
 * the device to the view's controller and shows the view in a dialog.
 */
package com.prirarix.pctool.logcollect.extension;

import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.extensionpoint.IDeviceAction;
import com.prirarix.pctool.common.ui.component.dialog.DialogParam;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.logcollect.service.TaskHistoryService;
import com.prirarix.pctool.logcollect.ui.controller.TaskHistoryController;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查看设备日志采集历史功能入口
 */
public class DeviceTaskHistoryAction implements IDeviceAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceTaskHistoryAction.class);

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private TaskHistoryService taskHistoryService;

    @Override
    public String getIcon() {
        return "\uF1DA";
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public void action( DeviceVo deviceVo , IEclipseContext context) {

        // Deferred to the JavaFX application thread because it builds scene nodes and opens a
        // dialog; getController is only set once load has run, so init must follow load.
        Platform.runLater(() -> {
            StackPane stackPane = FxmlLoaderUtils.load(loader , "platform:/plugin/com.prirarix.pctool.logcollect/fxml/task-history.fxml");
            TaskHistoryController controller = loader.getController();
            controller.init(deviceVo);
            DialogUtils.open(new DialogParam().setTitle("日志采集历史").setRegionContent(stackPane));
        });
    }

    @Override
    public String getTooltip() {
        return "日志采集";
    }

    @Override
    public boolean validate(DeviceVo deviceVo) {
        return taskHistoryService.isExistTask(deviceVo);
    }
}
