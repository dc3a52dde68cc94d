/*
 * Lets the user pick a customer, narrow its devices by group or search text, and tick the online
 * devices to collect logs from; getResult and getCustomerName hand that choice back. init sets up
 * every table column and wires the customer combo, group combo, search field, select-all box, row
 * clicks, Shift+click and Ctrl+A. Picking a customer refills the group combo through fillGroupData
 * and reloads the device list, and the group and search handlers reload from the services using
 * the currently selected customer. A tick lives in each DeviceVo's checkBox property, which the
 * checkbox cells, row clicks, Shift+click and checkAllAction all write. After a cell or row click,
 * the select-all box is kept in step by comparing the ticked count with the online count.
 */
package com.prirarix.pctool.logcollect.ui.controller;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.dto.enums.DeviceInspectIndicator;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.DeviceGroup;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceGroupService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.common.ui.component.dialog.DialogParam;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.table.Ipv4Comparator;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.TableUtils;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

import javax.inject.Inject;

/**
 * AddLogCollect controller
 */
public class AddLogCollectController extends BaseFxController {

    /**
     * Text of the pseudo-group that fillGroupData puts first. The handlers detect it by its text
     * because its label has no id, so a real group with this same name would also load the
     * customer's whole device list.
     */
    private static final String GROUP_ALL = "所有设备";

    @FXML
    private StackPane addLogCollectPane;

    @FXML
    private TextField searchText;

    @FXML
    private CheckBox checkBoxWithSelectAll;

    @FXML
    private JFXComboBox<Label> groupCombo;

    @FXML
    private JFXComboBox<Label> customerCombo;

    @Inject
    private CustomerService customerService;

    @Inject
    private DeviceService deviceService;
    
    @Inject
    private DeviceGroupService deviceGroupService;

    @FXML
    private TableView<DeviceVo> deviceTableView;

    /**
     * Name of the customer last picked in customerCombo. It stays null until a pick is made and is
     * handed out by getCustomerName.
     */
    private String customerName;

    @Override
    public void init(URL location, ResourceBundle resources) {
        initTable();
    }
    
