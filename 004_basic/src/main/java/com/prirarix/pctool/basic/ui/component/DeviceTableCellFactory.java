/*
 * Builds the cells of the device table, rendering each one by its column id or by its value's
 * type, and wires in drag-and-drop and checkbox selection. In each cell from call, updateItem
 * picks the rendering. The operate column gets a box from the function registered through
 * createOperateCellCallback. lastState gets a coloured label, customerName shows the group name,
 * and other columns format by the item's Java type. call also installs drag handlers on the whole
 * table: they put the selected device id on the dragboard and clear TaskCellFactory's drop
 * location when done. refreshSelectedAction recounts checked rows and syncs the select-all box.
 */
package com.prirarix.pctool.basic.ui.component;

import com.jfoenix.controls.JFXCheckBox;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.ui.component.tree.TaskCellFactory;
import com.prirarix.pctool.common.util.lang.StringUtilsExt;

import java.util.Date;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceTableCellFactory implements
        Callback<TableColumn<DeviceVo, Object>, TableCell<DeviceVo, Object>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceTableCellFactory.class);

    /**
     * Drags the table's selected device, which is not necessarily the row under the pointer. Its
     * id goes under TaskCellFactory.DEVICE_FORMAT, and a snapshot of the given cell's row becomes
     * the drag image. Errors are logged rather than thrown.
     */
    private void dragDetected(MouseEvent event, TableColumn<DeviceVo, Object> tableColumn, TableCell<DeviceVo, Object> tableCell) {
        try {
            TableRow<DeviceVo> tableRow = tableCell.getTableRow();
            DeviceVo deviceVo = tableColumn.getTableView().getSelectionModel().getSelectedItem();
            // The drag is started before the selection check, so with nothing selected a move drag
            // still begins but no content is set.
            Dragboard db = tableRow.startDragAndDrop(TransferMode.MOVE);
            if (deviceVo == null)
                return;
            ClipboardContent content = new ClipboardContent();
            content.put(TaskCellFactory.DEVICE_FORMAT, deviceVo.getId());
            db.setContent(content);
            db.setDragView(tableCell.getTableRow().snapshot(null, null));
            event.consume();
        } catch (Exception e) {
            LOGGER.error("拖拽设备失败：", e);
        }
    }

    /**
     * Shared by every factory instance through this static field. It must be registered before any
     * operate cell renders a row, because updateItem applies it without a null check.
     */
    private static Function<DeviceVo, HBox> createOperateCellFunction;

    public static void createOperateCellCallback(Function<DeviceVo, HBox> function) {
        createOperateCellFunction = function;
    }

    @Override
    public TableCell<DeviceVo, Object> call(TableColumn<DeviceVo, Object> tableColumn) {
        TableCell<DeviceVo, Object> cell = new TableCell<DeviceVo, Object>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // The operate column has no value of its own, so a null item there still builds
                // its buttons from the row's DeviceVo. Control then falls through to the final
                // else: no type test matches null, so only the alignment changes.
                if (item == null || empty) {
                    if (!"operate".equals(tableColumn.getId())) {
                        setText(null);
                        setStyle("");
                        setGraphic(null);
                        return;
                    }
                    DeviceVo deviceVo=getTableRow().getItem();
                        if (deviceVo == null) {
                            setText(null);
                            setStyle("");
                            setGraphic(null);
                            return;
                        }
                    HBox hBox = createOperateCellFunction.apply(deviceVo);
                    setGraphic(hBox);
                }
                // The label's text comes from the row's DeviceVo state, not from the cell item.
                // The switch only decides the colour, and states it does not list keep the black
                // default.
                if ("lastState".equals(tableColumn.getId())) {
                    DeviceState stateItem = (DeviceState) item;
                    if (stateItem == null || empty) {
                        setText(null);
                        setStyle("");
                        setGraphic(null);
                        return;
                    }
                    DeviceVo deviceVo = getTableRow().getItem();
                    if (deviceVo == null) {
                        setGraphic(null);
                        setText(null);
                        return;
                    }
                    Label stateLbl ;
                    stateLbl = getDeviceStateLbl(deviceVo, Color.BLACK);
                    switch (stateItem) {
                        case ONLINE:
                            stateLbl = getDeviceStateLbl(deviceVo, Color.rgb(51, 153, 51));
                            break;
                        case OFFLINE:
                        case NO_COMPLETION:
                            stateLbl = getDeviceStateLbl(deviceVo, Color.rgb(242, 85, 85));
                            break;
                        case UNKNOWN:
                            stateLbl = getDeviceStateLbl(deviceVo, Color.rgb(255, 181, 85));
                            break;
                        case TESTING:
                            stateLbl = getDeviceStateLbl(deviceVo, Color.BLACK);
                            break;
                    }
                    setGraphic(stateLbl);
                    this.setAlignment(Pos.CENTER);
                } else if ("customerName".equals(tableColumn.getId())) {
                    DeviceVo deviceVo = getTableRow().getItem();
                    if (deviceVo == null) {
                        setGraphic(null);
                        setText(null);
                        return;
                    }
                    // Shows the group name only when the device has a non-blank group id;
                    // otherwise the cell is cleared.
                    if (StringUtilsExt.isNotBlank(deviceVo.getGroupId())) {
                        setGraphic(null);
                        setText(deviceVo.getGroupName());
                    } else {
                        setGraphic(null);
                        setText(null);
                    }
                } else {
                    // Generic rendering by value type. Integer, Long and String show as plain
                    // text; unmatched types leave the cell's text and graphic unchanged.
                    if (item instanceof Integer) {
                        setText(item.toString());
                    } else if (item instanceof Long) {
                        setText(item.toString());
                    } else if (item instanceof String) {
                        setText(item.toString());
                    } else if (item instanceof Boolean) {
                        // A new checkbox is built on every update. A device in TESTING gets a
                        // disabled, unbound box. Any other device is bound both ways to its
                        // checkBox property, so ticking the box updates the DeviceVo.
                        TableColumn<DeviceVo, Boolean> checkBoxCol = (TableColumn<DeviceVo, Boolean>) (TableColumn<?, ?>) this.getTableColumn();
                        JFXCheckBox checkBox = new JFXCheckBox();
                        DeviceVo deviceVo = getTableRow().getItem();
                        if (deviceVo == null) {
                            return;
                        }
                        checkBoxCol.setEditable(true);
                        if(deviceVo.getLastState().equals(DeviceState.TESTING))
                            checkBox.setDisable(true);
                        else
                            checkBox.selectedProperty().bindBidirectional(deviceVo.checkBoxProperty());
                        // After each click, the selected total and the select-all box are
                        // recomputed across the whole table.
                        checkBox.setOnAction(event -> {
                            refreshSelectedAction(this.getTableView());
                        });
                        setGraphic(checkBox);
                        this.setAlignment(Pos.CENTER);
                    } else if (item instanceof Date) {
                        // Renders as year-month-day and 24-hour time to the second.
                        String date = DateFormatUtils.format((Date) item, "yyyy-MM-dd HH:mm:ss");
                        setText(date);
                    } else if (item instanceof Enum) {
                        try {
                            // Enums show the result of their getText method, called by reflection.
                            // An enum without that method throws; the error is logged and the cell
                            // keeps its previous text.
                            String text = MethodUtils.invokeMethod(item, "getText", null).toString();
                            setText(text);
                        } catch (Exception e) {
                            LOGGER.error("Table赋值，通过反射执行枚举中的方法失败", e);
                        }
                    }
                }
                // Every path that reaches here centres the cell, including the operate and Boolean
                // cases.
                this.setAlignment(Pos.CENTER);
            }
        };
            // These handlers belong to the TableView, so each new cell replaces them. The drag
            // therefore always uses the most recently created cell's row for its snapshot.
            tableColumn.getTableView().setOnDragDetected(event -> {
            dragDetected(event, tableColumn, cell);
        });
        tableColumn.getTableView().setOnDragDone(event -> {
            // Clears any drop highlight left in the task tree once the drag ends, whether it was
            // dropped or not.
            TaskCellFactory.clearDropLocation();
        });
        return cell;
    }

    /**
     * Expects the table's parent to be a GridPane holding a #deviceChooseTotal label, and the
     * table to contain a #checkBoxWithSelectAll box; otherwise the casts fail. Select-all is
     * ticked only when every item is checked. For example, 5 of 5 ticks it and 4 of 5 clears it.
     * An empty table gives 0 equal to 0, so the box is ticked.
     */
    public static void refreshSelectedAction(TableView<DeviceVo> tableView) {
        GridPane gridPane = (GridPane) tableView.getParent();
        Label lblTotal = (Label) gridPane.lookup("#deviceChooseTotal");
        long count = tableView.getItems().stream().filter(p -> p.isCheckBox()).count();
        lblTotal.setText(count + "");
        CheckBox selectAllBox = (CheckBox) tableView.lookup("#checkBoxWithSelectAll");
        if (count == tableView.getItems().size()) {
            selectAllBox.setSelected(true);
        } else {
            selectAllBox.setSelected(false);
        }
    }

    /**
     * Shows the remark as a tooltip with a hand cursor only when the device's state remark is not
     * blank.
     */
    private Label getDeviceStateLbl(DeviceVo deviceVo,Color color){
        Label label = new Label(deviceVo.getLastState().getText());
        if (StringUtils.isNotBlank(deviceVo.getStateRemark())) {
            Tooltip.install(label, new Tooltip(deviceVo.getStateRemark()));
            label.setCursor(Cursor.HAND);
        }
        label.setTextFill(color);
        return label;
    }
}
