/*
 * Shows one device's log-collection history: its name, IP and model in labels, and its past tasks
 * in a table. init(URL, ResourceBundle) only sets up the columns; the caller must then call
 * init(DeviceVo), which stores the device, fills the labels and loads the rows from
 * TaskHistoryService. Each row's state text is coloured by its value. An operate column holds two
 * buttons: one opens a dialog listing the task's commands, and the other opens the task's log
 * folder, whose path is built from the stored device's id.
 */
package com.prirarix.pctool.logcollect.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.logcollect.service.TaskHistoryService;
import com.prirarix.pctool.logcollect.vo.TaskHistoryWithDeviceVo;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;

/**
 * 显示设备历史信息Controller
 *
 */
public class TaskHistoryController extends BaseFxController {

    /**
     * This injected loader is passed to DialogUtils to load the command dialog's FXML.
     */
    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @FXML
    private Label name;

    @FXML
    private Label ip;

    @FXML
    private Label model;

    @FXML
    private TableView<TaskHistoryWithDeviceVo> tableView;

    /**
     * Set by init(DeviceVo) and read by the log button to build the folder path.
     */
    private DeviceVo deviceVo;

    @FXML
    private StackPane mainStackPane;

    @Inject
    private TaskHistoryService taskHistoryService;

    @Override
    public void init(URL location, ResourceBundle resources) {
        // 绑定表格数据
        initTableView();
    }

    /**
     * 由调用页面传递参数 DeviceVo 初始化操作
     */
    public void init(DeviceVo deviceVo) {
        // Each call stores the device and replaces the table rows with a new observable list of
        // that device's tasks.
        this.deviceVo = deviceVo;
        name.setText(this.deviceVo.getName());
        ip.setText(this.deviceVo.getIp());
        model.setText(this.deviceVo.getModel());
        // 通过设备信息获取任务列表
        List<TaskHistoryWithDeviceVo> taskVoList = taskHistoryService.getTaskList(deviceVo);
        ObservableList<TaskHistoryWithDeviceVo> taskObservableList = FXCollections.observableArrayList(taskVoList);
        tableView.setItems(taskObservableList);
    }

    private void initTableView() {
        ObservableList<TableColumn<TaskHistoryWithDeviceVo, ?>> observableList = tableView.getColumns();
        for (TableColumn<TaskHistoryWithDeviceVo, ?> columnItem : observableList) {
            // Columns are dispatched by fx:id: operate gets buttons, state gets coloured text, and
            // the rest get the generic property binding.
            if ("operate".equals(columnItem.getId())) {
                tableOperateColumnBinding(columnItem);
            } else if ("state".equals(columnItem.getId())) {
                // 绑定任务状态
                historyTableStateColumnBinding(columnItem);
            } else {
                // 绑定属性
                TableUtils.bindingProperty(columnItem);
            }
        }
    }

