/*
 * Table of one customer's devices that loads its own FXML. The constructor injects services from
 * the Eclipse context, then init loads the FXML with this pane as root and controller, resolves
 * the customer id from the name, sets up the columns and listeners, and finally fills the group
 * selector. Choosing a group in the combo loads that group's devices, or all of the customer's
 * devices, into the table. The search field filters the loaded rows, and the refresh label clears
 * the search and reloads the groups. A row's button copies that device's connection data into the
 * shared ConnectBean and opens a CLI tab in mainPane.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXComboBox;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.DeviceGroup;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceGroupService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.ui.component.table.Ipv4Comparator;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.service.BridgeStatService;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.CliTab;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceTableView extends StackPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceTableView.class);
    /**
     * First combo entry; selecting it loads every device of the customer instead of one group's
     * devices.
     */
    private static final String GROUP_ALL = "所有设备";
    @FXML
    private StackPane mainPane;
    @FXML
    private JFXComboBox<String> groupCombo;
    @FXML
    private TextField searchText;
    @FXML
    private ImageView searchImg;
    @FXML
    private TableView<DeviceVo> deviceTableView;
    @FXML
    private Label refreshLbl;

    @Inject
    private CustomerService customerService;
    @Inject
    private DeviceGroupService groupService;
    @Inject
    private DeviceService deviceService;
    @Inject
    private UserService userService;
    @Inject
    @LocalInstance
    private FXMLLoader loader;
    @Inject
    private BridgeStatService statService;

    private IEclipseContext context;
    /**
     * Last list loaded from the service for the selected group; the search listener restores the
     * table from it when the search text is widened.
     */
    private List<DeviceVo> deviceVoList;
    private String customerName;
    private String customerId;
    /**
     * Supplied by the caller and changed in place by connectToDevice, so the caller's bean ends up
     * holding the settings of the last device connected from this table.
     */
    private ConnectBean connectBean;

    public DeviceTableView(String customerName, ConnectBean connectBean, IEclipseContext context) {
        this.customerName = customerName;
        this.context = context;
        this.connectBean = connectBean;
        // Injection has to happen before init, because init immediately uses the injected loader
        // and services.
        ContextInjectionFactory.inject(this, context);
        init();
    }

    public void init() {
        loadFxml();
        // The customer id is looked up once here and reused by every group and device query below.
        customerId = customerService.selectByName(customerName).getId();
        initUi();
        initTable();
        // initListener runs before initGroup so that the value listener already exists when
        // initGroup selects the first entry; that selection is what loads the initial device list.
        initListener();
        initGroup();
    }

    private void initUi() {
        refreshLbl.setTooltip(new Tooltip("刷新表格"));
    }

    private void loadFxml() {
        try {
            URL url = new URL(
                    "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/device-table-view.fxml");
            loader.setLocation(url);
            // Making this pane both root and controller binds the @FXML fields to this object and
            // places the loaded nodes inside it; load errors are only logged.
            loader.setRoot(this);
            loader.setController(this);
            loader.load();
        } catch (Exception e) {
            LOGGER.error("", e);
        }

    }

    private void initGroup() {
        List<DeviceGroup> groupList = groupService.selectByParentId(customerId);
        // A null result leaves the combo unchanged, so no rows are loaded.
        if (groupList == null) {
            return;
        }
        List<String> groupNameList = groupList.stream().map(deviceGroup -> {
            return deviceGroup.getName();
        }).collect(Collectors.toList());
        groupCombo.setItems(FXCollections.observableArrayList(groupNameList));
        // The all-devices entry is inserted at index 0, ahead of the group names; selecting it
        // starts the load through the value listener.
        groupCombo.getItems().add(0, GROUP_ALL);
        groupCombo.getSelectionModel().select(0);

    }

    private void initListener() {
        // The listener reads the selection model rather than the event, and it ignores a blank
        // selection.
        groupCombo.valueProperty().addListener((InvalidationListener) event -> {
            String groupName = groupCombo.getSelectionModel().getSelectedItem();
            if (StringUtils.isBlank(groupName)) {
                return;
            }
            if (GROUP_ALL.equals(groupName)) {
                deviceVoList = deviceService.selectDeviceVoByCustomerId(customerId);
            } else {
                // The selected name is turned back into a group within this customer before that
                // group's devices are queried.
                DeviceGroup group = groupService.selectGroupByName(customerId, groupName);
                deviceVoList =
                        deviceService.selectDeviceVoByGroupId(customerId, group.getId());
            }
            deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
            TableUtils.autoResizeColumns(deviceTableView);
        });
        searchText.textProperty().addListener((observable, oldValue, newValue) -> {
            // The search filters the shown items in place, so when the new text does not extend
            // the old text the full last-loaded list is put back first and then filtered again;
            // for example, going from "10.1" to "10." widens the match from the full list.
            if (oldValue != null && !newValue.startsWith(oldValue)) {
                deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
                TableUtils.autoResizeColumns(deviceTableView);
            }
            TableUtils.search(deviceTableView, newValue);
        });
        refreshLbl.setOnMouseClicked(event -> {
            // Clearing the search goes through the search listener, which restores the last-loaded
            // list when text was present; initGroup then re-reads the groups and selects the
            // all-devices entry again.
            searchText.clear();
            initGroup();
        });
    }

    private void initTable() {
        deviceTableView.setEditable(true);
        ObservableList<TableColumn<DeviceVo, ?>> observableList = deviceTableView.getColumns();
        for (TableColumn<DeviceVo, ?> columnItem : observableList) {
            // Columns are told apart by their fx:id: operate gets a button cell, ip gets an
            // address comparator, and the rest are bound by TableUtils.
            if (columnItem.getId().equals("operate")) {
                initOperateColumn(columnItem);
            } else if (columnItem.getId().equals("ip")) {
                TableColumn<DeviceVo, String> tableColumn =
                        (TableColumn<DeviceVo, String>) columnItem;
                // IP 列按 IPv4 地址排序
                tableColumn.setComparator(new Ipv4Comparator());
                TableUtils.bindingProperty(tableColumn);
            } else {
                TableUtils.bindingProperty(columnItem);
            }

        }
    }

    /**
     * Operate cells ignore their own string value, take the DeviceVo from the row, and create a
     * new button on each update.
     */
    private void initOperateColumn(TableColumn<DeviceVo, ?> tableColumnParam) {
        TableColumn<DeviceVo, String> tableColumn =
                (TableColumn<DeviceVo, String>) tableColumnParam;
        tableColumn.setCellValueFactory(new PropertyValueFactory<DeviceVo, String>(
                tableColumnParam.getId()));
        tableColumn.setCellFactory(column -> new TableCell<DeviceVo, String>() {
            /**
             * {@inheritDoc}
             */
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                DeviceVo deviceVo = (DeviceVo) getTableRow().getItem();
                // Empty cells and rows without an item are cleared, so reused cells do not keep an
                // old button.
                if ((deviceVo == null) || empty) {
                    setText(null);
                    setStyle("");
                    setGraphic(null);
                } else {
                    Button label = new Button("远程设备");
                    label.setCursor(Cursor.HAND);
                    label.setTextFill(Paint.valueOf("#F28888"));
                    label.setStyle("-fx-background-color:transparent;");
                    label.setOnAction(event -> {
                        statService.func(
                                "control-main-page/connect-main-with-customer/remote-device-btn",
                                "控制端首页/连接首页（客户关联）/远程设备按钮");
                        // The handler captures the deviceVo of this update, so when a cell is
                        // reused its new button refers to its current row.
                        connectToDevice(deviceVo);
                    });
                    setGraphic(label);
                    setAlignment(Pos.CENTER);
                }
            }
        });
    }

    /**
     * Copies the chosen device's address, port, protocol, encoding and credentials into
     * connectBean, records the logged-in user as controller on its client, and opens a CLI tab for
     * it.
     */
    private void connectToDevice(DeviceVo deviceVo) {
        connectBean.setAgentLocalHost(deviceVo.getIp());
        connectBean.setAgentLocalPort(deviceVo.getPort());
        // The stored protocol text is upper-cased before the enum lookup, so its letter case does
        // not matter; a name with no matching ProtocolEnum constant makes valueOf throw
        // IllegalArgumentException.
        connectBean.setProtocol(ProtocolEnum.valueOf(deviceVo.getProtocol().toUpperCase()));
        connectBean.setAgentEncoding(deviceVo.getEncoding());
        connectBean.setUsername(deviceVo.getUsername());
        connectBean.setPassword(deviceVo.getPassword());
        connectBean.setSuperPassword(deviceVo.getSuperPassword());

        User user = userService.getLoginUserOrDefault();
        connectBean.getClient().setControllerId(user.getUserId());
        connectBean.getClient().setControllerName(user.getUserName());
        CliTab cliTab = new CliTab(connectBean, context);
        cliTab.asyncConnect(mainPane);
    }
}