    private void initTable() {
        // 设置表格可编辑
        deviceTableView.setEditable(true);
        // Columns are dispatched by fx:id. The inspectIndicator and checkBox columns get custom
        // cells, the ip column gets Ipv4Comparator for sorting plus the generic binding, and every
        // other column gets only the generic property binding.
        ObservableList<TableColumn<DeviceVo, ?>> observableList = deviceTableView.getColumns();
        for (TableColumn<DeviceVo, ?> columnItem : observableList) {
            if ("inspectIndicator".equals(columnItem.getId())) {
                indicatorColumnBinding(columnItem);
            } else if ("checkBox".equals(columnItem.getId())) {
                // 设置checkbox列
                checkBoxColumn(columnItem);
            } else if (columnItem.getId().equals("ip")) {
                TableColumn<DeviceVo, String> tableColumn = (TableColumn<DeviceVo, String>) columnItem;
                tableColumn.setComparator(new Ipv4Comparator());
                TableUtils.bindingProperty(tableColumn);
            } else {
                // 绑定属性
                TableUtils.bindingProperty(columnItem);
            }
        }

        // 获取所有客户信息
        List<Customer> customerList = customerService.selectAllWithLoginUser();

        // 若客户列表为空，则提示添加客户
        if (customerList.size() == 0) {
            // If the user has no customers, the method returns here, before any handler, row
            // factory or keyboard shortcut is attached, so the view stays inert.
            DialogUtils.open(new DialogParam().setParentPane(addLogCollectPane).setTextContent("还未添加客户，请先添加客户！"));
            return;
        }

        // 填充客户组合下拉框数据
        customerList.forEach(customer -> {
            String name = customer.getName();
            String id = customer.getId();
            Label label = new Label(name);
            // The customer id is carried as the Label's node id and the name as its text; the
            // handlers read both back from the selected label.
            label.setId(id);
            customerCombo.getItems().add(label);
        });

        // 获取设备所属客户下的设备分组
        customerCombo.setOnAction(event -> {
            // 重置全部勾选按钮
            checkBoxWithSelectAll.setSelected(false);
            // Picking a customer clears select-all and rebuilds the groups. It then loads every
            // device of that customer, whatever group was just preselected.
            String customerId = customerCombo.getSelectionModel().getSelectedItem().getId();
            this.customerName = customerCombo.getSelectionModel().getSelectedItem().getText();
            // 填充分组数据
            fillGroupData(customerId);
            List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByCustomerId(customerId);
            deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
            TableUtils.autoResizeColumns(deviceTableView);
        });

        // 获取设备分组下的设备
        groupCombo.setOnAction(event -> {
            // 重置全部勾选按钮
            checkBoxWithSelectAll.setSelected(false);
            // This is null when no group is selected, for example right after the item list is
            // cleared; in that case the table is left unchanged.
            Label group = groupCombo.getSelectionModel().getSelectedItem();
            if (Objects.nonNull(group)) {
                String customerId = customerCombo.getSelectionModel().getSelectedItem().getId();
                // GROUP_ALL is matched by text because its label carries no id. It loads the
                // customer's full list, while any other group loads only that group's devices for
                // the same customer.
                if (GROUP_ALL.equals(group.getText())) {
                    List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByCustomerId(customerId);
                    deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
                    TableUtils.autoResizeColumns(deviceTableView);
                } else {
                    String groupId = group.getId();
                    List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByGroupId(customerId, groupId);
                    deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
                    TableUtils.autoResizeColumns(deviceTableView);
                }
            }
        });

        searchText.textProperty().addListener(((observable, oldValue, newValue) -> {
            // 重置全部勾选按钮
            checkBoxWithSelectAll.setSelected(false);
            // Only a search text that does not extend the old text reloads the list, because
            // TableUtils.search filters the current items; then the hidden rows must be fetched
            // again before filtering, while typing more characters just narrows what is already
            // shown. The reload is skipped until a customer has been chosen.
            if (oldValue != null && customerCombo.getSelectionModel().getSelectedItem() != null
                    && !newValue.startsWith(oldValue)) {
                // 设置分组的取分组的所有数据
                Label group = groupCombo.getSelectionModel().getSelectedItem();
                // A reload keeps the current group choice: a real group reloads only that group,
                // and GROUP_ALL or no group reloads the whole customer. For example, going from
                // 10.12 to 10.1 reloads, while going from 10.1 to 10.12 only narrows.
                String customerId = customerCombo.getSelectionModel().getSelectedItem().getId();
                if (Objects.nonNull(group) && !GROUP_ALL.equals(group.getText())) {
                    String groupId = group.getId();
                    List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByGroupId(customerId, groupId);
                    deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
                } else {
                    List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByCustomerId(customerId);
                    deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
                }
                TableUtils.autoResizeColumns(deviceTableView);
            }
            // 根据过滤条件把table的值显示
            TableUtils.search(deviceTableView, newValue);
        }));
        // 设置全选操作
        checkBoxWithSelectAll.setOnAction(event -> checkAllAction());

        // 设置表格行事件
        deviceTableView.setRowFactory(tv -> {
            TableRow<DeviceVo> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty() && event.getButton() == MouseButton.PRIMARY) {
                    DeviceVo deviceVo = row.getItem();
                    // Toggling the model property also updates the bound checkbox, so a click
                    // anywhere on a row flips the tick for online devices; clicks on offline rows,
                    // whose checkbox is disabled, are ignored.
                    if (!DeviceState.ONLINE.equals(deviceVo.getLastState())) {
                        return;
                    }
                    deviceVo.setCheckBox(!deviceVo.isCheckBox());
                    // Example: with 3 online rows and 2 ticked, ticking the third gives 3 == 3 and
                    // ticks select-all; unticking any row drops it again. Because offline rows
                    // cannot be ticked through clicks, the two counts are comparable.
                    long count = deviceTableView.getItems().stream().filter(DeviceVo::isCheckBox).count();
                    long onlineCount = deviceTableView.getItems().stream().filter(p -> p.getLastState()
                            .equals(DeviceState.ONLINE)).count();
                    if (count == onlineCount) {
                        checkBoxWithSelectAll.setSelected(true);
                    } else {
                        checkBoxWithSelectAll.setSelected(false);
                    }
                }
            });
            return row;
        });
        // Shortcuts are attached only when at least one customer exists, because of the early
        // return above.
        quickAction();
    }

    /**
     * Adds Shift+click bulk ticking and a Ctrl+A toggle for select-all. MULTIPLE selection mode is
     * needed so that several rows can be selected before the Shift+click ticks them.
     */
    private void quickAction() {
        // 允许表格多选
        deviceTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // 当按下 Shift 键，且鼠标左键单击选中时，将选中项全部勾选
        deviceTableView.setOnMouseClicked(event -> {
            // Shift+click ticks every selected online row; offline rows are skipped, as in
            // checkAllAction.
            if (event.isShiftDown() && event.getButton().equals(MouseButton.PRIMARY)) {
                ObservableList<DeviceVo> deviceVos = deviceTableView.getSelectionModel().getSelectedItems();
                for (int i = 0; i < deviceVos.size(); i++) {
                    if (DeviceState.ONLINE.equals(deviceVos.get(i).getLastState())) {
                        deviceVos.get(i).setCheckBox(true);
                    }
                }
                // Shift+click only ticks rows: it never unticks them and does not update the
                // select-all box.
                return;
            }
            DeviceVo deviceVos = deviceTableView.getSelectionModel().getSelectedItem();
            if (Objects.isNull(deviceVos)) {
                return;
            }
        });
        // 添加全选快捷方式
        checkBoxWithSelectAll.setTooltip(new Tooltip("使用快捷键可 CTRL+A 可全选"));
        // Ctrl+A on the focused table flips the select-all box itself and then applies it, so
        // pressing it twice ticks and then clears every row.
        KeyCombination cntrlA = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
        deviceTableView.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (cntrlA.match(event)) {
                    checkBoxWithSelectAll.setSelected(!checkBoxWithSelectAll.isSelected());
                    AddLogCollectController.this.checkAllAction();
                }
            }
        });
    }
    
    /**
     * Applies the select-all box to the current items. When the box is ticked, only online rows
     * are ticked and offline rows keep their state; when it is cleared, every row is unticked,
     * offline rows included.
     */
    private void checkAllAction() {
        if (checkBoxWithSelectAll.isSelected()) {
            deviceTableView.getItems().forEach(deviceVo -> {
                if (DeviceState.ONLINE.equals(deviceVo.getLastState())) {
                    deviceVo.setCheckBox(true);
                }
            });
        } else {
            deviceTableView.getItems().forEach(deviceVo -> deviceVo.setCheckBox(false));
        }
    }
     
    private void checkBoxColumn(TableColumn<DeviceVo, ?> columnItem) {
        TableColumn<DeviceVo, Object> col = (TableColumn<DeviceVo, Object>) columnItem;
        // The cell value is the DeviceVo property named by the column id, and a checkbox is drawn
        // only while that value is non-null.
        col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
        // set cell factory to provide the checkbox for all rows
        col.setCellFactory(column -> {
            return new TableCell<DeviceVo, Object>() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        DeviceVo deviceVo = getTableRow().getItem();
                        if (deviceVo == null) {
                            return;
                        }
                        TableColumn<DeviceVo, Boolean> checkBoxCol = (TableColumn<DeviceVo, Boolean>)columnItem;
                        // A new checkbox is made on every update. Online rows bind it both ways to
                        // the row's checkBox property, so writes from row clicks and select-all
                        // show here, and clicks here write back to the model.
                        JFXCheckBox checkBox = new JFXCheckBox();
                        checkBoxCol.setEditable(true);
                        // 非在线设备不可勾选
                        if (!DeviceState.ONLINE.equals(deviceVo.getLastState())) {
                            // Offline rows get a disabled, unbound box, so they always appear
                            // unticked.
                            checkBox.setDisable(true);
                        } else {
                            checkBox.selectedProperty().bindBidirectional(deviceVo.checkBoxProperty());
                        }
                        setGraphic(checkBox);
                        setAlignment(Pos.CENTER);
                        // 勾选变化后，若所有在线设备均被勾选，则全选被选中
                        checkBox.setOnAction(event -> {
                            // This uses the same ticked-versus-online count as the row click
                            // handler, so select-all stays in step when the box itself is clicked.
                            long count = deviceTableView.getItems().stream().filter(DeviceVo::isCheckBox).count();
                            long onlineCount = deviceTableView.getItems().stream().filter(p -> p.getLastState()
                                    .equals(DeviceState.ONLINE)).count();
                            if (count == onlineCount) {
                                checkBoxWithSelectAll.setSelected(true);
                            } else {
                                checkBoxWithSelectAll.setSelected(false);
                            }
                        });
                    } else {
                        // Empty or valueless cells drop their graphic, so a reused cell does not
                        // keep a checkbox from an earlier row.
                        setText(null);
                        setStyle("");
                        setGraphic(null);
                    }
                }
            };
        });
    }
    
    /**
     * 提供设备指标,根据检测情况 显示不同颜色
     */
    private void indicatorColumnBinding(TableColumn<DeviceVo, ?> columnItem) {
        TableColumn<DeviceVo, DeviceInspectIndicator> col = (TableColumn<DeviceVo, DeviceInspectIndicator>) columnItem;
        col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
        col.setCellFactory(column -> new TableCell<DeviceVo, DeviceInspectIndicator>() {
            @Override
            protected void updateItem(DeviceInspectIndicator item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    // The circle is built from the row's DeviceVo rather than from item; item only
                    // decides whether anything is drawn.
                    DeviceVo deviceVo = getTableRow().getItem();
                    if (deviceVo == null) {
                        return;
                    }
                    Circle circle = createCircle(deviceVo.getInspectIndicator());
                    setGraphic(circle);
                    setAlignment(Pos.CENTER);
                } else {
                    setText("");
                    setStyle("");
                    setGraphic(null);
                }
            }
        });
    }

    private Circle createCircle(DeviceInspectIndicator indicator) {
        // The circle has radius 7 and is filled with the indicator's colour, and hovering shows
        // the indicator's text.
        Circle circle = new Circle(7);
        circle.setFill(indicator.getColor());
        Tooltip.install(circle, new Tooltip(indicator.getText()));
        return circle;
    }
    
    private void fillGroupData(final String customerId) {
        // Clearing first stops groups from an earlier customer from piling up on each pick.
        groupCombo.getItems().clear();
        // 通过客户ID获取分组信息
        List<DeviceGroup> deviceGroupList = deviceGroupService.selectByParentId(customerId);
        deviceGroupList.forEach(group -> {
            String name = group.getName();
            String id = group.getId();
            Label groupLabel = new Label(name);
            groupLabel.setId(id);
            groupCombo.getItems().add(groupLabel);
        });
        // 在分组最前面默认添加“所有设备”分组
        Label label = new Label(GROUP_ALL);
        // GROUP_ALL is put at index 0, ahead of the real groups and without an id, and selecting
        // it makes the full device list the default. If the customer has no groups, the combo
        // holds only GROUP_ALL.
        groupCombo.getItems().add(0, label);
        // 获取到分组信息默认选中“所有设备”
        groupCombo.getSelectionModel().select(0);
    }
    
    /**
     * 获取选中的设备列表，表格为空时返回null
     */
    public List<DeviceVo> getResult() {
         // Returns null only when the table has no items; with items but nothing ticked, it
         // returns an empty list. Ticks are read from checkBoxProperty, the same property the
         // checkbox cells bind to.
         List<DeviceVo> deviceVoList = deviceTableView.getItems();
         if (deviceVoList.size() == 0) {
             return null;
         }
         List<DeviceVo> resultList = deviceVoList.stream().filter(p -> p.checkBoxProperty().get())
            .collect(Collectors.toList());
         return resultList;
    }
    
    public String getCustomerName() {
        return customerName;
    }
}