    private void historyTableStateColumnBinding(TableColumn<TaskHistoryWithDeviceVo, ?> columnItem) {
        TableColumn<TaskHistoryWithDeviceVo, Object> col = (TableColumn<TaskHistoryWithDeviceVo, Object>)columnItem;

        // 根据任务状态显示不同颜色的文本
        col.setCellFactory(column -> new TableCell<TaskHistoryWithDeviceVo, Object>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // The colour is chosen from the row's own state text, but item must also be
                // non-null, so a row whose state value is null shows nothing.
                TaskHistoryWithDeviceVo taskHistoryWithDeviceVo = getTableRow().getItem();
                if (item != null && !empty && taskHistoryWithDeviceVo != null) {
                    String stateText = taskHistoryWithDeviceVo.getState();
                    Text text = new Text(stateText);
                    text.getStyleClass().add("de-sai-hei-bold");
                    // Three fixed state strings get blue, orange or grey text; any other state
                    // keeps the default fill of Text.
                    if ("正常完成".equals(taskHistoryWithDeviceVo.getState())) {
                        text.setFill(Color.rgb(85, 153, 244));
                    } else if ("完成(有异常设备)".equals(taskHistoryWithDeviceVo.getState())) {
                        text.setFill(Color.ORANGE);
                    } else if ("已取消".equals(taskHistoryWithDeviceVo.getState())) {
                        text.setFill(Color.GRAY);
                    }
                    setGraphic(text);
                    setAlignment(Pos.CENTER);
                } else {
                    setText(null);
                    setStyle("");
                    setGraphic(null);
                }
            }
        });
        // The value factory reads the property named by the column id.
        col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
    }

    private void tableOperateColumnBinding(TableColumn<TaskHistoryWithDeviceVo, ?> columnItem) {
        TableColumn<TaskHistoryWithDeviceVo, Object> col = (TableColumn<TaskHistoryWithDeviceVo, Object>)columnItem;
        col.setCellFactory(column -> new TableCell<TaskHistoryWithDeviceVo, Object>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // No value factory is set for this column, so the cell relies on the row's item
                // rather than item, and it clears its graphic on empty rows.
                TaskHistoryWithDeviceVo taskHistoryWithDeviceVo = getTableRow().getItem();
                if (taskHistoryWithDeviceVo == null) {
                    setGraphic(null);
                    return;
                }
                HBox hBox = createOperateCell(taskHistoryWithDeviceVo);
                setGraphic(hBox);
                setAlignment(Pos.CENTER);
            }
        });
    }

    private HBox createOperateCell(TaskHistoryWithDeviceVo taskHistoryWithDeviceVo) {
        // Null input yields null, although updateItem already screens out null rows before calling
        // this.
        if (Objects.isNull(taskHistoryWithDeviceVo)) {
            return null;
        }
        HBox hBox = new HBox();
        JFXButton commandBtn = new JFXButton("\uf120");
        commandBtn.setTooltip(new Tooltip("采集命令"));
        commandBtn.getStyleClass().addAll("font-awesome", "icon");
        commandBtn.setCursor(Cursor.HAND);
        commandBtn.setOnAction(event -> {
            // 查看该任务下所有的命令
            String commandStr = String.join("\r\n", taskHistoryWithDeviceVo.getTaskResult().getCommandList());
            JFXAlert<Void> dialog = DialogUtils.infoWithFxml(loader, "查看命令",
                "platform:/plugin/com.prirarix.pctool.logcollect/fxml/command.fxml");
            // The TextArea is found by the fx:id commandInput, the same field that
            // CommandController uses in command.fxml.
            TextArea textArea = (TextArea)dialog.getDialogPane().lookup("#commandInput");
            textArea.setText(commandStr);
        });
        JFXButton logBtn = new JFXButton("\uf0f6");
        logBtn.setTooltip(new Tooltip("查看日志"));
        logBtn.getStyleClass().addAll("font-awesome", "icon");
        logBtn.setCursor(Cursor.HAND);
        logBtn.setOnAction(event -> {
            // Shows the loading mask over mainStackPane before the folder is handed to the system.
            LoadingUtils.show(mainStackPane, 2000L);
            // Path layout: user dir/log-collect/task-device/<device id>/<task package id>/log; for
            // example, device 12 with package 34 gives .../task-device/12/34/log.
            String logPath = InspectPathUtilsExt.getUserDir() + "/log-collect/task-device/" + deviceVo.getId() + "/"
                + taskHistoryWithDeviceVo.getTaskResult().getTaskPackageId()
                + "/log";
            // The deviceVo used in the path is the one given to init(DeviceVo); only the package
            // id comes from the row's task result.
            RuntimeUtils.openDir(new File(logPath));
        });

        hBox.getChildren().addAll(commandBtn, logBtn);
        hBox.setAlignment(Pos.CENTER);
        // The two buttons sit centred with 15 pixels between them.
        hBox.setSpacing(15);
        return hBox;
    }
}
