/*
 * Shows the task history of one device. The FXML-driven init sets up the table cells, and
 * init(DeviceVo) must then be called to fill the name, IP and model labels and to load the
 * device's tasks from TaskHistoryService. The state column colours its text by state, and each
 * row's operate column holds two buttons: one opens a dialog listing that task's commands, the
 * other opens the task's log folder on disk. The log button builds its path from the stored
 * device, so it relies on init(DeviceVo) having run first.
 */
package com.prirarix.pctool.toolkit.config.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.toolkit.config.service.TaskHistoryService;
import com.prirarix.pctool.toolkit.config.ui.component.dialog.ConfigDialogUtils;
import com.prirarix.pctool.toolkit.config.vo.TaskHistoryWithDeviceVo;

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

public class TaskHistoryController extends BaseFxController {

    /**
     * Passed to ConfigDialogUtils so it can load the command dialog's FXML.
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

    private DeviceVo deviceVo;

    @FXML
    private StackPane mainStackPane;

    @Inject
    private TaskHistoryService taskHistoryService;


    @Override
    public void init(URL location, ResourceBundle resources) {
        initTableView();
    }

    /**
     * 初始化数据
     *
     * @param deviceVo 设备对象
     */
    public void init(DeviceVo deviceVo) {
        // The device is kept because the log buttons read its id when building the folder path.
        this.deviceVo = deviceVo;

        name.setText(this.deviceVo.getName());
        ip.setText(this.deviceVo.getIp());
        model.setText(this.deviceVo.getModel());

        List<TaskHistoryWithDeviceVo> taskVoList = taskHistoryService.getTaskList(deviceVo);
        ObservableList<TaskHistoryWithDeviceVo> taskObservableList = FXCollections.observableArrayList(taskVoList);
        tableView.setItems(taskObservableList);

    }

    /**
     * 初始化表格相关属性
     */
    @SuppressWarnings("unchecked")
    private void initTableView() {
        // Columns are matched by fx:id; only operate and state get custom cells, and every other
        // column uses the shared property binding.
        ObservableList<TableColumn<TaskHistoryWithDeviceVo, ?>> observableList = tableView.getColumns();
        for (TableColumn<TaskHistoryWithDeviceVo, ?> columnItem : observableList) {
            if ("operate".equals(columnItem.getId())) {
                tableOperateColumnBinding(columnItem);
            } else if ("state".equals(columnItem.getId())) {
                historyTableStateColumnBinding(columnItem);
            } else {
                TableUtils.bindingProperty(columnItem);
            }
        }
    }

