/*
 * Builds a device-picking table for one customer. Choosing a customer fills the group combo and
 * loads all of that customer's devices. Choosing a group reloads the table for that group or for
 * all devices, and typing in the search box filters the rows, reloading first when the text is
 * shortened. Devices are ticked through the checkbox column, row clicks, shift-click, the
 * select-all box or CTRL+A; the checkbox column, row clicks and select-all tick only online
 * devices, while shift-click ticks every selected row. Each reload clears the select-all box, and
 * callers read getResult and getCustomerName once the user is done.
 */
package com.prirarix.pctool.toolkit.config.ui.controller;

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
import com.prirarix.pctool.common.ui.component.table.Ipv4Comparator;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.toolkit.config.ui.component.dialog.ConfigDialogUtils;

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

public class AddConfigCollectController extends BaseFxController {

    /**
     * 组管理下默认选项-所有设备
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

    /**
     * Its item list is replaced on every customer, group or search reload, and getResult reads
     * ticks from whatever list it holds at that moment.
     */
    @FXML
    private TableView<DeviceVo> deviceTableView;

    /**
     * 客户名称
     */
    private String customerName;

    /**
     * Only sets up the table; every handler is wired inside initTable, so nothing reacts to input
     * unless that method runs to its end.
     */
    @Override
    public void init(URL location, ResourceBundle resources) {
        initTable();
    }

    @SuppressWarnings("unchecked")
    private void initTable() {
        deviceTableView.setEditable(true);

        // Each column is configured by its fx:id: the indicator and checkbox columns get custom
        // cells, the ip column also gets its own comparator, and all others use the shared
        // property binding.
        ObservableList<TableColumn<DeviceVo, ?>> observableList = deviceTableView.getColumns();
        for (TableColumn<DeviceVo, ?> columnItem : observableList) {
            if ("inspectIndicator".equals(columnItem.getId())) {
                indicatorColumnBinding(columnItem);
            } else if ("checkBox".equals(columnItem.getId())) {
                checkBoxColumn(columnItem);
            } else if (columnItem.getId().equals("ip")) {
                // 对IP地址单独设置一个排序器
                TableColumn<DeviceVo, String> tableColumn = (TableColumn<DeviceVo, String>) columnItem;
                tableColumn.setComparator(new Ipv4Comparator());
                TableUtils.bindingProperty(tableColumn);
            } else {
                TableUtils.bindingProperty(columnItem);
            }
        }

        // 客户下拉框事件
        List<Customer> customerList = customerService.selectAllWithLoginUser();
        // With no customers the dialog is shown and the method returns early, so the combo
        // handlers, search listener, select-all action, row factory and the shortcuts from
        // quickAction are never installed.
        if (customerList.size() == 0) {
            ConfigDialogUtils.infoWithCallback("提示", "还未添加客户，请先添加客户！", dialog -> dialog.close());
            return;
        }
        customerList.forEach(customer -> {
            String name = customer.getName();
            String id = customer.getId();
            Label label = new Label(name);
            // The customer id travels in the Label's id, so the handlers read it back from the
            // selected item without a separate lookup list.
            label.setId(id);
            customerCombo.getItems().add(label);
        });

        // Selecting a customer resets select-all, remembers the name for getCustomerName, rebuilds
        // the group combo with 所有设备 selected first, and then loads all of that customer's devices.
        customerCombo.setOnAction(event -> {
            // 重置全选按钮
            checkBoxWithSelectAll.setSelected(false);
            String customerId = customerCombo.getSelectionModel().getSelectedItem().getId();
            customerName = customerCombo.getSelectionModel().getSelectedItem().getText();
            // 组管理下拉框填充选项
            fillGroupData(customerId);
            List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByCustomerId(customerId);
            deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
            TableUtils.autoResizeColumns(deviceTableView);
        });

        // 组管理下拉框事件
        groupCombo.setOnAction(event -> {
            // 重置全选按钮
            checkBoxWithSelectAll.setSelected(false);
            Label group = groupCombo.getSelectionModel().getSelectedItem();
            // A null group selection is ignored, so no reload runs without a chosen group.
            if (Objects.isNull(group)) {
                return;
            }
            String customerId = customerCombo.getSelectionModel().getSelectedItem().getId();

            // The all-devices entry is recognised by its text because fillGroupData gives it no
            // id; every other entry carries its group id.
            if (GROUP_ALL.equals(group.getText())) {
                // 选择了"所有设备"
                List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByCustomerId(customerId);
                deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
                TableUtils.autoResizeColumns(deviceTableView);
            } else {
                // 选择了其他组
                String groupId = group.getId();
                List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByGroupId(customerId, groupId);
                deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
                TableUtils.autoResizeColumns(deviceTableView);
            }
        });

        // 搜索框
        searchText.textProperty().addListener((observable, oldValue, newValue) -> {
            // 重置全选按钮
            checkBoxWithSelectAll.setSelected(false);
            // TextUtils.search only narrows the current items, so when the new text does not extend
            // the old text the full list is reloaded first and then filtered again; typing more
            // keeps narrowing the already filtered list.
            if (oldValue != null && customerCombo.getSelectionModel().getSelectedItem() != null
                    && !newValue.startsWith(oldValue)) {
                // 重置表格显示的数据
                Label group = groupCombo.getSelectionModel().getSelectedItem();
                // The reload is skipped until a customer has been chosen.
                String customerId = customerCombo.getSelectionModel().getSelectedItem().getId();
                // A null group and the all-devices entry both reload the customer's full list. For
                // example, shortening 'ab' to 'a' with group G chosen reloads G's devices and then
                // filters them by 'a'.
                if (Objects.nonNull(group) && !GROUP_ALL.equals(group.getText())) {
                    // 如果选择的是非"所有设备"的组
                    String groupId = group.getId();
                    List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByGroupId(customerId, groupId);
                    deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
                } else {
                    // 选择了"所有设备"
                    List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByCustomerId(customerId);
                    deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
                }
                TableUtils.autoResizeColumns(deviceTableView);
            }
            // The search runs on every change: after a reload it filters the fresh list, otherwise
            // it narrows the list already shown.
            TableUtils.search(deviceTableView, newValue);
        });

        checkBoxWithSelectAll.setOnAction(event -> checkAllAction());

        // Every row gets its own click handler, which toggles the tick on a primary click and then
        // recomputes the select-all box.
        deviceTableView.setRowFactory(tv -> {
            TableRow<DeviceVo> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (row.isEmpty() || event.getButton() != MouseButton.PRIMARY) {
                    // 如果点击的不是数据行
                    return;
                }
                // A row click toggles only online devices, matching the disabled cell checkbox of
                // offline ones.
                DeviceVo deviceVo = row.getItem();
                if (!DeviceState.ONLINE.equals(deviceVo.getLastState())) {
                    return;
                }
                // 状态变更
                deviceVo.setCheckBox(!deviceVo.isCheckBox());

                // Example: with 4 online devices and none ticked, ticking three online rows gives
                // count 3 and leaves select-all clear; ticking the fourth gives 4 == 4 and sets
                // it.
                long count = deviceTableView.getItems().stream().filter(p -> p.isCheckBox()).count();
                long onlineCount = deviceTableView.getItems().stream().filter(p -> p.getLastState().equals(DeviceState.ONLINE))
                        .count();
                // Select-all reflects whether the ticked count equals the online count; offline
                // ticks can make these counts match without every online device being ticked.
                if (count == onlineCount) {
                    // 如果当前选中的数量与在线设备数量相等
                    checkBoxWithSelectAll.setSelected(true);
                } else {
                    checkBoxWithSelectAll.setSelected(false);
                }

            });
            return row;
        });

        quickAction();
    }

    /**
     * 快捷键多选,CTRL+A(全选),SHIFT+鼠标左键(多选)
     */
    @SuppressWarnings("unchecked")
    private void quickAction() {
        // MULTIPLE mode lets shift-click select a range of rows, which the mouse handler below
        // then ticks.
        deviceTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        deviceTableView.setOnMouseClicked(event -> {
            // Shift plus a primary click ticks every selected row, with no online check and
            // without updating the select-all box.
            if (event.isShiftDown() && event.getButton().equals(MouseButton.PRIMARY)) {
                ObservableList<DeviceVo> deviceVos = deviceTableView.getSelectionModel().getSelectedItems();
                for (int i = 0; i < deviceVos.size(); i++) {
                    deviceVos.get(i).setCheckBox(true);
                }
                return;
            }

            DeviceVo deviceVos = deviceTableView.getSelectionModel().getSelectedItem();

            if (Objects.isNull(deviceVos)) {
                return;
            }

        });

        // 提示
        checkBoxWithSelectAll.setTooltip(new Tooltip("使用快捷键可 CTRL+A 可全选"));
        KeyCombination cntrlA = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);

        // setSelected does not fire the checkbox's action event, so the handler flips the box
        // itself and then calls checkAllAction; a second CTRL+A unticks everything.
        deviceTableView.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (cntrlA.match(event)) {
                    checkBoxWithSelectAll.setSelected(!checkBoxWithSelectAll.isSelected());
                    checkAllAction();
                }
            }
        });

    }

    /**
     * Reads the box's current state, so callers set it first. Ticking applies only to online
     * devices in the current table list, but unticking clears every row, offline ones included.
     */
    private void checkAllAction() {
        if (checkBoxWithSelectAll.isSelected()) {
            deviceTableView.getItems().forEach(deviceVo -> {
                // 只选中在线设备
                if (DeviceState.ONLINE.equals(deviceVo.getLastState())) {
                    deviceVo.setCheckBox(true);
                }
            });
        } else {
            deviceTableView.getItems().forEach(deviceVo -> {
                deviceVo.setCheckBox(false);
            });
        }
    }

    /**
     * 复选框列数据绑定
     *
     * @param columnItem 列
     *
     */
    private void checkBoxColumn(TableColumn<DeviceVo, ?> columnItem) {
        @SuppressWarnings("unchecked")
        TableColumn<DeviceVo, Object> col = (TableColumn<DeviceVo, Object>) columnItem;
        // The value comes from the DeviceVo property named like the column id, here checkBox; a
        // null value or an empty row leaves the cell blank.
        col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
        col.setCellFactory(column -> {
            return new TableCell<DeviceVo, Object>() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    if (Objects.isNull(item) || empty) {
                        setText(null);
                        setStyle("");
                        setGraphic(null);
                        return;
                    }
                    // The whole device is needed for its state and tick property; a cell with no
                    // row item yet is left untouched.
                    DeviceVo deviceVo = (DeviceVo) getTableRow().getItem();
                    if (deviceVo == null) {
                        return;
                    }

                    @SuppressWarnings("unchecked")
                    TableColumn<DeviceVo, Boolean> checkBoxCol = (TableColumn<DeviceVo, Boolean>) columnItem;
                    // A new checkbox is built on each update. For online devices the two-way
                    // binding writes ticks straight into the DeviceVo, while offline devices get a
                    // disabled, unbound box that shows unticked.
                    JFXCheckBox checkBox = new JFXCheckBox();
                    checkBoxCol.setEditable(true);

                    if (!DeviceState.ONLINE.equals(deviceVo.getLastState())) {
                        checkBox.setDisable(true);
                    } else {
                        checkBox.selectedProperty().bindBidirectional(deviceVo.checkBoxProperty());
                    }

                    setGraphic(checkBox);
                    setAlignment(Pos.CENTER);

                    // The action runs after the binding has pushed the new state into the
                    // DeviceVo, so the counts include this click; matching counts set select-all,
                    // otherwise it is cleared.
                    checkBox.setOnAction(event -> {
                        long count = deviceTableView.getItems().stream().filter(p -> p.isCheckBox()).count();
                        long onlineCount = deviceTableView.getItems().stream()
                                .filter(p -> p.getLastState().equals(DeviceState.ONLINE)).count();
                        if (count == onlineCount) {
                            checkBoxWithSelectAll.setSelected(true);
                        } else {
                            checkBoxWithSelectAll.setSelected(false);
                        }
                    });
                }
            };
        });
    }

    /**
     * 巡检状态列数据绑定
     *
     * @param columnItem 列
     */
    @SuppressWarnings("unchecked")
    private void indicatorColumnBinding(TableColumn<DeviceVo, ?> columnItem) {
        TableColumn<DeviceVo, DeviceInspectIndicator> col = (TableColumn<DeviceVo, DeviceInspectIndicator>) columnItem;
        // The cell takes the indicator from the row's DeviceVo rather than from item, and shows
        // nothing for an empty row or a null indicator.
        col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
        col.setCellFactory(column -> {
            return new TableCell<DeviceVo, DeviceInspectIndicator>() {
                @Override
                protected void updateItem(DeviceInspectIndicator item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                        setText("");
                        setStyle("");
                        setGraphic(null);
                        return;
                    }
                    DeviceVo deviceVo = (DeviceVo) getTableRow().getItem();
                    if (deviceVo == null) {
                        return;
                    }
                    Circle circle = createCircle(deviceVo.getInspectIndicator());
                    setGraphic(circle);
                    setAlignment(Pos.CENTER);
                }
            };
        });
    }

    /**
     * 创建巡检状态图标
     *
     * @param indicator 巡检灯
     * @return Circle 圆形巡检状态
     */
    private Circle createCircle(DeviceInspectIndicator indicator) {
        // Radius 7 gives a 14-pixel dot in the indicator's colour, with the indicator's text shown
        // as a hover tooltip.
        Circle circle = new Circle(7);
        circle.setFill(indicator.getColor());
        Tooltip.install(circle, new Tooltip(indicator.getText()));

        return circle;
    }

    /**
     * 组管理下拉框数据填充
     *
     * @param customerId 客户id
     */
    private void fillGroupData(String customerId) {

        // Old groups are cleared first, so switching customers never mixes two group lists.
        groupCombo.getItems().clear();
        List<DeviceGroup> deviceGroupList = deviceGroupService.selectByParentId(customerId);
        deviceGroupList.forEach(group -> {
            String name = group.getName();
            String id = group.getId();
            Label groupLabel = new Label(name);
            groupLabel.setId(id);
            groupCombo.getItems().add(groupLabel);
        });
        // The all-devices label has no id and is inserted at index 0 after the real groups, then
        // selected so it is the default choice.
        Label label = new Label(GROUP_ALL);
        groupCombo.getItems().add(0, label);
        groupCombo.getSelectionModel().select(0);
    }

    /**
     * 获取表格中勾选的设备
     *
     * @return 勾选的设备列表，表格为空时返回 null
     */
    public List<DeviceVo> getResult() {

        // Only devices in the table's current item list are examined; a non-empty list with
        // nothing ticked gives an empty list, not null.
        List<DeviceVo> deviceVoList = deviceTableView.getItems();
        if (deviceVoList.size() == 0) {
            return null;
        }

        List<DeviceVo> resultList = deviceVoList.stream().filter(p -> p.checkBoxProperty().get())
                .collect(Collectors.toList());
        return resultList;
    }

    /**
     * Returns the name of the last chosen customer, or null if none has been chosen yet.
     */
    public String getCustomerName() {
        return customerName;
    }
}