    /**
     * 历史表格状态列绑定
     *
     * @param columnItem 列
     */
    @SuppressWarnings("unchecked")
    private void historyTableStateColumnBinding(TableColumn<TaskHistoryWithDeviceVo, ?> columnItem) {
        TableColumn<TaskHistoryWithDeviceVo, Object> col = (TableColumn<TaskHistoryWithDeviceVo, Object>) columnItem;
        col.setCellFactory(column -> {
            return new TableCell<TaskHistoryWithDeviceVo, Object>() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    TaskHistoryWithDeviceVo taskHistoryWithDeviceVo = (TaskHistoryWithDeviceVo) getTableRow().getItem();

                    // Both the cell value and the row item must be present; otherwise the cell is
                    // cleared so a reused cell does not keep old text.
                    if (item == null || empty || taskHistoryWithDeviceVo == null) {
                        setText(null);
                        setStyle("");
                        setGraphic(null);
                        return;
                    }
                    String stateText = taskHistoryWithDeviceVo.getState();
                    Text text = new Text(stateText);
                    text.getStyleClass().add("de-sai-hei-bold");
                    // Known states get a colour: blue for 正常完成, orange for 完成(有异常设备), grey for
                    // 已取消; any other state keeps the default fill.
                    if ("正常完成".equals(taskHistoryWithDeviceVo.getState())) {
                        text.setFill(Color.rgb(85, 153, 244));
                    } else if ("完成(有异常设备)".equals(taskHistoryWithDeviceVo.getState())) {
                        text.setFill(Color.ORANGE);
                    } else if ("已取消".equals(taskHistoryWithDeviceVo.getState())) {
                        text.setFill(Color.GRAY);
                    }

                    setGraphic(text);
                    setAlignment(Pos.CENTER);

                }
            };
        });

        // Without this value factory the cell item would stay null and updateItem would always
        // clear the cell.
        col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
    }

    @SuppressWarnings("unchecked")
    private void tableOperateColumnBinding(TableColumn<TaskHistoryWithDeviceVo, ?> columnItem) {
        // No cell value factory is set, so the buttons depend only on the row item; a cell with no
        // row item clears its graphic.
        TableColumn<TaskHistoryWithDeviceVo, Object> col = (TableColumn<TaskHistoryWithDeviceVo, Object>) columnItem;
        col.setCellFactory(column -> {
            return new TableCell<TaskHistoryWithDeviceVo, Object>() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    TaskHistoryWithDeviceVo taskHistoryWithDeviceVo = (TaskHistoryWithDeviceVo) getTableRow().getItem();
                    if (taskHistoryWithDeviceVo == null) {
                        setGraphic(null);
                        return;
                    }
                    HBox hBox = createOperateCell(taskHistoryWithDeviceVo);
                    setGraphic(hBox);
                    setAlignment(Pos.CENTER);
                }
            };
        });
    }

    /**
     * 创建操作按钮
     *
     * @param taskHistoryWithDeviceVo 任务历史对象
     * @return HBox 创建按钮实体
     */
    private HBox createOperateCell(TaskHistoryWithDeviceVo taskHistoryWithDeviceVo) {
        if (Objects.isNull(taskHistoryWithDeviceVo)) {
            return null;
        }
        HBox hBox = new HBox();

        // 查看命令按钮
        JFXButton commandBtn = new JFXButton("\uf120");
        commandBtn.setTooltip(new Tooltip("配置命令"));
        commandBtn.getStyleClass().addAll("font-awesome", "icon");
        commandBtn.setCursor(Cursor.HAND);
        commandBtn.setOnAction(event -> {
            // Commands are joined with CRLF so each shows on its own line; for example [show
            // version, exit] becomes two lines.
            String commandStr = String.join("\r\n", taskHistoryWithDeviceVo.getTaskResult().getCommandList());
            JFXAlert<Void> dialog = ConfigDialogUtils.infoWithFxml(loader, "查看命令",
                    "platform:/plugin/com.prirarix.pctool.toolkit.config/fxml/command.fxml");
            // The text area is found by its node id inside the loaded dialog, so the FXML must
            // keep the id commandInput.
            TextArea textArea = (TextArea) dialog.getDialogPane().lookup("#commandInput");
            textArea.setText(commandStr);
        });

        // 查看日志按钮
        JFXButton logBtn = new JFXButton("\uf0f6");
        logBtn.setTooltip(new Tooltip("查看日志"));
        logBtn.getStyleClass().addAll("font-awesome", "icon");
        logBtn.setCursor(Cursor.HAND);
        logBtn.setOnAction(event -> {
            // Shows the loading mask over the main pane before the folder is opened.
            LoadingUtils.show(mainStackPane, 2000L);
            // Log folder layout: user dir, device-config, task-device, device id, task package id,
            // config; for device "d1" and package "p1" that is
            // .../device-config/task-device/d1/p1/config.
            String logPath = InspectPathUtilsExt.getUserDir() + "/device-config/task-device/" + deviceVo.getId() + "/"
                    + taskHistoryWithDeviceVo.getTaskResult().getTaskPackageId() + "/config";
            RuntimeUtils.openDir(new File(logPath));
        });

        hBox.getChildren().addAll(commandBtn, logBtn);
        hBox.setAlignment(Pos.CENTER);
        hBox.setSpacing(15);
        return hBox;
    }
}
