/*
 * Presents a JavaFX device-management page with a customer/group tree on the left and, on the
 * right, a toolbar, a search box, a device table and two counters. Selecting a tree node writes
 * the customer and group ids into the e4 context. initDeviceList reads those ids back and loads
 * DeviceVo rows from DeviceService into deviceVoListProperty, which is bound to the table's items.
 * Toolbar actions (add, delete, batch edit, export to .xls, connectivity test, sync) act on rows
 * whose checkbox flag is set, and open FXML dialogs through three injected FXMLLoaders. Background
 * results come back through the Guava event bus and the e4 event broker and are applied on the FX
 * thread with Platform.runLater; initUi must run before postAction, which uses the nodes it
 * creates.
 */
package com.prirarix.pctool.basic.ui.page;

import com.google.common.eventbus.Subscribe;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.RequiredFieldValidator;
import com.prirarix.pctool.basic.dto.CustomerVo;
import com.prirarix.pctool.basic.dto.DataRoamingDto;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.DeviceGroup;
import com.prirarix.pctool.basic.entity.enums.CustomerType;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.exception.BasicException;
import com.prirarix.pctool.basic.exception.PasswordIncorrectException;
import com.prirarix.pctool.basic.extensionpoint.DeviceActionExtensionService;
import com.prirarix.pctool.basic.extensionpoint.IDeviceAction;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DataRoamingService;
import com.prirarix.pctool.basic.service.DeviceGroupService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.service.DeviceSyncConfigService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.service.connection.ConnectService;
import com.prirarix.pctool.basic.service.connection.ConnectTestManager;
import com.prirarix.pctool.basic.service.connection.event.AddressMatchPluginFinishedEvent;
import com.prirarix.pctool.basic.service.connection.event.AllSearchFinishedEvent;
import com.prirarix.pctool.basic.service.connection.event.AllTestsFinishedEvent;
import com.prirarix.pctool.basic.service.connection.event.SingleTestFinishedEvent;
import com.prirarix.pctool.basic.ui.component.DeviceTableCellFactory;
import com.prirarix.pctool.basic.ui.component.tree.CustomItem;
import com.prirarix.pctool.basic.ui.component.tree.TaskCellFactory;
import com.prirarix.pctool.basic.ui.component.tree.TreeDragFactory;
import com.prirarix.pctool.basic.ui.component.tree.TreeItemDropDto;
import com.prirarix.pctool.basic.ui.component.tree.TreeNodeType;
import com.prirarix.pctool.basic.ui.controller.CustomerController;
import com.prirarix.pctool.basic.ui.controller.DeviceAddHeadController;
import com.prirarix.pctool.basic.ui.controller.DeviceAddWithSearchController;
import com.prirarix.pctool.basic.ui.controller.DeviceBatchEditController;
import com.prirarix.pctool.basic.ui.controller.DeviceSyncConfigController;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.basic.util.VoUtils;
import com.prirarix.pctool.framework.util.net.NetStatusEvent;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.base.BasePage;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.component.notification.NotificationUtils;
import com.prirarix.pctool.common.ui.component.table.Ipv4Comparator;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.crt.template.plugin.domain.Driver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.di.LocalInstance;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备管理页面
 */
@Singleton
@Creatable
public class DeviceManagerPage extends BasePage {
    /**
     * grid
     */
    private GridPane rootGrid;

    /**
     * left column constraints
     */
    private ColumnConstraints rootFixedColumn;


    /**
     * right column constraints
     */
    private ColumnConstraints rootFlexColumn;

    /**
     * row
     */
    private RowConstraints rootRow;

    /**
     * 左侧面板
     */
    private VBox leftPanel;

    /**
     * 左侧网格
     */
    private GridPane leftGrid;

    /**
     * left column constraints
     */
    private ColumnConstraints leftFixedColumn;


    /**
     * right column constraints
     */
    private ColumnConstraints leftFlexColumn;

    /**
     * Third column of leftGrid; initUi pins it at 20 px like leftFixedColumn, so the buttons and
     * tree in the middle column get equal side margins.
     */
    private ColumnConstraints leftRightFixedColumn;

    /**
     * top row
     */
    private RowConstraints leftTopRow;
    /**
     * header
     */
    private RowConstraints leftHeaderRow;

    /**
     * leftgap
     */
    private RowConstraints leftGapRow;

    /**
     * content row
     */
    private RowConstraints leftContentRow;
    /**
     * bottom row
     */
    private RowConstraints leftBottomRow;


    /**
     * buton box
     */
    private HBox leftButtonBox;

    /**
     * add cust button
     */
    private JFXButton addCust;

    /**
     * icon
     */
    private Label addCustIcon;
    /**
     * pick up menu
     */
    private JFXButton pickupMenu;
    /**
     * icon
     */
    private Label pickupMenuIcon;

    /**
     * root view pane
     */
    private StackPane leftViewPane;

    /**
     * 中心网格
     */
    private GridPane centerGrid;

    /**
     * First column of centerGrid, pinned at 20 px by initUi; column 1 holds the search panel, the
     * table and the footer.
     */
    private ColumnConstraints centerFixedColumn;


    /**
     * Middle column of centerGrid and the only one without a max width, so it takes all remaining
     * width.
     */
    private ColumnConstraints centerFlexColumn;

    /**
     * Right margin column of centerGrid, 20 px like centerFixedColumn.
     */
    private ColumnConstraints centerRightFixedColumn;
    /**
     * Row 0 of centerGrid, a fixed 20 px spacer above the search panel.
     */
    private RowConstraints centerTopRow;
    /**
     * header
     */
    private RowConstraints centerHeaderRow;

    /**
     * leftgap
     */
    private RowConstraints centerGapRow;

    /**
     * content row
     */
    private RowConstraints centerTableRow;

    /**
     * content row
     */
    private RowConstraints centerFooterGapRow;

    /**
     * bottom row
     */
    private RowConstraints centerFooterRow;

    /**
     * 搜索框
     */
    private VBox searchPanel;

    /**
     * Two-column grid inside searchPanel: column 0 holds the toolbar boxes (topIconBox), column 1
     * the search input.
     */
    private GridPane searchGrid;

    /**
     * Both search columns take 50 percent, so the toolbar and the search box each get half of the
     * width.
     */
    private ColumnConstraints searchLeftColumn;
    private ColumnConstraints searchRightColumn;

    /**
     * search row
     */
    private RowConstraints searchRow;


    /**
     * Container for the toolbar entries that createTopBox appends; their left-to-right order is
     * the order of the createTopBox calls at the end of initUi.
     */
    private HBox topIconBox;

    /**
     * Right half of searchGrid, right-aligned so the search input sits at the far edge.
     */
    private HBox searchBox;

    private HBox searchInputBox;

    /**
     * Search text; pressing Enter here or clicking imgSearch runs searchDevice against the
     * selected tree node.
     */
    private TextField deviceSearch;

    private JFXButton imgSearch;

    /**
     * tableview
     */
    private TableView<DeviceVo> tableView;
    /**
     * checkBox列
     */
    private TableColumn checkBoxCol;

    /**
     * Header graphic of the checkbox column. Selecting it, or pressing Ctrl+A, runs
     * checkAllAction; the row click handler, searchDevice, initDeviceList and tree clicks reset or
     * resync it.
     */
    private JFXCheckBox checkBoxWithSelectAll;

    /**
     * 连通状态列
     */
    private TableColumn lastStateCol;
    /**
     * 连通状态lable
     */
    private Label lastStateLabel;

    /**
     * 设备名列
     */
    private TableColumn nameCol;
    /**
     * 设备名label
     */
    private Label nameLabel;
    /**
     * ip列
     */
    private TableColumn ipCol;
    /**
     * ip label
     */
    private Label ipLabel;
    /**
     * port列
     */
    private TableColumn portCol;
    /**
     * port label
     */
    private Label portLabel;
    /**
     * protocol列
     */
    private TableColumn protocolCol;
    /**
     * 协议列
     */
    private Label protocolLabel;
    /**
     * 型号列
     */
    private TableColumn modelCol;

    /**
     * 型号列
     */
    private Label modelLabel;

    /**
     * 类型列
     */
    private TableColumn typeCol;

    /**
     * 类型列
     */
    private Label typeLabel;
    /**
     * serialNumber列
     */
    private TableColumn serialNumberCol;
    /**
     * serialNumber列
     */
    private Label serialNumberLabel;
    /**
     * 硬件版本列
     */
    private TableColumn hardwareVersionCol;

    /**
     * 硬件版本lable
     */
    private Label hardwareVersionLabel;
    /**
     * 软件版本列
     */
    private TableColumn softwareVersionCol;

    /**
     * 软件版本label
     */
    private Label softwareVersionLabel;
    /**
     * 客户名称列
     */
    private TableColumn customerNameCol;

    /**
     * 分组 label
     */
    private Label customerNameLabel;
    /**
     * 操作栏列
     */
    private TableColumn operateCol;

    /**
     * operate label
     */
    private Label operateLabel;

    /**
     * footer gridpane
     */
    private GridPane footerGrid;


    /**
     * children columnconstraint1
     */
    private ColumnConstraints footerFirstColumn;

    /**
     * children columnconstraint2
     */
    private ColumnConstraints footerSecondColumn;
    /**
     * children columnconstraint3
     */
    private ColumnConstraints footerThirdColumn;
    /**
     * children columnconstraint4
     */
    private ColumnConstraints footerLastColumn;
    /**
     * footer children row
     */
    private RowConstraints footerRow;

    /**
     * footer1 children Vbox
     */
    private HBox deviceTotalBox;
    /**
     * footer 第一个
     */
    private Label deviceTotalTitleLabel;
    /**
     * footer deviceTotal
     */
    private Label deviceTotal;
    /**
     * footer deviceTotal
     */
    private Label deviceTotalUnitLabel;

    /**
     * deviceChooseBox
     */
    private HBox deviceChooseBox;
    /**
     * deviceChooseTitleLabel
     */
    private Label deviceChooseTitleLabel;
    /**
     * deviceChooseTotal
     */
    private Label deviceChooseTotal;
    /**
     * deviceChooseUnitLabel
     */
    private Label deviceChooseUnitLabel;


    /**
     * 新增设备
     */
    private VBox addDeviceVbox;

    /**
     * 删除设备
     */
    private VBox deleteDeviceVbox;

    /**
     * 修改密码
     */
    private VBox editPasswordVbox;

    /**
     * 导出设备
     */
    private VBox exportDeviceVbox;

    /**
     * 测试连通性
     */
    private VBox testConnectionVbox;

    /**
     * 数据漫游
     */
    private VBox dataRomingVbox;

    /**
     * 支持巡检设备
     */
    private VBox supportDeviceVbox;

    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceManagerPage.class);

    private static final String CONNECT_TEST_PROGRESS_EVENT_ID = "com.prirarix.pctool.basic.connectTestProgress";

    private static final String MESSAG_EVENT_ID = "com.prirarix.pctool.basic.messageEventHandler";

    /**
     * Shared loader for the customer, group, support-list and sync-config dialogs and for progress
     * dialogs. Code reads loader.getController() right after a dialog is opened with it, or inside
     * that dialog's callback, and expects that dialog's controller.
     */
    @Inject
    @LocalInstance
    private FXMLLoader loader;

    /**
     * Loader for the add/edit device dialog (header.fxml). openAddDevicePop, validateDeviceWithIp
     * and addDeviceWithIp all cast its controller to DeviceAddHeadController, so they only work
     * after that dialog has been opened with this loader.
     */
    @Inject
    @LocalInstance
    private FXMLLoader deviceLoader;

    /**
     * Loader used only by deviceBatchEditHandle for the batch edit dialog, whose controller
     * supplies the new username and passwords.
     */
    @Inject
    @LocalInstance
    private FXMLLoader changePasswordLoader;


    @Inject
    DeviceService deviceService;

    @Inject
    private CustomerService customerService;

    @Inject
    private DeviceGroupService deviceGroupService;

    /**
     * Controller of the address-search tab; addDeviceHanlde calls validateForm and
     * segmentSearchDevice on it when that tab is the selected one.
     */
    @Inject
    private DeviceAddWithSearchController deviceAddWithSearchController;

    /**
     * 设备用来添加用来记住被排序的设备信息
     */
    private volatile ListProperty<DeviceVo> deviceVoListProperty;

    /**
     * 设备树
     */
    private TreeView<CustomItem> treeView;

    /**
     * 同步 动画
     */
    private RotateTransition syncRotateTransition;

    /**
     * FXML of the add/edit device dialog, loaded with deviceLoader; it must contain a TabPane with
     * id addDeviceTabPane whose tabs hold the customCombo and groupCombo controls.
     */
    private final String deviceFxmlPath = "platform:/plugin/com.prirarix.pctool.basic/fxml/device/add/header.fxml";

    /**
     * FXML of the customer dialog, loaded with loader; its controller is read as a
     * CustomerController.
     */
    private final String customerInfoFxmlPath = "platform:/plugin/com.prirarix.pctool.basic/fxml/customer/customer-info.fxml";

    /**
     * FXML of the group dialog; openGroupPop looks up a JFXTextField with id groupNameText in it.
     */
    private final String groupFxmlPath = "platform:/plugin/com.prirarix.pctool.basic/fxml/customer/group-content.fxml";

    /**
     * tableview view
     */
    private JFXButton tableViewBtn;

    /**
     * Login state decides whether openCustomPop shows the login dialog instead, and whether
     * isLicenseUser can return true.
     */
    @Inject
    private UserService userService;

    /**
     * Records page views (pv) and feature use (func) under path-like ids after user actions.
     */
    @Inject
    StatService statService;

    /**
     * 分组类
     */
    private DeviceGroup group;

    /**
     * Context keys shared by updateContextCustomer, clickCustomerTreeItem and the device-list
     * loaders; some methods use the literals "customerId" and "groupId" directly, so renaming a
     * key here alone would break the link.
     */
    private final String CUSTOMER_ID = "customerId";
    private final String GROUP_ID = "groupId";

    /**
     * Wires the page after initUi, and the order matters. initTable creates deviceVoListProperty
     * and the table bindings, and initTreeRoot creates the TreeView that initTree fills and that
     * addListener's handlers read. loadDataByAsync then selects the first node and loads its
     * devices.
     */
    public void postAction() {
        /**
         * 初始化表格
         */
        initTable();

        /**
         * 初始化树
         */
        initTreeRoot();

        /**
         * 构造树
         */
        initTree();

        /**
         * 添加监听
         */
        addListener();


        /**
         * 连通性事件绑定
         */
        connectionTestEventHandleMethod();

        /**
         * 异步加载数据
         */
        loadDataByAsync();
        // Stores this page in the e4 context keyed by its own class.
        context.set(DeviceManagerPage.class, this);
    }


 /**
     * 构造UI
     */
    public void initUi() {
        // Builds the node graph in three passes: create every node, then set sizes, styles and
        // grid positions, then add constraints and children. A constraint's position in its list
        // is the index that GridPane.setRowIndex and setColumnIndex refer to.
        rootGrid = new GridPane();
        rootFixedColumn = new ColumnConstraints();
        rootFlexColumn = new ColumnConstraints();
        rootRow = new RowConstraints();
        leftPanel = new VBox();
        leftGrid = new GridPane();
        leftFixedColumn = new ColumnConstraints();
        leftFlexColumn = new ColumnConstraints();
        leftRightFixedColumn = new ColumnConstraints();
        leftTopRow = new RowConstraints();
        leftHeaderRow = new RowConstraints();
        leftGapRow = new RowConstraints();
        leftContentRow = new RowConstraints();
        leftBottomRow = new RowConstraints();
        leftButtonBox = new HBox();
        addCust = new JFXButton(" 添加客户");
        addCustIcon = new Label();
        pickupMenu = new JFXButton(" 收起全部");
        pickupMenuIcon = new Label();
        leftViewPane = new StackPane();
        centerGrid = new GridPane();
        centerFixedColumn = new ColumnConstraints();
        centerFlexColumn = new ColumnConstraints();
        centerRightFixedColumn = new ColumnConstraints();
        centerTopRow = new RowConstraints();
        centerHeaderRow = new RowConstraints();
        centerGapRow = new RowConstraints();
        centerTableRow = new RowConstraints();
        centerFooterGapRow = new RowConstraints();
        centerFooterRow = new RowConstraints();
        searchPanel = new VBox();
        searchGrid = new GridPane();
        searchLeftColumn = new ColumnConstraints();
        searchRightColumn = new ColumnConstraints();
        searchRow = new RowConstraints();
        topIconBox = new HBox();
        searchBox = new HBox();
        searchInputBox = new HBox();
        deviceSearch = new TextField();
        imgSearch = new JFXButton();
        tableView = new TableView();
        checkBoxCol = new TableColumn();
        // Each column id is also the property name that initTable hands to PropertyValueFactory,
        // so it must match a DeviceVo property; for example the id "ip" makes the column read the
        // vo's ip property.
        checkBoxCol.setId("checkBox");
        checkBoxWithSelectAll = new JFXCheckBox();
        lastStateCol = new TableColumn();
        lastStateCol.setId("lastState");
        lastStateLabel = new Label();
        nameCol = new TableColumn();
        nameCol.setId("name");
        nameLabel = new Label();
        ipCol = new TableColumn();
        ipCol.setId("ip");
        // Sorting on the IP column uses Ipv4Comparator rather than the default comparison of cell
        // values.
        ipCol.setComparator(new Ipv4Comparator());
        ipLabel = new Label();
        portCol = new TableColumn();
        portCol.setId("port");
        portLabel = new Label();
        protocolCol = new TableColumn();
        protocolCol.setId("protocol");
        protocolLabel = new Label();
        modelCol = new TableColumn();
        modelCol.setId("model");
        modelLabel = new Label();
        typeCol = new TableColumn();
        typeCol.setId("type");
        typeLabel = new Label();
        serialNumberCol = new TableColumn();
        serialNumberCol.setId("serialNumber");
        serialNumberLabel = new Label();
        hardwareVersionCol = new TableColumn();
        hardwareVersionCol.setId("hardwareVersion");
        hardwareVersionLabel = new Label();
        softwareVersionCol = new TableColumn();
        softwareVersionCol.setId("softwareVersion");
        softwareVersionLabel = new Label();
        customerNameCol = new TableColumn();
        customerNameCol.setId("customerName");
        customerNameLabel = new Label();
        operateCol = new TableColumn();
        operateCol.setId("operate");
        operateLabel = new Label();
        footerGrid = new GridPane();
        footerFirstColumn = new ColumnConstraints();
        footerSecondColumn = new ColumnConstraints();
        footerThirdColumn = new ColumnConstraints();
        footerLastColumn = new ColumnConstraints();
        footerRow = new RowConstraints();
        deviceTotalBox = new HBox();
        deviceTotalTitleLabel = new Label();
        deviceTotal = new Label();
        deviceTotalUnitLabel = new Label();
        deviceChooseBox = new HBox();
        deviceChooseTitleLabel = new Label();
        deviceChooseTotal = new Label();
        deviceChooseUnitLabel = new Label();

        // Preferred size of the page itself, 1366 by 643; the grids below fill it.
        setPrefHeight(643.0);
        setPrefWidth(1366.0);

        // Column 0 of rootGrid has equal min, max and preferred widths of 292, so the left panel
        // never grows or shrinks; column 1 gets the rest.
        rootFixedColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        rootFixedColumn.setMaxWidth(292.0);
        rootFixedColumn.setMinWidth(292.0);
        rootFixedColumn.setPrefWidth(292.0);

        rootFlexColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        rootFlexColumn.setMinWidth(10.0);
        rootFlexColumn.setPrefWidth(100.0);

        // rootGrid has a single row, holding both the left panel and centerGrid.
        rootRow.setMinHeight(10.0);
        rootRow.setPrefHeight(30.0);
        rootRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        leftPanel.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        leftPanel.setPrefHeight(643.0);
        leftPanel.setPrefWidth(306.0);
        // The border is drawn on the top and right only, because the four border colors are given
        // in top, right, bottom, left order.
        leftPanel.setStyle("-fx-background-color: #fff; -fx-border-color: #ddd #ddd transparent transparent; -fx-border-width: 1;");

        leftGrid.setPrefHeight(765.0);

        // leftGrid layout: columns are 20 / flexible / 20 px, and rows are 20, 60, 20, flexible
        // and 20 px. Only the content row (row 3) has no max height, so it absorbs extra height
        // for the tree.
        leftFixedColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        leftFixedColumn.setMaxWidth(20.0);
        leftFixedColumn.setMinWidth(20.0);
        leftFixedColumn.setPrefWidth(20.0);

        leftFlexColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        leftFlexColumn.setMinWidth(10.0);
        leftFlexColumn.setPrefWidth(100.0);

        leftRightFixedColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        leftRightFixedColumn.setMaxWidth(20.0);
        leftRightFixedColumn.setMinWidth(20.0);
        leftRightFixedColumn.setPrefWidth(20.0);

        leftTopRow.setMaxHeight(20.0);
        leftTopRow.setMinHeight(20.0);
        leftTopRow.setPrefHeight(20.0);
        leftTopRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        leftHeaderRow.setMaxHeight(60.0);
        leftHeaderRow.setMinHeight(10.0);
        leftHeaderRow.setPrefHeight(60.0);
        leftHeaderRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        leftGapRow.setMaxHeight(20.0);
        leftGapRow.setMinHeight(20.0);
        leftGapRow.setPrefHeight(20.0);
        leftGapRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        leftContentRow.setMinHeight(10.0);
        leftContentRow.setPrefHeight(30.0);
        leftContentRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        leftBottomRow.setMaxHeight(20.0);
        leftBottomRow.setMinHeight(20.0);
        leftBottomRow.setPrefHeight(20.0);
        leftBottomRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        // The add-customer and collapse-all buttons sit in the middle column of the 60 px header
        // row.
        GridPane.setColumnIndex(leftButtonBox, 1);
        GridPane.setRowIndex(leftButtonBox, 1);
        leftButtonBox.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        leftButtonBox.setPrefHeight(66.0);
        leftButtonBox.setPrefWidth(250.0);
        leftButtonBox.getStyleClass().add("left-button");

        HBox.setMargin(addCust, new Insets(0.0));

        addCustIcon.getStyleClass().add("font-awesome");
        addCustIcon.setText("\uf067");

        addCust.setId("addCust");
        addCust.setGraphic(addCustIcon);
        addCust.getStyleClass().addAll("de-sai-hei", "button-red");

        pickupMenuIcon.getStyleClass().add("font-awesome");
        pickupMenuIcon.setText("\uf062");

        pickupMenu.setId("pickupMenu");
        pickupMenu.setGraphic(pickupMenuIcon);
        pickupMenu.getStyleClass().addAll("de-sai-hei", "button-red");

        // leftViewPane spans all three columns of the flexible row 3; initTree swaps its only
        // child between the TreeView and a no-customer prompt.
        GridPane.setColumnSpan(leftViewPane, 3);
        GridPane.setRowIndex(leftViewPane, 3);
        leftViewPane.setId("leftViewPane");
        leftViewPane.setAlignment(javafx.geometry.Pos.BOTTOM_CENTER);
        leftViewPane.setAlignment(javafx.geometry.Pos.BOTTOM_CENTER);
        leftViewPane.setPrefHeight(692.0);
        leftViewPane.setPrefWidth(258.0);

        // centerGrid sits in root column 1, to the right of the left panel.
        GridPane.setColumnIndex(centerGrid, 1);
        centerGrid.setStyle("-fx-background-color: #FAF8F8; -fx-border-color: #ddd transparent; -fx-border-width: 1;");

        // centerGrid layout: columns are 20 / flexible / 20 px. Rows are a top spacer, the search
        // header (max 60), a 20 px gap, the table (pref 450, no max), a footer gap and a footer
        // row.
        centerFixedColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        centerFixedColumn.setMaxWidth(20.0);
        centerFixedColumn.setMinWidth(20.0);
        centerFixedColumn.setPrefWidth(20.0);

        centerFlexColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        centerFlexColumn.setMinWidth(10.0);
        centerFlexColumn.setPrefWidth(100.0);

        centerRightFixedColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        centerRightFixedColumn.setMaxWidth(20.0);
        centerRightFixedColumn.setMinWidth(20.0);
        centerRightFixedColumn.setPrefWidth(20.0);

        centerTopRow.setMaxHeight(20.0);
        centerTopRow.setMinHeight(20.0);
        centerTopRow.setPrefHeight(20.0);
        centerTopRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        centerHeaderRow.setMaxHeight(60.0);
        centerHeaderRow.setMinHeight(10.0);
        centerHeaderRow.setPrefHeight(30.0);
        centerHeaderRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        centerGapRow.setMaxHeight(20.0);
        centerGapRow.setMinHeight(20.0);
        centerGapRow.setPrefHeight(20.0);
        centerGapRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        centerTableRow.setMinHeight(10.0);
        centerTableRow.setPrefHeight(450.0);
        centerTableRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        centerFooterGapRow.setMaxHeight(30.0);
        centerFooterGapRow.setMinHeight(10.0);
        centerFooterGapRow.setPrefHeight(15.0);
        centerFooterGapRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        centerFooterRow.setMaxHeight(13.0);
        centerFooterRow.setMinHeight(10.0);
        centerFooterRow.setPrefHeight(10.0);
        centerFooterRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        // The search panel, holding the toolbar and the search box, goes in header row 1 of
        // centerGrid.
        GridPane.setColumnIndex(searchPanel, 1);
        GridPane.setRowIndex(searchPanel, 1);
        searchPanel.setPrefHeight(200.0);
        searchPanel.setPrefWidth(100.0);
        searchPanel.setOpaqueInsets(new Insets(10.0));

        searchGrid.setPrefHeight(120.0);
        searchGrid.setPrefWidth(1022.0);

        // Two 50 percent columns: topIconBox stays at the default column 0, and searchBox is
        // placed in column 1.
        searchLeftColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        searchLeftColumn.setMinWidth(10.0);
        searchLeftColumn.setPercentWidth(50.0);

        searchRightColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        searchRightColumn.setMinWidth(10.0);
        searchRightColumn.setPercentWidth(50.0);

        searchRow.setMinHeight(10.0);
        searchRow.setPrefHeight(30.0);
        searchRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        GridPane.setHalignment(topIconBox, javafx.geometry.HPos.LEFT);
        GridPane.setValignment(topIconBox, javafx.geometry.VPos.CENTER);
        topIconBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        topIconBox.setSpacing(10.0);
        topIconBox.getStyleClass().add("top-blue-icon");

        GridPane.setColumnIndex(searchBox, 1);
        searchBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        searchBox.setPrefHeight(100.0);
        searchBox.setPrefWidth(200.0);
        searchBox.setSpacing(15.0);

        // The input box is capped at 28 px high and 200 to 250 px wide, and the text field and the
        // search button share it.
        searchInputBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        searchInputBox.setMaxHeight(28.0);
        searchInputBox.setMaxWidth(250.0);
        searchInputBox.setMinWidth(200.0);
        searchInputBox.setPrefHeight(28.0);
        searchInputBox.setPrefWidth(250.0);
        searchInputBox.getStyleClass().add("searchHbox");

        deviceSearch.setId("deviceSearch");
        deviceSearch.setPrefHeight(37.0);
        deviceSearch.setPrefWidth(217.0);
        deviceSearch.setPromptText("搜索设备信息");
        deviceSearch.getStyleClass().add("de-sai-hei");

        imgSearch.setId("imgSearch");
        imgSearch.setStyle("-fx-pref-height: 25; -fx-pref-width: 25; -fx-padding: 0; -fx-font-size: 14;");

        // The table occupies row 3, the only row of centerGrid without a max height.
        GridPane.setColumnIndex(tableView, 1);
        GridPane.setRowIndex(tableView, 3);
        tableView.setEditable(true);
        tableView.setPrefHeight(482.0);
        tableView.setPrefWidth(1032.0);

        // The checkbox column is neither sortable nor editable; its header graphic is the
        // select-all checkbox instead of a text label.
        checkBoxCol.setEditable(false);
        checkBoxCol.setPrefWidth(53.0);
        checkBoxCol.setSortable(false);

        checkBoxWithSelectAll.setId("checkBoxWithSelectAll");

        checkBoxCol.setGraphic(checkBoxWithSelectAll);

        // Each remaining column gets a bold label as its header graphic instead of header text,
        // all with the same style class and color.
        lastStateCol.setPrefWidth(97.0);
        lastStateCol.getStyleClass().add("h4");

        lastStateLabel.getStyleClass().add("de-sai-hei-bold");
        lastStateLabel.setText("连通状态");
        lastStateLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        lastStateCol.setGraphic(lastStateLabel);

        nameCol.setPrefWidth(75.0);

        nameLabel.getStyleClass().add("de-sai-hei-bold");
        nameLabel.setText("设备名");
        nameLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        nameCol.setGraphic(nameLabel);

        ipCol.setPrefWidth(111.0);

        ipLabel.getStyleClass().add("de-sai-hei-bold");
        ipLabel.setText("IP");
        ipLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        ipCol.setGraphic(ipLabel);

        portCol.setPrefWidth(58.0);

        portLabel.getStyleClass().add("de-sai-hei-bold");
        portLabel.setText("端口");
        portLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        portCol.setGraphic(portLabel);

        protocolCol.setPrefWidth(83.0);

        protocolLabel.getStyleClass().add("de-sai-hei-bold");
        protocolLabel.setText("协议");
        protocolLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        protocolCol.setGraphic(protocolLabel);

        modelCol.setPrefWidth(48.0);

        modelLabel.getStyleClass().add("de-sai-hei-bold");
        modelLabel.setText("型号");
        modelLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        modelCol.setGraphic(modelLabel);

        typeCol.setPrefWidth(75.0);

        typeLabel.getStyleClass().add("de-sai-hei-bold");
        typeLabel.setText("类型");
        typeLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        typeCol.setGraphic(typeLabel);

        serialNumberCol.setPrefWidth(75.0);

        serialNumberLabel.getStyleClass().add("de-sai-hei-bold");
        serialNumberLabel.setText("序列号");
        serialNumberLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        serialNumberCol.setGraphic(serialNumberLabel);

        hardwareVersionCol.setPrefWidth(75.0);

        hardwareVersionLabel.getStyleClass().add("de-sai-hei-bold");
        hardwareVersionLabel.setText("硬件版本");
        hardwareVersionLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        hardwareVersionCol.setGraphic(hardwareVersionLabel);

        softwareVersionCol.setPrefWidth(83.0);

        softwareVersionLabel.getStyleClass().add("de-sai-hei-bold");
        softwareVersionLabel.setText("软件版本");
        softwareVersionLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        softwareVersionCol.setGraphic(softwareVersionLabel);

        customerNameCol.setPrefWidth(92.0);

        customerNameLabel.getStyleClass().add("de-sai-hei-bold");
        customerNameLabel.setText("分组");
        customerNameLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        customerNameCol.setGraphic(customerNameLabel);

        operateCol.setPrefWidth(140.0);

        operateLabel.getStyleClass().add("de-sai-hei-bold");
        operateLabel.setText("操作栏");
        operateLabel.setTextFill(javafx.scene.paint.Color.valueOf("#333333"));

        operateCol.setGraphic(operateLabel);

        // The footer with the two counters is placed in row 4 of centerGrid, below the table.
        GridPane.setColumnIndex(footerGrid, 1);
        GridPane.setRowIndex(footerGrid, 4);

        // Footer columns are 30 / 20 / 20 / 30 percent, 100 in total; the total and selected
        // counters use the two middle columns and leave the outer ones empty.
        footerFirstColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        footerFirstColumn.setMinWidth(10.0);
        footerFirstColumn.setPercentWidth(30.0);
        footerFirstColumn.setPrefWidth(20.0);

        footerSecondColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        footerSecondColumn.setMinWidth(10.0);
        footerSecondColumn.setPercentWidth(20.0);
        footerSecondColumn.setPrefWidth(100.0);

        footerThirdColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        footerThirdColumn.setMinWidth(10.0);
        footerThirdColumn.setPercentWidth(20.0);
        footerThirdColumn.setPrefWidth(100.0);

        footerLastColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        footerLastColumn.setMinWidth(10.0);
        footerLastColumn.setPercentWidth(30.0);
        footerLastColumn.setPrefWidth(100.0);

        footerRow.setMinHeight(10.0);
        footerRow.setPrefHeight(30.0);
        footerRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        // Total counter: a title, the count that initDeviceList and searchDevice write, and a unit
        // label.
        GridPane.setColumnIndex(deviceTotalBox, 1);
        deviceTotalBox.setPrefHeight(100.0);
        deviceTotalBox.setPrefWidth(200.0);

        deviceTotalTitleLabel.setPrefHeight(20.0);
        deviceTotalTitleLabel.setPrefWidth(52.0);
        deviceTotalTitleLabel.setText("总设备");

        deviceTotal.setId("deviceTotal");
        deviceTotal.setPrefHeight(40.0);
        deviceTotal.getStyleClass().add("de-sai-hei-bold");

        deviceTotalUnitLabel.setAlignment(javafx.geometry.Pos.CENTER);
        deviceTotalUnitLabel.setPrefHeight(43.0);
        deviceTotalUnitLabel.setPrefWidth(33.0);
        deviceTotalUnitLabel.setText("台");
        GridPane.setMargin(deviceTotalBox, new Insets(10.0, 0.0, 0.0, 0.0));

        // Selected counter in column 2; deviceChooseTotal is rewritten whenever the checkbox
        // states are recounted.
        GridPane.setColumnIndex(deviceChooseBox, 2);
        deviceChooseBox.setPrefHeight(100.0);
        deviceChooseBox.setPrefWidth(200.0);

        deviceChooseTitleLabel.setPrefHeight(20.0);
        deviceChooseTitleLabel.setPrefWidth(37.0);
        deviceChooseTitleLabel.setText("已选");

        deviceChooseTotal.setId("deviceChooseTotal");
        deviceChooseTotal.setPrefHeight(40.0);
        deviceChooseTotal.getStyleClass().add("de-sai-hei-bold");

        deviceChooseUnitLabel.setAlignment(javafx.geometry.Pos.CENTER);
        deviceChooseUnitLabel.setPrefHeight(43.0);
        deviceChooseUnitLabel.setPrefWidth(41.0);
        deviceChooseUnitLabel.setText("台");
        GridPane.setMargin(deviceChooseBox, new Insets(10.0, 0.0, 0.0, 0.0));

        // Loads the page stylesheet from the classpath; getResource returns null when the file is
        // absent, and toExternalForm would then throw.
        getStylesheets().add(DeviceManagerPage.class.getResource("/css/device-main.css").toExternalForm());

        // From here on, constraints and children are attached; the order of each add call sets the
        // column or row index that a constraint applies to.
        rootGrid.getColumnConstraints().add(rootFixedColumn);
        rootGrid.getColumnConstraints().add(rootFlexColumn);
        rootGrid.getRowConstraints().add(rootRow);

        leftGrid.getColumnConstraints().add(leftFixedColumn);
        leftGrid.getColumnConstraints().add(leftFlexColumn);
        leftGrid.getColumnConstraints().add(leftRightFixedColumn);

        leftGrid.getRowConstraints().add(leftTopRow);
        leftGrid.getRowConstraints().add(leftHeaderRow);
        leftGrid.getRowConstraints().add(leftGapRow);
        leftGrid.getRowConstraints().add(leftContentRow);
        leftGrid.getRowConstraints().add(leftBottomRow);

        // In the left button box, the add-customer button comes first and collapse-all second.
        leftButtonBox.getChildren().add(addCust);
        leftButtonBox.getChildren().add(pickupMenu);
        leftGrid.getChildren().add(leftButtonBox);
        leftGrid.getChildren().add(leftViewPane);
        leftPanel.getChildren().add(leftGrid);

        rootGrid.getChildren().add(leftPanel);




        centerGrid.getColumnConstraints().add(centerFixedColumn);
        centerGrid.getColumnConstraints().add(centerFlexColumn);
        centerGrid.getColumnConstraints().add(centerRightFixedColumn);

        centerGrid.getRowConstraints().add(centerTopRow);
        centerGrid.getRowConstraints().add(centerHeaderRow);
        centerGrid.getRowConstraints().add(centerGapRow);
        centerGrid.getRowConstraints().add(centerTableRow);
        centerGrid.getRowConstraints().add(centerFooterGapRow);
        centerGrid.getRowConstraints().add(centerFooterRow);

        searchGrid.getColumnConstraints().add(searchLeftColumn);
        searchGrid.getColumnConstraints().add(searchRightColumn);
        searchGrid.getRowConstraints().add(searchRow);

        searchGrid.getChildren().add(topIconBox);

        searchInputBox.getChildren().add(deviceSearch);
        searchInputBox.getChildren().add(imgSearch);
        searchBox.getChildren().add(searchInputBox);
        searchGrid.getChildren().add(searchBox);
        searchPanel.getChildren().add(searchGrid);
        centerGrid.getChildren().add(searchPanel);

        // Column order in the table follows these add calls, with the checkbox column first and
        // the operate column last.
        tableView.getColumns().add(checkBoxCol);
        tableView.getColumns().add(lastStateCol);
        tableView.getColumns().add(nameCol);
        tableView.getColumns().add(ipCol);
        tableView.getColumns().add(portCol);
        tableView.getColumns().add(protocolCol);
        tableView.getColumns().add(modelCol);
        tableView.getColumns().add(typeCol);
        tableView.getColumns().add(serialNumberCol);
        tableView.getColumns().add(hardwareVersionCol);
        tableView.getColumns().add(softwareVersionCol);
        tableView.getColumns().add(customerNameCol);
        tableView.getColumns().add(operateCol);

        centerGrid.getChildren().add(tableView);

        footerGrid.getColumnConstraints().add(footerFirstColumn);
        footerGrid.getColumnConstraints().add(footerSecondColumn);
        footerGrid.getColumnConstraints().add(footerThirdColumn);
        footerGrid.getColumnConstraints().add(footerLastColumn);
        footerGrid.getRowConstraints().add(footerRow);

        deviceTotalBox.getChildren().add(deviceTotalTitleLabel);
        deviceTotalBox.getChildren().add(deviceTotal);
        deviceTotalBox.getChildren().add(deviceTotalUnitLabel);

        footerGrid.getChildren().add(deviceTotalBox);

        deviceChooseBox.getChildren().add(deviceChooseTitleLabel);
        deviceChooseBox.getChildren().add(deviceChooseTotal);
        deviceChooseBox.getChildren().add(deviceChooseUnitLabel);

        footerGrid.getChildren().add(deviceChooseBox);

        centerGrid.getChildren().add(footerGrid);

        rootGrid.getChildren().add(centerGrid);
        getChildren().add(rootGrid);

        // createTopBox appends each box to topIconBox, so these calls fix the toolbar order from
        // left to right. The sync box is created last, and addListener later finds its icon by
        // style class.
        supportDeviceVbox = createTopBox("\uf022", "支持设备列表", topIconBox);
        addDeviceVbox = createTopBox("\uf067", "添加设备", topIconBox);
        deleteDeviceVbox = createTopBox("\uf00d", "删除设备", topIconBox);
        editPasswordVbox = createTopBox("\uf044", "修改密码", topIconBox);
        exportDeviceVbox = createTopBox("\uf093", "导出设备", topIconBox);
        testConnectionVbox = createTopBox("\uf0c1", "测试连通性", topIconBox);
        dataRomingVbox = createTopBox("\uf021", "同步数据", topIconBox);
    }

    /**
     * Builds one toolbar entry: a VBox with the icon label on top and the caption below, appended
     * to parentHbox before it returns. The icon label carries the aweSomeIcon class, which
     * addListener relies on to find the sync icon.
     */
    private VBox createTopBox(String icon, String tip, HBox parentHbox) {
        VBox vbox = new VBox();
        /**
         * 宽度与文字长度有关系
         */
        vbox.setMinWidth(tip.length() * 16);

        // The minimum width set above is 16 px per caption character: a four-character caption
        // gives 64 px, a six-character one 96 px.
        Label iconLabel = new Label();
        iconLabel.getStyleClass().add("aweSomeIcon");
        iconLabel.setText(icon);
        vbox.setAlignment(Pos.CENTER);
        parentHbox.getChildren().add(vbox);
        Label tipLabel = new Label();
        tipLabel.setAlignment(Pos.CENTER);
        tipLabel.setContentDisplay(ContentDisplay.CENTER);
        tipLabel.getStyleClass().add("de-sai-hei");
        tipLabel.setText(tip);
        VBox.setMargin(tipLabel, new Insets(5, 0, 0, 0));
        vbox.getChildren().add(iconLabel);
        vbox.getChildren().add(tipLabel);
        return vbox;
    }

    /**
     * 异步加载数据
     */
    private void loadDataByAsync() {
        // Deferring to the FX queue puts the freshly built tree in place before a node is
        // selected. With at least one customer node, clickCustomerTreeItem selects the first node
        // when none is selected and loads its devices. With no customer nodes, only the loading
        // mask is closed.
        Platform.runLater(() -> {
            try {
                /**
                 * 加载 treeview
                 */
                if (treeView.getRoot().getChildren().size() > 0) {
                    clickCustomerTreeItem();
                }
                // Closes the mask that the login handler shows before it calls refresh.
                LoadingUtils.close(this);
            } catch (Exception e) {
                LOGGER.error("异步加载数据失败：", e);
            }
        });
    }

    /**
     * 打开添加设备弹框
     *
     * @param deviceVo 设备Vo
     */
    private void openAddDevicePop(DeviceVo deviceVo) {
        // The callback must see the original argument. deviceVo is reassigned below when it is
        // null, so it is not effectively final, and addDeviceHanlde uses the null check on this
        // copy to tell adding from editing.
        DeviceVo deviceVoTemp = deviceVo;
        String title = deviceVo == null ? "添加设备" : "编辑设备";
        JFXAlert<Void> deviceDialog = DialogUtils.confirmWithFxmlAndCallback(deviceLoader, title, deviceFxmlPath, e -> {
            addDeviceHanlde(deviceVoTemp, e);
        });
        // The tab pane comes from header.fxml; the tab ids addDeviceTab, batchImportTab and
        // searchIpTab drive the dispatch in addDeviceHanlde.
        TabPane addDeviceTabPane = (TabPane) deviceDialog.getDialogPane().lookup("#addDeviceTabPane");
        ObservableList<Tab> tabList = addDeviceTabPane.getTabs();
        if (deviceVo == null) {
            deviceVo = new DeviceVo();
        } else {
            // Editing keeps only the first tab and relabels it.
            tabList.get(0).setText("编辑设备");
            /**
             * 编辑的时候去掉"批量导入 "和"地址搜索"功能
             */
            tabList.remove(1);
            // Removing index 1 twice drops the original second tab and then the original third
            // tab, because the list shifts left after the first removal.
            tabList.remove(1);
        }
        // The head controller gets the customer and group that updateContextCustomer last wrote
        // for the selected tree node; groupId is an empty string when a customer node is selected.
        String customerId = (String) context.get("customerId");
        String groupId = (String) context.get("groupId");
        DeviceAddHeadController headController = (DeviceAddHeadController) deviceLoader.getController();
        headController.setDeviceVo(deviceVo);
        headController.setData(customerId, groupId);
    }

    /**
     * 添加设备
     *
     * @param deviceVoTemp 设备vo
     * @param mainDialog   设备弹框
     */
    private void addDeviceHanlde(DeviceVo deviceVoTemp, JFXAlert<Void> mainDialog) {
        // Runs when the add/edit dialog is confirmed. It reads the chosen customer and group from
        // the selected tab and dispatches on that tab's id. The customer combo is required; the
        // group combo is optional.
        TabPane addDeviceTabPane = (TabPane) mainDialog.getDialogPane().lookup("#addDeviceTabPane");
        Tab tab = addDeviceTabPane.getSelectionModel().getSelectedItem();
        AnchorPane pane = (AnchorPane) tab.getContent();
        JFXComboBox<Label> customerCombo = (JFXComboBox<Label>) pane.lookup("#customCombo");
        if (customerCombo.getSelectionModel().getSelectedItem() == null) {
            DialogUtils.info("请先选择客户！");
            return;
        }
        // Combo entries are Labels whose id is the customer id and whose text is the customer
        // name.
        String customerId = customerCombo.getSelectionModel().getSelectedItem().getId();
        String customerName = customerCombo.getSelectionModel().getSelectedItem().getText();
        Label groupLbl = (Label) ((JFXComboBox<?>) pane.lookup("#groupCombo")).getSelectionModel().getSelectedItem();
        // When no group is chosen, the group id and group name are both empty strings.
        String groupId = groupLbl == null ? "" : groupLbl.getId();
        String groupName = groupLbl == null ? "" : "分组为：" + groupLbl.getText() + " ";
        try {
            // Tab dispatch: batchImportTab imports the table rows, addDeviceTab saves one device,
            // and searchIpTab starts a segment search. Any other tab returns without action.
            if (!"batchImportTab".equals(tab.getId())) {
                if (tab.getId().equals("addDeviceTab")) {
                    /**
                     * 编辑设备
                     */
                    if (deviceVoTemp != null) {
                        // Editing passes idRandom=false, so the vo keeps its id, and the main
                        // dialog closes on success. A BasicException skips the close and is
                        // handled by the outer catch.
                        addDeviceWithIp(customerId, groupId, customerName, groupName, false);
                        mainDialog.close();
                        /**
                         * stat 用户编辑设备的操作
                         */
                        String id = "pctool/com.prirarix.pctool.basic/device-manager/device-list/edit-device";
                        statService.pv(id, "用户编辑设备信息");
                    }
                    /**
                     * 设备为新增时
                     */
                    if (deviceVoTemp == null) {
                        // For a new device, an existing device with the same IP under this
                        // customer and group triggers a confirmation first; without one, the
                        // device is saved directly.
                        if (validateDeviceWithIp(customerId, groupId)) {
                            DialogUtils.confirmWithCallback("提示", "存在IP相同的设备,是否继续添加？", e -> {
                                try {
                                    // With idRandom=true the form's vo gets a fresh UUID after
                                    // saving, so a further save from the still-open dialog carries
                                    // a new id.
                                    addDeviceWithIp(customerId, groupId, customerName, groupName, true);
                                    continueAddDeviceDialog(deviceVoTemp, mainDialog);
                                } catch (BasicException be) {
                                    // ERROR_MSG marks failures from validateForm that need no
                                    // extra info dialog. On any failure the confirmation stays
                                    // open, because e.close() is skipped.
                                    if (!ERROR_MSG.equals(be.getMessage())) {
                                        DialogUtils.info(be.getMessage());
                                    }
                                    return;
                                }
                                e.close();
                            });
                        } else {
                            try {
                                addDeviceWithIp(customerId, groupId, customerName, groupName, true);
                                continueAddDeviceDialog(deviceVoTemp, mainDialog);
                            } catch (BasicException be) {
                                if (!ERROR_MSG.equals(be.getMessage())) {
                                    DialogUtils.info(be.getMessage());
                                }
                                return;
                            }
                        }
                    }
                } else {
                    if ("searchIpTab".equals(tab.getId())) {
                        // An invalid search form raises a BasicException whose message the outer
                        // catch shows.
                        if (!deviceAddWithSearchController.validateForm()) {
                            throw new BasicException("字段不合法，请检查页面红色输入框！");
                        }
                        // When a search reports completion through AllSearchFinishedEvent, the
                        // handler registered in connectionTestEventHandleMethod reruns
                        // searchDevice.
                        deviceAddWithSearchController.segmentSearchDevice(customerId, groupId);
                        mainDialog.close();
                    }
                    return;
                }
            } else {
                /**
                 * 批量导入tab导入
                 */
                addDeviceWithImport(pane, customerId, groupId);
                // Reached only when addDeviceWithImport threw nothing. Import errors, such as an
                // empty table or a null field, arrive as BasicException and leave the dialog open.
                mainDialog.close();
                return;
            }
        } catch (BasicException e) {
            if (!ERROR_MSG.equals(e.getMessage())) {
                DialogUtils.info(e.getMessage());
            }
            return;
        }
    }

    /**
     * 添加设备之后继续添加设备功能
     */
    private void continueAddDeviceDialog(DeviceVo deviceVoTemp, JFXAlert<Void> mainDialog) {
        // Offers another add. The primary button only closes this prompt, leaving the add dialog
        // open with the new id set by addDeviceWithIp. The second button, relabeled, closes both
        // dialogs and is found by the secondBtn style class of the DialogUtils dialog.
        JFXAlert<Void> continueAddDeviceDialog = DialogUtils.confirmWithCallback("提示",
                "设备添加成功，是否继续添加设备？", "继续添加设备", e -> {
                    e.close();
                });
        JFXButton completeBtn = (JFXButton) continueAddDeviceDialog.getDialogPane().lookup(".secondBtn");
        completeBtn.setText("完成");
        completeBtn.setOnAction(event -> {
            mainDialog.close();
            continueAddDeviceDialog.close();
        });
        /**
         * stat 用户添加设备的操作
         */
        String id = "pctool/com.prirarix.pctool.basic/device-manager/add-device/add";
        statService.pv(id, "用户选择添加设备");
    }

    /**
     * 设置客户Combo 默认值
     *
     * @param tabList tab
     */
    private void setDefaultCustomer(ObservableList<Tab> tabList) {
        tabList.forEach(tab -> {
            String customerId = (String) context.get(CUSTOMER_ID);
            AnchorPane pane = (AnchorPane) tab.getContent();
            JFXComboBox<Label> customerCombo = (JFXComboBox<Label>) pane.lookup("#customCombo");
            String text = treeView.getSelectionModel().getSelectedItem().getValue().getId();
            for (Label lbl : customerCombo.getItems()) {
                if (customerId.equals(lbl.getId())) {
                    customerCombo.getSelectionModel().select(lbl);
                }
            }
        });

    }

    /**
     * 设置分组
     *
     * @param tabList tab节点
     */
    private void setDefaultGroup(ObservableList<Tab> tabList) {
        tabList.forEach(tab -> {
            String groupId = (String) context.get(GROUP_ID);
            AnchorPane pane = (AnchorPane) tab.getContent();
            JFXComboBox<Label> groupCombo = (JFXComboBox<Label>) pane.lookup("#groupCombo");
            treeView.getSelectionModel().getSelectedItem().getValue().getLblName();
            for (Label lbl : groupCombo.getItems()) {
                if (groupId.equals(lbl.getId())) {
                    groupCombo.getSelectionModel().select(lbl);
                }
            }
        });
    }

    /**
     * 验证设备ip存在
     *
     * @param customerId 客户ID
     * @param groupId    分组ID
     * @return true 存在 false 不存在
     */
    private boolean validateDeviceWithIp(String customerId, String groupId) {
        DeviceAddHeadController controller = (DeviceAddHeadController) deviceLoader.getController();
        DeviceVo deviceVo = controller.getDeviceVo();
        List<Device> list = deviceService.selectDeviceByIp("'" + StringUtils.replace(deviceVo.getIp(), "'", "''") + "'", customerId, groupId);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 批量导入设备
     *
     * @param pane       tab节点
     * @param customerId 客户id
     * @param groupId    分组id
     */
    private void addDeviceWithImport(AnchorPane pane, String customerId, String groupId) throws BasicException {
        // Imports the rows of the batch-import tab's deviceTableView. An empty table is rejected
        // first, then every row is null-checked, then an IP clash under the same customer and
        // group asks for confirmation. The insert and the success message happen only on
        // confirmation in that branch, while the statistic is recorded in both branches.
        TableView<Device> deviceTableView = (TableView<Device>) pane.lookup("#deviceTableView");
        ObservableList<Device> list = deviceTableView.getItems();
        if (list.size() == 0) {
            throw new BasicException("导入数据不能为空！");
        }
        validatorData(list);
        if (validateIpExist(list, customerId, groupId)) {
            DialogUtils.confirmWithCallback("提示", "存在IP相同的设备,是否继续添加？", e -> {
                    batchImportDevice(list, customerId, groupId);
                    showDialog("批量导入成功！");
                    e.close();
            });
        } else {
            batchImportDevice(list, customerId, groupId);
            showDialog("批量导入成功！");
        }
        String id = "pctool/com.prirarix.pctool.basic/device-manager/add-device/batch-import";
        statService.pv(id, "用户通过批量导入添加设备");
    }

    /**
     * 验证IP 是否存在
     *
     * @param list       列表
     * @param customerId 客户ID
     * @param groupId    分组ID
     * @return 批量导入
     */
    private boolean validateIpExist(ObservableList<Device> list, String customerId, String groupId) {
        StringBuilder ipBuilder = new StringBuilder();
        for (Device device : list) {
            ipBuilder.append("'" + StringUtils.replace(device.getIp(), "'", "''") + "'" + ",");
        }
        String ipString = ipBuilder.toString();
        List<Device> existingDevices = deviceService.selectDeviceByIp(ipString.substring(0, ipString.length() - 1), customerId, groupId);
        if( existingDevices.size() > 0){
            return true;
        }
        return false;
    }

    /**
     * 添加设备
     *
     * @param customerId   客户id
     * @param groupId      分组id
     * @param customerName 客户名称
     * @param groupName    分组名称
     * @param idRandom     设备 id是否随机
     * @throws BasicException 基本异常
     */
    private void addDeviceWithIp(String customerId, String groupId, String customerName,
                                 String groupName, boolean idRandom) throws BasicException {
        // Saves the device currently in the add/edit form. A failed form validation throws
        // ERROR_MSG, so callers show nothing further. Any failure inside the save block, including
        // the unsuccessful-save case, is logged and rethrown as the same "操作失败" BasicException.
        DeviceAddHeadController headController = (DeviceAddHeadController) deviceLoader.getController();
        if (!headController.validateForm()) {
            throw new BasicException(ERROR_MSG);
        }
        DeviceVo deviceVo = headController.getDeviceVo();
        try {
            deviceVo.setCustomerId(customerId);
            deviceVo.setGroupId(groupId);
            // The form vo is converted to the entity only after the chosen customer and group have
            // been written into it.
            Device device = VoUtils.toDevice(deviceVo);
            boolean suc = deviceService.saveOrUpdate(device);
            dataRoamingService.syncWithThread(true);
            if (!suc) {
                throw new BasicException("操作失败");
            }
            // Reloads the table for the selected tree node so the saved device appears.
            initDeviceList();
        } catch (Exception e) {
            LOGGER.error("操作失败");
            throw new BasicException("操作失败");
        }
        // Runs only after a successful save. The new UUID prepares the form for a further add; the
        // edit path passes false and skips this.
        if (idRandom) {
            deviceVo.setId(UUID.randomUUID().toString());
            headController.setDeviceVo(deviceVo);
        }
    }

    /**
     * 验证批量导入数据是否
     *
     * @param list 导入数据集合
     * @throws BasicException 基本异常
     */
    protected void validatorData(ObservableList<Device> list) throws BasicException {
        // Stops at the first device that fails validateDevice. The IllegalArgumentException
        // message from Validate, for example "name不能为空", becomes the BasicException message that
        // the dialog shows.
        try {
            for (int i = 0; i < list.size(); i++) {
                Device device = list.get(i);
                validateDevice(device);
            }
        } catch (Exception e) {
            throw new BasicException(e.getMessage());
        }
    }

    /**
     * 设备相关参数验证
     *
     * @param device 设备
     */
    private void validateDevice(Device device) throws Exception {
        // Only null is rejected here, so empty strings pass. The checks run in this order, so the
        // reported field is the first null one.
        org.apache.commons.lang.Validate.notNull(device.getId(), "id不能为空");
        org.apache.commons.lang.Validate.notNull(device.getUri(), "uri不能为空");
        org.apache.commons.lang.Validate.notNull(device.getName(), "name不能为空");
        org.apache.commons.lang.Validate.notNull(device.getModel(), "model不能为空");
        org.apache.commons.lang.Validate.notNull(device.getType(), "type不能为空");

        org.apache.commons.lang.Validate.notNull(device.getVendorId(), "vendorId不能为空");
        org.apache.commons.lang.Validate.notNull(device.getSerialNumber(), "serialNumber不能为空");
        org.apache.commons.lang.Validate.notNull(device.getHardwareVersion(), "hardwareVersion不能为空");
        org.apache.commons.lang.Validate.notNull(device.getSoftwareVersion(), "softwareVersion不能为空");

    }

    /**
     * 显示弹框
     *
     * @param errMsg 错误信息
     */
    private void showDialog(String errMsg) {
        DialogUtils.info(errMsg);

    }

    public static void getCustomerId() {

    }

    public static void getGroupId() {

    }

    /**
     * 批量导入设备
     *
     * @param list       列表
     * @param customerId 客户ID
     * @param groupId    分组Id
     */
    protected void batchImportDevice(ObservableList<Device> list, String customerId, String groupId) {
        // Every row is assigned the chosen customer. The group is set only when one was chosen, so
        // with no group the rows keep whatever group id they already carry. The table reloads only
        // when the insert reports success.
        list.forEach(p -> {
            p.setCustomerId(customerId);
            if (StringUtils.isNotBlank(groupId)) {
                p.setGroupId(groupId);
            }
        });
        /**
         * 把数据放到设备列表里
         */
        boolean suc = deviceService.batchInsert(list);
        if (suc) {
            initDeviceList();
        }
        dataRoamingService.syncWithThread(true);
    }

    /**
     * 打开客户弹框
     *
     * @param title 标题
     */
    private void openCustomPop(String title, String customerId) {
        /**
         * 如果用户没有登录，则弹出登录框
         */
        if (!userService.isLogin()) {
            // Without a login, the customer dialog is not opened and the login dialog is shown
            // instead.
            LoginDialogUtils.showLoginDialog(primaryStage);
            return;
        }
        // Confirm callback: validates the form, requires a name and a contact person, rejects a
        // duplicate name, saves the trimmed name and updates the tree. Each early return keeps the
        // dialog open for correction.
        DialogUtils.confirmWithFxmlAndCallback(loader, title, customerInfoFxmlPath, e -> {
            CustomerController customerController = loader.getController();
            try {

                // An empty customerId means the dialog adds a customer; any other value means it
                // edits that customer.
                boolean isEdit = true;
                if (StringUtils.isBlank(customerId)) {
                    isEdit = false;
                }

                boolean validatePass = customerController.validateForm();
                if (!validatePass) {
                    return;
                }
                CustomerVo customerVo = customerController.getCustomerVo();
                if (StringUtils.isBlank(customerVo.getName())) {
                    showDialog("名称不能为空");
                    return;
                }

                if (StringUtils.isBlank(customerVo.getContactPerson())) {
                    showDialog("联系人不能为空");
                    return;
                }

                // Name uniqueness uses the trimmed name. On add, any match is rejected; on edit, a
                // match is allowed only when it is the customer being edited. Example: renaming to
                // " Alpha " while a different customer is named Alpha is rejected.
                Customer customer = customerService.selectByName(customerVo.getName().trim());
                if (customer != null) {
                    if (!isEdit) {
                        showDialog("该客户名称已存在！");
                        return;
                    }
                    if (!customer.getId().equals(customerVo.getId())) {
                        showDialog("该客户名称已存在！");
                        return;
                    }
                }
                customerVo.setName(customerVo.getName().trim());

                boolean suc = customerService.saveOrUpdate(customerVo);
                // The dialog is closed before the save result is checked, so a failed save is
                // reported only through an info dialog.
                e.close();
                if (suc) {
                    updateOrAddCustomerTree(customerVo, isEdit);
                    showDialog(title + "成功");
                    dataRoamingService.syncWithThread(true);
                    // The statistic id depends on the exact title: "添加客户" records an add, and any
                    // other title records an edit.
                    if (title.equals("添加客户")) {
                        String auditMsg = MessageFormat.format("用户添加了客户：{0}", customerVo.getName());
                        statService.pv("pctool/com.prirarix.pctool.basic/device-manager/add-customer", auditMsg);
                    } else {
                        String auditMsg = MessageFormat.format("用户编辑了客户：{0} 的信息", customerVo.getName());
                        statService.pv("pctool/com.prirarix.pctool.basic/device-manager/customer-list/edit-customer", auditMsg);
                    }
                } else {
                    showDialog(title + "失败！");
                }
            } catch (Exception ex) {
                LOGGER.error(title + "失败！", ex);
                showDialog(title + "失败！");
            }
        });

        // Passes the id to the just-opened dialog's controller; an add passes an empty string.
        CustomerController customerController = loader.getController();
        customerController.setCustomerVo(customerId);
    }


    /**
     * 添加监听
     */
    private void addListener() {
        // The sync toolbar box's icon is its first node with the aweSomeIcon class, set in
        // createTopBox. It is spun during a manual sync and disabled while offline.
        Label syncLbl = (Label) dataRomingVbox.lookup(".aweSomeIcon");
        // Network status callbacks are moved onto the FX thread. Going online re-enables the icon
        // and starts a sync with argument false; going offline disables the icon.
        NetStatusEvent.registerNetStatusEvent(e -> {
            Platform.runLater(() -> {
                if (e) {
                    syncLbl.setDisable(false);
                    dataRoamingService.syncWithThread(false);
                } else {
                    syncLbl.setDisable(true);
                }
            });
        });
        /**
         * 接受同步完成消息的data message
         */
        eventBroker.subscribe("com/prirarix/pctool/basic/sync/finished", new EventHandler() {
            @Override
            public void handleEvent(org.osgi.service.event.Event event) {
                // Only a sync started from dataRomingHandle creates syncRotateTransition, so only
                // that sync is stopped, reset to 0 degrees and announced. Clearing the field makes
                // later sync completions silent.
                if (Objects.nonNull(syncRotateTransition)) {
                    String syncMsg = (String) event.getProperty("org.eclipse.e4.data");
                    syncRotateTransition.stop();
                    syncLbl.setRotate(0);
                    syncRotateTransition = null;
                    /**
                     * 同步完成提醒
                     */
                    NotificationUtils.notification(DeviceManagerPage.this, syncMsg);
                }
            }
        });

        /**
         * 同步数据
         */
        dataRomingVbox.setOnMouseClicked(event -> dataRomingHandle(syncLbl));

        /**
         * 测试连通性
         */
        testConnectionVbox.setOnMouseClicked(event -> connectTestBatchHandle());

        /**
         * 批量删除
         */
        deleteDeviceVbox.setOnMouseClicked(event -> deviceDeleteHandle());

        /**
         * 支持巡检的设备
         */
        supportDeviceVbox.setOnMouseClicked(event -> {
            DialogUtils.openWithFxml(loader, "可巡检设备列表", "platform:/plugin/com.prirarix.pctool.basic/fxml/support-device-list.fxml");
            String id = "device-manager/top-menu/support-device";
            statService.pv(id, "设备管理/顶部菜单/支持巡检设备列表");
        });
        /**
         * 添加设备
         */
        addDeviceVbox.setOnMouseClicked(event -> {
            // Adding needs a selected customer or group, because openAddDevicePop preselects them
            // from the context.
            if (treeView.getSelectionModel().getSelectedItem() == null) {
                showDialog("请先选择客户或分组！");
            } else {
                openAddDevicePop(null);
            }
        });

        /**
         * 收起全部
         */
        pickupMenu.setOnMouseClicked(event -> {
            // Collapses only the customer nodes under the hidden root; group nodes keep their own
            // expanded flag but are hidden along with their parent.
            TreeItem<CustomItem> rootItem = treeView.getRoot();
            rootItem.getChildren().forEach(p -> {
                p.setExpanded(false);
            });
            statService.func("pctool/com.prirarix.pctool.basic/device-manager/pick-up-all", "用户点击客户列表收起全部的按钮");
        });
        /**
         * 搜索按钮
         */
        imgSearch.setOnMouseClicked(e -> {
            searchDevice();
        });


        /**
         * 输入事件 回车搜索
         */
        deviceSearch.setOnAction(event -> {
            // Enter in the search field and the search button both run searchDevice.
            searchDevice();
        });

        /**
         * 判断授权用户是否可以新建客户
         */
        if (isLicenseUser()) {
            // For a license user the button is disabled and gets a tooltip instead of a click
            // handler; refresh later only toggles the disabled state.
            addCust.setDisable(true);
            addCust.setTooltip(new Tooltip("授权用户无法新增客户，有且仅有一个默认客户！"));
        } else {
            addCust.setOnMouseClicked(e -> openCustomPop("添加客户", ""));
        }

        /**
         * 修改密码handle
         */
        editPasswordVbox.setOnMouseClicked(e -> deviceBatchEditHandle());

        /**
         * 导出设备
         */
        exportDeviceVbox.setOnMouseClicked(e -> exportDeviceToExcel());

        /**
         * 同步监听
         */
        syncListener();
    }

    /**
     * 判断是否为授权用户
     *
     * @return true or false
     */
    private boolean isLicenseUser() {
        // Returns true only for a logged-in user with exactly one customer whose type is
        // CustomerType.OFFLIENT. No login, zero customers, two customers or another type all give
        // false.
        if (!userService.isLogin()) {
            return false;
        }
        List<Customer> list = customerService.selectAllWithLoginUser();
        if (list.size() == 1 && CustomerType.OFFLIENT.equals(list.get(0).getType())) {
            return true;
        }
        return false;
    }

    /**
     * dataRomingHandle
     *
     * @param syncLbl 同步图标
     */
    private void dataRomingHandle(Label syncLbl) {
        // Manual sync: returns at once when NetUtils reports offline, otherwise shows the
        // confirmation built by createSyncConfirmVbox. On confirm the sync toggle is read again,
        // because the user may have changed it from inside the dialog.
        if (!NetUtils.verfyOnlineTips()) {
            return;
        }
        VBox vbox = createSyncConfirmVbox();

        statService.pv("pctool/com.prirarix.pctool.basic/device-manager/open-sync-data", "用户打开同步设备数据界面");
        DialogUtils.confirmWithCallback("同步设备数据", vbox, e -> {
            if (syncConfigService.getSyncToggle()) {
                // The icon turns 360 degrees every 2000 ms for 10 cycles, 20 seconds at most; the
                // sync-finished handler in addListener can stop it earlier.
                Duration duration = Duration.millis(2000);
                syncRotateTransition = new RotateTransition(duration, syncLbl);
                syncRotateTransition.setByAngle(360);
                syncRotateTransition.setCycleCount(10);
                syncRotateTransition.play();
                // Only this manual sync passes the second argument, 0; the other calls in this
                // class use the single-argument form.
                dataRoamingService.syncWithThread(false, 0);
                statService.func("pctool/com.prirarix.pctool.basic/device-manager/synchronize-data", "用户手动同步云端数据");
            }
            // With the toggle off, nothing syncs and the dialog just closes.
            e.close();
        });
    }

    /**
     * 批量更新密码
     */
    private void deviceBatchEditHandle() {
        // Applies one set of credentials to every checked row. Checked rows come from
        // deviceVoListProperty, so only rows currently in the table count.
        List<DeviceVo> checkList = deviceVoListProperty.stream().filter(p -> p.isCheckBox()).collect(Collectors.toList());
        if (checkList.size() == 0) {
            DialogUtils.info("请先勾选设备！");
            return;
        }
        JFXAlert<Void> editDialog = DialogUtils.confirmWithFxmlAndCallback(changePasswordLoader, "批量修改设备信息",
                "platform:/plugin/com.prirarix.pctool.basic/fxml/device-batch-edit.fxml",
                e -> {
                    // For each checked device, the stored entity is reloaded, given the new
                    // username, password and super password and the UNKNOWN state, and then
                    // updated; the row object changes only after its update succeeds. The first
                    // failing update stops the loop with the dialog still open, leaving earlier
                    // devices already changed.
                    DeviceBatchEditController controller = changePasswordLoader.getController();
                    for (DeviceVo deviceVo : checkList) {
                        Device device = deviceService.selectByPrimaryKey(deviceVo.getId());
                        device.setUsername(controller.getUsername());
                        device.setPassword(controller.getPassword());
                        device.setSuperPassword(controller.getSuperPassword());
                        device.setLastState(DeviceState.UNKNOWN);
                        try {
                            deviceService.updateByPrimaryKey(device);
                        } catch (Exception ex) {
                            LOGGER.error("设备更新失败", ex);
                            DialogUtils.error("设备更新失败");
                            return;
                        }
                        deviceVo.setUsername(controller.getUsername());
                        deviceVo.setPassword(controller.getPassword());
                        deviceVo.setSuperPassword(controller.getSuperPassword());
                        deviceVo.setLastState(DeviceState.UNKNOWN);
                    }
                    dataRoamingService.syncWithThread(true);
                    e.close();
                });
        // The dialog shows how many devices will be changed.
        Label countLbl = (Label) editDialog.getDialogPane().lookup("#countLbl");
        countLbl.setText(Integer.toString(checkList.size()));
    }

    /**
     * 创建同步提示框
     *
     * @return 返回创建VBox
     */
    private VBox createSyncConfirmVbox() {
        // Content of the sync confirmation: the tip text from getSyncTips and a button that opens
        // the sync configuration dialog. After the configuration is saved, the tip text is
        // recomputed, so the confirmation reflects the new toggles.
        VBox vbox = new VBox();
        vbox.setPrefWidth(600);
        vbox.setPrefHeight(400);
        vbox.setAlignment(Pos.CENTER);
        vbox.setSpacing(30);
        String tips = getSyncTips();
        Label syncTipsLbl = new Label(tips);
        syncTipsLbl.getStyleClass().add("h3");
        vbox.getChildren().add(syncTipsLbl);
        JFXButton syncConfigBtn = new JFXButton("数据同步配置");
        syncConfigBtn.setStyle("-fx-background-color:white;");
        syncConfigBtn.getStyleClass().addAll("shadow1", "button-red-color");
        syncConfigBtn.setCursor(Cursor.HAND);
        Label iconLbl = new Label("\uf085 ");
        iconLbl.getStyleClass().add("button-red-color");
        iconLbl.getStyleClass().add("font-awesome");
        syncConfigBtn.setGraphic(iconLbl);
        syncConfigBtn.setOnAction(e -> {
            statService.pv("pctool/com.prirarix.pctool.basic/device-manager/open-sync-configuration", "用户打开数据同步配置页面");
            DialogUtils.confirmWithFxmlAndCallback(loader, "数据同步配置", "platform:/plugin/com.prirarix.pctool.basic/fxml/device-sync-config.fxml", c -> {
                DeviceSyncConfigController controller = loader.getController();
                controller.saveConfig();
                syncTipsLbl.setText(getSyncTips());
                c.close();
            });
        });
        vbox.getChildren().add(syncConfigBtn);
        return vbox;
    }


    /**
     * 获取提示信息
     *
     * @return 消息
     */
    private String getSyncTips() {
        // Three messages: sync on with passwords, sync on without passwords, or sync off. The
        // password toggle matters only when sync is on.
        String tips = "";
        if (syncConfigService.getSyncToggle()) {
            if (syncConfigService.getSyncPasswordToggle()) {
                tips = "是否立即同步设备数据？（包括设备账户密码）";
            } else {
                tips = "是否立即同步设备数据？（不包括设备账户密码）";
            }
        } else {
            tips = "当前同步开关未开启(不会同步任何数据到云端)，如需同步请点击下方数据同步配置按钮进行开启";
        }
        return tips;
    }


    /**
     * 同步数据监听
     */
    private void syncListener() {
        // Reacts to data changed by a sync. Any customer or group change rebuilds the tree through
        // initTreeRoot and then initTree, and the new tree has no selection. Any device change
        // reruns searchDevice. Both steps run on the FX thread.
        eventBroker.subscribe("com/prirarix/pctool/basic/sync/data-change", new EventHandler() {
            @Override
            public void handleEvent(org.osgi.service.event.Event event) {
                DataRoamingDto dataRoamingDto = (DataRoamingDto) event.getProperty("org.eclipse.e4.data");
                /**
                 * 处理客户和分组
                 */
                if (dataRoamingDto.getCustomerDtoList().size() > 0 || dataRoamingDto.getDeviceGroupDtoList().size() > 0) {
                    Platform.runLater(() -> {
                        initTreeRoot();
                        initTree();
                    });
                }
                if (dataRoamingDto.getDeviceDtoList().size() > 0) {
                    Platform.runLater(() -> {
                        searchDevice();
                    });
                }
            }
        });
        // After a login the mask is shown and the page is rebuilt; loadDataByAsync, reached
        // through refresh, closes the mask.
        eventBroker.subscribe("eventbus/userLogin", new EventHandler() {
            @Override
            public void handleEvent(org.osgi.service.event.Event event) {
                LoadingUtils.show(DeviceManagerPage.this);
                refresh();
            }
        });
    }

    /**
     * Rebuilds the page for the current user: the add-customer state is recomputed, a new tree
     * replaces the old one, and loadDataByAsync selects the first customer because the new tree
     * starts without a selection.
     */
    public void refresh() {
        addCust.setDisable(isLicenseUser());
        initTreeRoot();
        initTree();
        loadDataByAsync();
    }

    /**
     * 删除设备
     */
    private void deviceDeleteHandle() {
        // Deletes every checked row in one service call after confirmation. On success the table
        // reloads, the header checkbox is cleared if the table became empty, and a sync is
        // requested.
        List<DeviceVo> checkList = deviceVoListProperty.stream().filter(p -> p.isCheckBox()).collect(Collectors.toList());
        List<String> idList = checkList.stream().map(p -> p.getId()).collect(Collectors.toList());
        if (idList.size() == 0) {
            showDialog("请先勾选设备！");
            return;
        }
        DialogUtils.confirmWithCallback("温馨提示", "确认删除该设备信息？",
                e -> {
                    boolean result = deviceService.batchDeleteByPrimaryKey(idList);
                    if (result) {
                        initDeviceList();
                        /**
                         * 如果列表样时候没设备且多选框被选中，重置多选框状态
                         */
                        if (tableView.getItems().size() == 0 && checkBoxWithSelectAll.isSelected()) {
                            checkBoxWithSelectAll.setSelected(false);
                        }
                        showDialog("删除设备成功");
                        dataRoamingService.syncWithThread(true);
                        String auditMsg = MessageFormat.format("用户删除了{0}台设备", idList.size());
                        statService.func("pctool/com.prirarix.pctool.basic/device-manager/delete-device", auditMsg);
                    } else {
                        showDialog("删除设备失败");
                    }
                    e.close();
                });
    }


    /**
     * 连通性测试
     */
    private void connectTestBatchHandle() {
        // Tests all checked rows on a worker thread through ConnectTestManager.batchTest. The
        // Task's succeeded, failed and cancelled overrides run on the FX thread and build the
        // summary. Per-device results reach the table through the SingleTestFinishedEvent handler.
        List<DeviceVo> checkedList = deviceVoListProperty.stream().filter(p -> p.isCheckBox()).collect(Collectors.toList());
        if (checkedList.size() == 0) {
            DialogUtils.info("请勾选设备");
            return;
        }
        ConnectTestManager connectionTestManager = new ConnectTestManager();
        // Kept in a field so that a close request on the progress dialog can cancel it.
        connectTestTask = new Task<Void>() {
            @Override
            public Void call() throws Exception {
                connectionTestManager.batchTest(checkedList, loader, context);
                return null;
            }

            @Override
            protected void succeeded() {

                super.succeeded();
                updateMessage("连通性测试成功!");
                tableView.refresh();
                StringBuilder sb = new StringBuilder();
                // Summary example: 5 checked, 3 reachable and 2 not gives "总台数：5, 在线数：3, 离线数：2".
                // The hint about hovering over the offline text is appended only when at least one
                // device failed.
                sb.append("测试完成:\r\n  总台数：").append(checkedList.size());
                sb.append(", ").append("在线数：").append(connectionTestManager.getSuccess());
                sb.append(", ").append("离线数：").append(connectionTestManager.getFailed());

                if (connectionTestManager.getFailed() > 0) {
                    sb.append("\r\n\r\n发现存在离线设备，请将鼠标移动到\r\n离线文字上查看详情！！！");
                }
                DialogUtils.info(sb.toString());
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                updateMessage("取消中...");
            }

            @Override
            protected void failed() {
                super.failed();
                updateMessage("连通性测试失败!");
                DialogUtils.info("连通性测试失败");
            }
        };
        JFXAlert<?> dialog = DialogUtils.progress("连通性测试", loader, connectTestTask);
        ThreadUtils.run(connectTestTask);
        // Closing the progress dialog cancels both the Task, interrupting its thread, and the
        // manager's own work.
        dialog.setOnCloseRequest(event -> {
            connectTestTask.cancel(true);
            connectionTestManager.cancel();
        });
    }

    /**
     * 导出excel
     */
    private void exportDeviceToExcel() {
        // Exports the checked rows into a copy of the device_template.xls resource, written to the
        // file the user picks; a cancelled file chooser returns null and ends the method.
        List<DeviceVo> checkList = deviceVoListProperty.stream().filter(p -> p.isCheckBox()).collect(Collectors.toList());
        List<String> idList = checkList.stream().map(p -> p.getId()).collect(Collectors.toList());
        if (idList.size() == 0) {
            showDialog("请先勾选设备！");
            return;
        }
        File file = FileUtils.openSaveDialog("device.xls", "请选择导出路径", primaryStage);
        if (file == null) {
            return;
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream("/" + "device_template.xls");
            outputStream = new FileOutputStream(file);
            HSSFWorkbook workbook = new HSSFWorkbook(inputStream);
            /**
             * 选择第一个sheet
             */
            HSSFSheet sheet = workbook.getSheetAt(0);
            // Data starts at sheet row index 2, the third row, so the template's first two rows
            // stay as they are; three devices fill rows 2, 3 and 4.
            int rowCursor = 2;
            for (DeviceVo deviceVo : checkList) {
                // Each device fills sixteen cells, columns 0 to 15, in this fixed order; the port
                // is written as a number and every other field as text.
                HSSFRow row = sheet.createRow(rowCursor);
                row.createCell((short) 0).setCellValue(new HSSFRichTextString((deviceVo.getName())));
                row.createCell((short) 1).setCellValue(new HSSFRichTextString((deviceVo.getIp())));
                row.createCell((short) 2).setCellValue(new HSSFRichTextString((deviceVo.getProtocol())));
                row.createCell((short) 3).setCellValue((deviceVo.getPort()));
                row.createCell((short) 4).setCellValue(new HSSFRichTextString(deviceVo.getUsername()));
                row.createCell((short) 5).setCellValue(new HSSFRichTextString(deviceVo.getPassword()));
                row.createCell((short) 6).setCellValue(new HSSFRichTextString(deviceVo.getSuperUsername()));
                row.createCell((short) 7).setCellValue(new HSSFRichTextString(deviceVo.getSuperPassword()));
                row.createCell((short) 8).setCellValue(new HSSFRichTextString(deviceVo.getEncoding()));
                row.createCell((short) 9).setCellValue(new HSSFRichTextString(deviceVo.getPluginId()));
                row.createCell((short) 10).setCellValue(new HSSFRichTextString(deviceVo.getType().getText()));
                row.createCell((short) 11).setCellValue(new HSSFRichTextString(deviceVo.getModel()));
                row.createCell((short) 12).setCellValue(new HSSFRichTextString(deviceVo.getSerialNumber()));
                row.createCell((short) 13).setCellValue(new HSSFRichTextString(deviceVo.getHardwareVersion()));
                row.createCell((short) 14).setCellValue(new HSSFRichTextString(deviceVo.getSoftwareVersion()));
                row.createCell((short) 15).setCellValue(new HSSFRichTextString(deviceVo.getVendorId()));
                rowCursor++;
            }
            workbook.write(outputStream);
            outputStream.close();
            showDialog("导出Excel成功！");
            String auditMsg = MessageFormat.format("用户导出了{0}台设备", idList.size());
            statService.func("pctool/com.prirarix.pctool.basic/device-manager/export-device", auditMsg);
        } catch (Exception exp) {
            LOGGER.error("", exp);
            showDialog("导出Excel失败！");
        } finally {
            // Closing in finally releases both streams even when the try block failed part way.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                LOGGER.error("导出Excel失败！", e);
                showDialog("导出Excel失败！");
            }
        }
    }


    /**
     * 搜索设备
     */
    private void searchDevice() {
        // Filters the table by the search text within the selected node. With text, a customer
        // node's id goes in as customer id and a group node's id as group id, with the other
        // argument empty. With blank text the node's full list reloads, and with no selection the
        // table is emptied. The header checkbox is cleared first.
        try {
            String searchText = deviceSearch.getText();
            checkBoxWithSelectAll.setSelected(false);
            if (treeView.getSelectionModel().getSelectedItem() != null) {
                if (StringUtils.isNotBlank(searchText.trim())) {
                    CustomItem item = treeView.getSelectionModel().getSelectedItem().getValue();
                    boolean isCustomer = item.getType() == TreeNodeType.CUSTOMER;
                    List<DeviceVo> deviceVoListTemp = deviceService.selectDeviceByColumnName(searchText,
                            isCustomer ? item.getNodeId() : "", isCustomer ? "" : item.getNodeId());
                    deviceVoListProperty.clear();
                    deviceVoListProperty.addAll(deviceVoListTemp);
                    tableView.refresh();
                    // Counters are recomputed from the new rows; the checked count uses the flags
                    // on the vos returned by the query.
                    deviceTotal.setText("" + tableView.getItems().size());
                    long count = tableView.getItems().stream().filter(p -> p.isCheckBox()).count();
                    deviceChooseTotal.setText("" + count);
                    statService.func("pctool/com.prirarix.pctool.basic/device-manager/search-device", "用户搜索设备信息");
                    return;
                } else {
                    initDeviceList();
                }
            } else {
                deviceVoListProperty.clear();
            }
        } catch (SQLException e) {
            LOGGER.error("查询设备失败", e);
        }
    }


    private void initTreeRoot() {
        // A new tree view is created on every call, so the old one has to be removed from
        // leftViewPane before initTree adds this one. Both initTree paths clear the pane first.
        treeView = TreeDragFactory.getTreeDrag();
        // The root is a hidden placeholder with id -1; initTree adds customers as its children and
        // groups below them.
        TreeItem<CustomItem> rootItem = new TreeItem<>(new CustomItem("-1", "示例", TreeNodeType.ROOT));
        rootItem.setExpanded(true);
        treeView.setRoot(rootItem);
        treeView.setShowRoot(false);
        /**
         * 点击事件
         */
        treeView.setOnMouseClicked(event -> {
            /**
             * 点击不同分组的时候清空CheckBox
             */
            clickCustomerTreeItem();
            // Any click on the tree reloads through clickCustomerTreeItem, which skips unchanged
            // selections, and clears the header checkbox.
            checkBoxWithSelectAll.setSelected(false);
        });

    }

    /**
     * Loads devices for the selected tree node unless it is the node already recorded in the
     * context. With no selection it selects index 0, which is the first customer because the root
     * is hidden, and continues.
     */
    private void clickCustomerTreeItem() {
        TreeItem<CustomItem> selectedItem = treeView.getSelectionModel().getSelectedItem();
        String customerId = context.get(CUSTOMER_ID) == null ? "" : (String) context.get(CUSTOMER_ID);
        String groupId = context.get(GROUP_ID) == null ? "" : (String) context.get(GROUP_ID);
        if (selectedItem == null) {
            treeView.getSelectionModel().select(0);
        } else {
            String id = selectedItem.getValue().getNodeId();
            boolean isCustomer = selectedItem.getValue().getType() == TreeNodeType.CUSTOMER;
            // Skip check: with no group in the context, a customer node with the context's
            // customer id counts as current; with a group, a group node with that group id does.
            // Example: with context C1 and no group, clicking C1 again returns, while clicking
            // group G1 under C1 reloads.
            if (StringUtils.isBlank(groupId)) {
                if (isCustomer && id.equals(customerId)) {
                    return;
                }
            } else {
                if (!isCustomer && id.equals(groupId)) {
                    return;
                }
            }
        }
        /**
         * 更新上下文客户ID
         */
        updateContextCustomer(treeView);
        /**
         * 初始化设备列表
         */
        initDeviceList();
    }

    /**
     * 更新客户ID
     *
     * @param treeView 客户树
     */
    private void updateContextCustomer(TreeView<CustomItem> treeView) {
        // Writes both context keys for the selected node. A group gives its parent's id as the
        // customer and its own id as the group; a customer gives its own id and an empty group,
        // which clears any group left by an earlier selection. Nothing is written when no node is
        // selected.
        TreeItem<CustomItem> treeItem = treeView.getSelectionModel().getSelectedItem();
        /* 没有选中客户则不进行处理 */
        if (Objects.isNull(treeItem)) {
            return;
        }
        CustomItem customItem = treeItem.getValue();
        String customerId;
        String groupId = "";
        if (customItem.getType().equals(TreeNodeType.GROUP)) {
            customerId = treeView.getSelectionModel().getSelectedItem().getParent().getValue().getNodeId();
            groupId = customItem.getNodeId();
        } else {
            customerId = customItem.getNodeId();
        }
        context.set(CUSTOMER_ID, customerId);
        context.set(GROUP_ID, groupId);
    }


    /**
     * init Tree
     */
    public void initTree() {
        // Fills the tree with the logged-in user's customers and their groups. When there are
        // none, it shows an add-customer prompt, disables the device toolbar and clears the table.
        // Nodes are appended to the current root, so callers run initTreeRoot first or call this
        // when the root is empty.
        List<Customer> customerList = customerService.selectAllWithLoginUser();
        /* 无客户 */
        if (customerList.size() == 0) {
            leftViewPane.getChildren().clear();
            btnDisabled(true);
            HBox hbox = new HBox();
            Label lbl = new Label("您还未添加客户，请先");
            lbl.getStyleClass().add("messageLbl");
            JFXButton btn = new JFXButton("添加客户");
            btn.getStyleClass().add("messageBtn");
            hbox.getChildren().addAll(lbl, btn);
            hbox.setPrefSize(leftViewPane.getWidth(), 50);
            hbox.setMaxHeight(50);
            hbox.setAlignment(Pos.CENTER);
            hbox.setSpacing(10);
            leftViewPane.getChildren().add(hbox);
            leftViewPane.setAlignment(Pos.TOP_CENTER);
            clearTableView();
            btn.setOnMouseClicked(event -> {
                openCustomPop("添加客户", "");
            });
            return;
        }
        btnDisabled(false);
        leftViewPane.getChildren().clear();
        // Replaces whatever leftViewPane showed, whether the prompt or an earlier TreeView, with
        // the current tree.
        leftViewPane.getChildren().add(treeView);
        TreeItem<CustomItem> root = treeView.getRoot();

        /**
         * 构造客户节点
         */
        customerList.forEach(t -> {
            // isLicenseUser is evaluated again for each customer and handed to that customer's
            // CustomItem.
            CustomItem customerItem = new CustomItem(t.getId(), t.getName(), TreeNodeType.CUSTOMER, isLicenseUser());
            TreeItem<CustomItem> customerTreeItem = new TreeItem<>(customerItem);
            /**
             * 添加客户节点到root Node
             */
            root.getChildren().add(customerTreeItem);
            /**
             *  添加客户的事件
             */
            customerListener(customerTreeItem);
            addGroupNode(customerTreeItem);
        });
    }

    /**
     * 如果没有客户，所有按钮禁用
     *
     * @param disabled 禁用状态
     */
    private void btnDisabled(boolean disabled) {
        // Disables or enables the five device actions; the support-list and sync boxes stay usable
        // without customers.
        addDeviceVbox.setDisable(disabled);
        deleteDeviceVbox.setDisable(disabled);
        editPasswordVbox.setDisable(disabled);
        exportDeviceVbox.setDisable(disabled);
        testConnectionVbox.setDisable(disabled);
    }

    /**
     * 添加分组弹框
     *
     * @param isUpdate 是否更新
     */
    private void openGroupPop(boolean isUpdate) {

        // The group being added or edited is kept in the group field, which refreshTreeState reads
        // after saving. Adding uses the selected node's id as the parent; editing loads the
        // selected group by id and preloads its name.
        group = new DeviceGroup();
        StringProperty groupNameProperty = new SimpleStringProperty();
        String title = "新增分组";
        if (isUpdate) {
            title = "编辑分组";
        }
        TreeItem<CustomItem> currentTreeItem = treeView.getSelectionModel().getSelectedItem();

        if (isUpdate) {
            String groupId = currentTreeItem.getValue().getNodeId();
            group = deviceGroupService.selectByPrimaryKey(groupId);
            groupNameProperty.set(group.getName());
        } else {
            group.setParentId(currentTreeItem.getValue().getNodeId());
            group.setParentIds(currentTreeItem.getValue().getNodeId());
        }

        // Confirm callback: checks the field validators, a blank name, an unchanged name and a
        // same-named group under the parent before saving. For an add, group.getName() is null, so
        // the unchanged-name check never matches.
        JFXAlert<?> editGroupDialog = DialogUtils.infoWithFxmlAndCallback(loader, title, groupFxmlPath, e -> {
            JFXTextField groupNameText = (JFXTextField) e.getDialogPane().lookup("#groupNameText");
            if (!groupNameText.validate()) {
                showDialog("页面输入字段不合法，请检查");
                return;
            }
            if (StringUtils.isBlank(groupNameText.getText().trim())) {
                showDialog("分组名称不能为空字符！");
                return;
            }
            // The name is read from groupNameProperty, which mirrors the text field through the
            // bidirectional binding made below.
            String newGroupName = groupNameProperty.get().trim();
            if (newGroupName.equals(group.getName())) {
                showDialog("分组名称没有修改，请勿提交！");
                return;
            }
            DeviceGroup deviceGroup = deviceGroupService.selectByNameAndPid(group.getParentId(), newGroupName);
            if (deviceGroup != null) {
                showDialog("存在相同分组！");
                return;
            }
            group.setName(newGroupName);
            boolean suc = false;
            suc = deviceGroupService.saveOrUpdate(group);
            e.close();
            refreshTreeState(isUpdate, suc);
        });

        JFXTextField groupNameText = (JFXTextField) editGroupDialog.getDialogPane().lookup("#groupNameText");
        // Binding gives the field the property's current value, so an edit opens with the existing
        // name.
        groupNameText.textProperty().bindBidirectional(groupNameProperty);
        RequiredFieldValidator required = new RequiredFieldValidator("不能为空");
        groupNameText.getValidators().add(required);
        // Validation also runs whenever the field loses focus.
        groupNameText.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                groupNameText.validate();
            }
        });
    }

    /**
     * Updates the tree after openGroupPop's save, using the group field and the still-selected
     * node. An add appends and expands a new group node and wires its listeners; an edit relabels
     * the node. After an add, continuing reopens openGroupPop for the same customer.
     */
    private void refreshTreeState(boolean isUpdate, boolean suc) {
        TreeItem<CustomItem> currentTreeItem = treeView.getSelectionModel().getSelectedItem();
        String title = "编辑分组";
        if (!isUpdate) {
            title = "新增分组";
        }
        if (suc) {
            if (!isUpdate) {
                CustomItem groupItem = new CustomItem(group.getId(), group.getName(), TreeNodeType.GROUP);
                TreeItem<CustomItem> groupTreeItem = new TreeItem<>(groupItem);
                currentTreeItem.getChildren().add(groupTreeItem);
                currentTreeItem.setExpanded(true);
                groupListener(groupTreeItem);
            } else {
                currentTreeItem.getValue().getLblName().setText(group.getName());
            }
            dataRoamingService.syncWithThread(true);
            if (!isUpdate) {
                JFXAlert<Void> continueDialog = DialogUtils.confirmWithCallback("提示", "新增分组成功！继续添加或完成并退出？", "继续添加分组",
                        e -> {
                            openGroupPop(false);
                            e.close();
                            String id = "pctool/com.prirarix.pctool.basic/device-manager/customer-list/add-group/continue-add";
                            statService.func(id, "用户添加分组后选择继续添加分组");
                        });
                JFXButton completeBtn = (JFXButton) continueDialog.getDialogPane().lookup(".secondBtn");
                completeBtn.setText("完成");
                completeBtn.getStyleClass().addAll("completeBtn");
                completeBtn.setOnMouseClicked(event -> {
                    String auditMsg = MessageFormat.format("用户为客户：{0} 添加分组：{1}后选择完成",
                            currentTreeItem.getValue().getLblName().getText(), group.getName());
                    String id = "pctool/com.prirarix.pctool.basic/device-manager/customer-list/add-group/complete";
                    statService.func(id, auditMsg);
                });
            } else {
                showDialog(title + "成功！");
                String auditMsg = MessageFormat.format("用户编辑了客户：{0} 下的分组：{1}",
                        currentTreeItem.getParent().getValue().getLblName().getText(), group.getName());
                String id = "pctool/com.prirarix.pctool.basic/device-manager/customer-list/edit-group";
                statService.func(id, auditMsg);
            }
        } else {
            showDialog(title + "失败！");
        }
    }

    /**
     * 添加分组
     *
     * @param customerTreeItem Tree节点
     */
    private void addGroupNode(TreeItem<CustomItem> customerTreeItem) {
        // Adds the groups whose parent id is this customer's id as child nodes, each with its edit
        // and delete handlers.
        CustomItem customer = customerTreeItem.getValue();
        List<DeviceGroup> deviceGroupList = deviceGroupService.selectByParentId(customer.getNodeId());
        deviceGroupList.forEach(p -> {
            CustomItem groupItem = new CustomItem(p.getId(), p.getName(), TreeNodeType.GROUP);
            TreeItem<CustomItem> groupTreeItem = new TreeItem<>(groupItem);
            /* 客户节点添加分组Item */
            customerTreeItem.getChildren().add(groupTreeItem);
            /* 分组点击监听事件 */
            groupListener(groupTreeItem);
        });
    }

    /**
     * 设置treeview 选择项并刷新设备列表
     *
     * @param currentTreeItem 选中的节点
     */
    public void setCurrentTreeItem(TreeItem<CustomItem> currentTreeItem) {
        // Node buttons call this before opening dialogs, so the dialogs and the context act on the
        // node whose button was pressed even if another node was selected.
        treeView.getSelectionModel().select(currentTreeItem);
        updateContextCustomer(treeView);
        initDeviceList();
    }

    /**
     * 客户监听器
     *
     * @param treeItem customret树
     */
    private void customerListener(TreeItem<CustomItem> treeItem) {
        // Wires the add-group, edit, delete and expand buttons of a customer node.
        CustomItem customItem = treeItem.getValue();
        customItem.getBtnAdd().setOnAction(event -> {
            /**
             * 设置当前树
             */
            setCurrentTreeItem(treeItem);
            openGroupPop(false);
            String id = "pctool/com.prirarix.pctool.basic/device-manager/customer-list/add-group";
            statService.func(id, "用户添加分组");
        });

        customItem.getBtnEdit().setOnAction(event -> {
            setCurrentTreeItem(treeItem);
            openCustomPop("编辑客户信息", customItem.getNodeId());
        });

        customItem.getBtnDel().setOnAction(event -> {
            DialogUtils.confirmWithCallback("温馨提示", "删除客户会一并删除关联的分组和设备，是否删除？", e -> {
                // All three deletes run (groups, devices, customer) before any result is checked;
                // the node leaves the tree only if all three succeed.
                boolean res = deviceGroupService.deleteGroupByCustomerId(customItem.getNodeId());
                boolean suc = deviceService.deleteByCustId(customItem.getNodeId());
                boolean result = customerService.deleteByPrimaryKey(customItem.getNodeId());
                if (result && res && suc) {
                    treeItem.getParent().getChildren().remove(treeItem);
                    // When the last customer is gone, initTree shows the no-customer prompt.
                    if (treeView.getRoot().getChildren().size() == 0) {
                        /**
                         * 删除之后不存在树节点了那么重新构造树table
                         */
                        initTree();
                    }
                    // Clearing both context keys defeats clickCustomerTreeItem's
                    // unchanged-selection check, so the table reloads for whatever is selected
                    // now, or for the first node.
                    context.set(CUSTOMER_ID, "");
                    context.set(GROUP_ID, "");
                    clickCustomerTreeItem();
                    showDialog("删除客户成功！");
                    dataRoamingService.syncWithThread(true);
                    String auditMsg = MessageFormat.format("用户删除了客户：{0}", customItem.getLblName().getText());
                    String id = "pctool/com.prirarix.pctool.basic/device-manager/customer-list/delete-customer";
                    statService.func(id, auditMsg);
                } else {
                    showDialog("删除客户失败！");
                }
                e.close();
            });
        });

        // The arrow button toggles expansion without changing the selection.
        customItem.getArrow().setOnAction(event -> {
            if (treeItem.isExpanded()) {
                treeItem.setExpanded(false);
            } else {
                treeItem.setExpanded(true);
            }

        });

    }

    /**
     * 清空右边表格数据
     */
    private void clearTableView() {
        // The table's items are bound to deviceVoListProperty in initTable, so this also empties
        // the list that the toolbar actions read.
        tableView.getItems().clear();
        tableView.refresh();
    }

    /**
     * 分组监听
     *
     * @param treeItem Item
     */
    private void groupListener(TreeItem<CustomItem> treeItem) {
        // Wires edit and delete for a group node. Delete removes the group's devices first and
        // then the group, and changes the tree only if both succeed.
        treeItem.getValue().getBtnEdit().setOnAction(event -> {
            setCurrentTreeItem(treeItem);
            openGroupPop(true);
        });
        treeItem.getValue().getBtnDel().setOnAction(event -> {
            DialogUtils.confirmWithCallback("温馨提示", "删除分组会一并删除分组下的设备，是否确认删除该分组？", e -> {
                boolean suc = deviceService.deleteByGroupId(treeItem.getValue().getNodeId());
                boolean result = deviceGroupService.deleteByPrimaryKey(treeItem.getValue().getNodeId());
                if (result && suc) {
                    treeItem.getParent().getChildren().remove(treeItem);
                    context.set(CUSTOMER_ID, "");
                    context.set(GROUP_ID, "");
                    clickCustomerTreeItem();
                    showDialog("删除分组成功");
                    dataRoamingService.syncWithThread(true);
                    String auditMsg = MessageFormat.format("用户删除了分组：{0}", treeItem.getValue().getLblName().getText());
                    String id = "pctool/com.prirarix.pctool.basic/device-manager/customer-list/delete-group";
                    statService.func(id, auditMsg);
                } else {
                    showDialog("删除分组失败！");
                }
                e.close();
            });
        });
        // Registers this page's drop handlers with TaskCellFactory; it runs once per group node,
        // each time with the same two method references.
        TaskCellFactory.dropCallback(this::dropUpdate, this::dropDeviceFunction);
    }

    /**
     * 投放设备到客户， 客户分组
     *
     * @param deviceVo 设备vo
     * @return true or false
     */
    private boolean dropDeviceFunction(DeviceVo deviceVo) {
        // Handles a device dropped onto a tree node. The stored device takes the customer and
        // group ids carried by the vo, is updated, and the table reloads. A missing device is
        // logged and reported as false.
        Device device = deviceService.selectByPrimaryKey(deviceVo.getId());
        try {
            if (device == null) {
                throw new Exception("找不到设备");
            }
            device.setCustomerId(deviceVo.getCustomerId());
            device.setGroupId(deviceVo.getGroupId());
            boolean suc = deviceService.updateByPrimaryKey(device);
            initDeviceList();
            dataRoamingService.syncWithThread(true);
            return suc;
        } catch (Exception exp) {
            LOGGER.error("投放设备到客户失败", exp);
        }
        return false;
    }

    /**
     * drop更行修改
     *
     * @param dropDto drop dto
     * @return true or false
     */
    private boolean dropUpdate(TreeItemDropDto dropDto) {
        // Handles a group dropped onto another customer. It is refused when that customer already
        // has a group with the same label text; otherwise the group's parent id and parent ids are
        // set to the new customer. The local group hides the group field, which stays unchanged.
        String customerId = dropDto.getNewParent().getValue().getNodeId();
        String groupName = dropDto.getDropItem().getValue().getLblName().getText();
        DeviceGroup group = deviceGroupService.selectByNameAndPid(customerId, groupName);
        if (group != null) {
            showDialog("存在相同分组！");
            return false;
        }
        String groupId = dropDto.getDropItem().getValue().getNodeId();
        DeviceGroup deviceGroup = deviceGroupService.selectByPrimaryKey(groupId);
        deviceGroup.setParentId(customerId);
        deviceGroup.setParentIds(customerId);
        boolean updateState = deviceGroupService.saveOrUpdate(deviceGroup);
        dataRoamingService.syncWithThread(true);
        return updateState;
    }

    /**
     * 初始化设备表格
     */
    private void initTable() {
        // Configures the table: the empty-table placeholder, cell factories, the operate-cell
        // callback, row click toggling, the items binding and shortcuts. It creates
        // deviceVoListProperty, so it must run before anything reads that list.
        tableView.setEditable(true);
        HBox hbox = new HBox();
        Label lbl = new Label("暂无设备，请先");
        lbl.getStyleClass().add("messageLbl");
        tableViewBtn = new JFXButton("添加设备");
        tableViewBtn.getStyleClass().add("messageBtn");
        tableViewBtn.setDisable(true);
        tableViewBtn.setOnMouseClicked(event -> {
            if (treeView.getSelectionModel().getSelectedItem() == null) {
                showDialog("请先选择客户或分组！");
            } else {
                openAddDevicePop(null);
            }
        });
        hbox.getChildren().addAll(lbl, tableViewBtn);
        hbox.setPrefSize(leftViewPane.getWidth(), 50);
        hbox.setMaxHeight(50);
        hbox.setAlignment(Pos.CENTER);
        hbox.setSpacing(10);
        // The placeholder is set from the FX queue, after the current setup pass.
        Platform.runLater( () -> tableView.setPlaceholder(hbox));
        /**
         * 添加table 属性与值对应关系
         */
        ObservableList<TableColumn<DeviceVo, ?>> observableList = tableView.getColumns();
        // Every column, including the checkbox and operate columns, renders through
        // DeviceTableCellFactory and reads the DeviceVo property named by its id.
        for (TableColumn<DeviceVo, ?> columnItem : observableList) {
            TableColumn<DeviceVo, Object> tableColumn = (TableColumn<DeviceVo, Object>) columnItem;
            tableColumn.setCellFactory(new DeviceTableCellFactory());
            tableColumn.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
        }

        // Operate cells get their buttons from createOperateCell.
        DeviceTableCellFactory.createOperateCellCallback(this::createOperateCell);

        checkBoxWithSelectAll.setOnAction(event -> {
            checkAllAction();
        });

        /**
         * 行的单击事件，切换该行checkBox的选中状态
         */
        tableView.setRowFactory(tv -> {
            // A single primary click on a filled row flips that row's checkbox, and the header
            // checkbox is set only when every row is checked. With 3 rows, checking the third
            // gives 3 of 3 and selects it; unchecking one gives 2 of 3 and clears it. Clicks on
            // empty rows are ignored.
            TableRow<DeviceVo> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty() && event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 1) {
                    DeviceVo deviceVo = row.getItem();
                    deviceVo.setCheckBox(!deviceVo.isCheckBox());
                    DeviceTableCellFactory.refreshSelectedAction(tableView);

                    long count = tableView.getItems().stream().filter(p -> p.isCheckBox()).count();
                    if (count == tableView.getItems().size()) {
                        checkBoxWithSelectAll.setSelected(true);
                    } else {
                        checkBoxWithSelectAll.setSelected(false);
                    }
                }
            });
            return row;
        });

        // Rows are replaced by clear and addAll on this list rather than by a new list, so the
        // binding to the table stays intact.
        deviceVoListProperty = new SimpleListProperty<>(FXCollections.observableArrayList(new ArrayList<>()));
        /**
         * UI线程绑定ListProperty
         */
        Platform.runLater(() -> tableView.itemsProperty().bindBidirectional(deviceVoListProperty));
        /**
         * 设置快捷键
         */
        quickAction();
    }

    /**
     * 快捷方式
     */
    private void quickAction() {
        // Allows multi-row selection, which the shift-click handler below turns into checked rows.
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableView.setOnMouseClicked(event -> {
            /* 多选 */
            if (event.isShiftDown() && event.getButton().equals(MouseButton.PRIMARY)) {
                // Shift plus primary click checks every selected row; it never unchecks any.
                ObservableList<DeviceVo> deviceVos = tableView.getSelectionModel().getSelectedItems();
                for (int i = 0; i < deviceVos.size(); i++) {
                    deviceVos.get(i).setCheckBox(true);
                }
                DeviceTableCellFactory.refreshSelectedAction(tableView);
                return;
            }
            // A double primary click opens the edit dialog on the row object itself. The row
            // handler already flipped the checkbox on the first click (click count 1), so flipping
            // it again here restores its earlier state.
            DeviceVo deviceVo = tableView.getSelectionModel().getSelectedItem();
            if (Objects.isNull(deviceVo)) {
                return;
            }

            /* 编辑设备 */
            if (event.getButton().equals(MouseButton.PRIMARY)
                    && event.getClickCount() == 2) {
                openAddDevicePop(deviceVo);
                deviceVo.setCheckBox(!deviceVo.isCheckBox());
            }

        });
        //checkBoxWithSelectAll的快捷键
        checkBoxWithSelectAll.setTooltip(new Tooltip("使用快捷键可 CTRL+A 可全选"));
        // Ctrl+A inverts the header checkbox and then applies it to all rows.
        KeyCombination ctrlA = new KeyCodeCombination(KeyCode.A, KeyCodeCombination.CONTROL_DOWN);
        tableView.setOnKeyPressed(new javafx.event.EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (ctrlA.match(event)) {
                    checkBoxWithSelectAll.setSelected(!checkBoxWithSelectAll.isSelected());
                    checkAllAction();
                }

            }
        });
    }

    /**
     * 全选
     */
    private void checkAllAction() {
        /**
         * 全选
         */
        if (checkBoxWithSelectAll.isSelected()) {
            /**
             * forEach是稳定的不会打乱元素的原来顺序
             */
            tableView.getItems().forEach(p -> {
                // Select-all skips rows in the TESTING state, so the count can be lower than the
                // row count: 4 rows with one under test gives 3. Clearing unchecks every row and
                // gives 0.
                if (!p.getLastState().equals(DeviceState.TESTING)) {
                    p.setCheckBox(true);
                }
            });
            long count = tableView.getItems().stream().filter(p -> p.isCheckBox()).count();
            deviceChooseTotal.setText("" + count);
        } else {
            tableView.getItems().forEach(p -> {
                p.setCheckBox(false);
            });
            long count = tableView.getItems().stream().filter(p -> p.isCheckBox()).count();
            deviceChooseTotal.setText("" + count);
        }
    }


    /**
     * 插入操作栏
     *
     * @param deviceVo 设备Vo
     * @return HBox
     */
    private HBox createOperateCell(DeviceVo deviceVo) {
        // Builds the operate cell for one row; an empty cell (null vo) gets no graphic. The edit,
        // delete and test buttons are added at once, and extension buttons are added later.
        if (Objects.isNull(deviceVo)) {
            return null;
        }
        HBox hBox = new HBox();
        hBox.getStyleClass().add("fontAweSome");

        // Extensions are checked on a worker thread, and each accepted one is inserted at index 0
        // through runLater. Those inserts run after this method has added the fixed buttons, and
        // each goes in front of the previous one: for accepted extensions A then B, the cell shows
        // B, A, edit, delete, test.
        ThreadUtils.run(() -> {
            List<IDeviceAction> deviceActionList = deviceActionExtensionService.getDeviceActionExtensions();
            for (IDeviceAction deviceAction : deviceActionList) {
                boolean valid = deviceAction.validate(deviceVo);
                if (!valid) {
                    continue;
                }
                JFXButton btn = new JFXButton(deviceAction.getIcon());
                btn.setTooltip(new Tooltip(deviceAction.getTooltip()));
                btn.getStyleClass().addAll("font-awesome", "icon-small");
                btn.setStyle("-fx-text-fill:#F25555");
                btn.setOnAction(event -> {
                    try {
                        // An extension failure is logged and reported without affecting the other
                        // buttons.
                        deviceAction.action(deviceVo, context);
                    } catch (Exception e) {
                        LOGGER.error("操作设备操作拓展失败", e);
                        showDialog("操作失败");
                    }
                });
                Platform.runLater( () -> hBox.getChildren().add(0, btn));
            }
        });

        JFXButton editBtn = new JFXButton("\uf044");
        editBtn.setTooltip(new Tooltip("编辑设备"));
        editBtn.getStyleClass().addAll("font-awesome", "icon-small");
        editBtn.setStyle("-fx-text-fill:#F25555");
        editBtn.setOnAction(event -> {
            try {
                // Passes VoUtils.toDeviceVo(deviceVo) rather than the row object, unlike the
                // double-click path in quickAction.
                openAddDevicePop(VoUtils.toDeviceVo(deviceVo));
            } catch (Exception e) {
                LOGGER.error("打开编辑设备框失败", e);
                showDialog("打开编辑设备弹框失败！！");
            }
        });

        JFXButton delBtn = new JFXButton("\uf00d");
        delBtn.setTooltip(new Tooltip("删除"));
        delBtn.getStyleClass().addAll("font-awesome", "icon-small");
        delBtn.setStyle("-fx-text-fill:#F25555");
        delBtn.setOnAction(event -> {
            DialogUtils.confirmWithCallback("温馨提示", "确认删除该设备信息？", e -> {
                // Deletes a single device after confirmation; the table reloads and a sync is
                // requested only on success.
                boolean suc = deviceService.deleteByPrimaryKey(deviceVo.getId());
                if (suc) {
                    initDeviceList();
                    showDialog("删除设备成功");
                    dataRoamingService.syncWithThread(true);
                    String auditMsg = MessageFormat.format("用户删除了客户：{0} 下IP为：{1}的设备",
                            deviceVo.getCustomerName(), deviceVo.getIp());
                    String id = "pctool/com.prirarix.pctool.basic/device-manager/device-list/delete-device";
                    statService.func(id, auditMsg);
                } else {
                    showDialog("删除设备失败");
                }
                e.close();
            });
        });

        JFXButton connectednessBtn = new JFXButton("\uf0c1");
        // The id is the device id followed by a fixed suffix, which makes it distinct for each
        // row.
        connectednessBtn.setId(deviceVo.getId() + "connectednessBtn");
        connectednessBtn.setTooltip(new Tooltip("测试连通性"));
        connectednessBtn.getStyleClass().addAll("font-awesome", "icon-small");
        connectednessBtn.setStyle("-fx-text-fill:#F25555");
        connectednessBtn.setOnAction(event -> {
            autoMatchPlugin(deviceVo);
        });

        hBox.getChildren().addAll(editBtn, delBtn, connectednessBtn);
        hBox.setAlignment(Pos.CENTER);
        return hBox;
    }

    /**
     * 根据ip自动匹配登录插件
     */
    private void autoMatchPlugin(DeviceVo deviceVo) {
        // The finish listener is registered before the task starts, so the event posted at the end
        // of the task reaches it and closes the progress dialog.
        Task<Void> task = autoMatchPluginTask(deviceVo);
        JFXAlert<Void> progressDialog = DialogUtils.progress("连通性测试", loader, task);
        initEventListener(progressDialog);
        ThreadUtils.run(task);
    }

    /**
     * 自动匹配任务
     */
    private Task<Void> autoMatchPluginTask(DeviceVo deviceVo) {
        // Tries each valid driver in list order until a connection reports a plugin id.
        // Cancellation is checked before each attempt and ends the loop without counting as a
        // failure. A wrong password stops the loop; other errors are recorded in the vo's state
        // remark and the next driver is tried. With 4 drivers, progress goes 0/4 through 3/4 per
        // attempt, then 4/4.
        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() throws InterruptedException, PctoolException {
                boolean isComplete = false;
                List<Driver> driverList = connectService.getValidDriverList();
                int total = driverList.size();
                updateMessage("连通性测试中...");
                updateProgress(0, driverList.size());
                for (int i = 0; i < total; i++) {
                    if (isCancelled()) {
                        isComplete = true;
                        break;
                    }
                    updateMessage("尝试使用以下驱动进行登录：" + driverList.get(i).getName());
                    updateProgress(i, driverList.size());
                    try {
                        String pluginId = PluginLoaderUtils.getPluginLoaderExt().getPluginByDriver(driverList.get(i).getId());
                        DeviceVo connectedDeviceVo = connectService.connect(pluginId, deviceVo, null);
                        if (StringUtils.isNotBlank(connectedDeviceVo.getPluginId())) {
                            isComplete = true;
                            updateDeviceItem(connectedDeviceVo);
                            break;
                        }
                    } catch (PasswordIncorrectException e) {
                        deviceVo.setStateRemark(e.getMessage());
                        break;
                    } catch (Exception e) {
                        deviceVo.setStateRemark(e.getMessage());
                    }
                }
                updateProgress(total, total);
                EventBusUtils.getEventBus().post(new AddressMatchPluginFinishedEvent());
                /* 不管什么原因中断任务，都要取消订阅 */
                EventBusUtils.unregister("com.prirarix.pctool.basic.deviceMatchPluginFinishedEventHandle", deviceMatchPluginFinishedEventHandle);
                /* 未匹配到可用插件，抛出异常 */
                if (!isComplete) {
                    // When nothing matched and the task was not cancelled, a prompt is generated
                    // and the thrown exception sends the task to failed().
                    connectService.generatePrompt();
                    throw new PctoolException("连通性测试失败");
                }
                // Only a successful match triggers a sync and is recorded.
                dataRoamingService.syncWithThread(true);
                String auditMsg = MessageFormat.format("用户为IP为：{0}的设备测试了连通性", deviceVo.getIp());
                String id = "pctool/com.prirarix.pctool.basic/device-manager/device-list/connect-test";
                statService.func(id, auditMsg);
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                updateMessage("连通性测试成功!");
                DialogUtils.info("连通性测试成功");
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                updateMessage("取消中...");
            }

            @Override
            protected void failed() {
                super.failed();
                updateMessage("连通性测试失败!");
                /* 连通性测试失败*/
                DialogUtils.info("连通性测试失败，请确认连接信息是否正确？\n如果使用Serial连接请先断开其它连接，以免串口被占用\n如果以上确认无误，请选择“手动匹配”，进行匹配！");
            }
        };
        return task;
    }

    /**
     * Merges a connected vo into the table row with the same id. The row's checkbox flag is copied
     * into the incoming vo first, so both objects carry the same flag when
     * BeanUtilsExt.copyProperties merges them. get() throws when no row has that id.
     */
    private void updateDeviceItem(DeviceVo deviceVo) {
        DeviceVo currentDeviceVo = tableView.getItems().stream().filter(p -> p.getId().equals(deviceVo.getId())).findFirst().get();
        deviceVo.setCheckBox(currentDeviceVo.isCheckBox());
        BeanUtilsExt.copyProperties(currentDeviceVo, deviceVo);
    }

    /**
     * Subscriber created by initEventListener for one matching run; the task unregisters it under
     * the same name when it ends.
     */
    private Object deviceMatchPluginFinishedEventHandle;

    private void initEventListener(JFXAlert<Void> progressDialog) {
        // A new anonymous subscriber is made for each run. Its @Subscribe method is picked by the
        // AddressMatchPluginFinishedEvent parameter type and closes this run's progress dialog on
        // the FX thread.
        deviceMatchPluginFinishedEventHandle = new Object() {
            @Subscribe
            public void addressMatchPluginFinishedEventHandle(AddressMatchPluginFinishedEvent event) {
                Platform.runLater(() -> {
                    progressDialog.close();
                });
            }
        };
        EventBusUtils.register("com.prirarix.pctool.basic.deviceMatchPluginFinishedEventHandle", deviceMatchPluginFinishedEventHandle);
    }

    /**
     * init deviceList
     */
    private void initDeviceList() {
        // Reloads the table for the selected node. Customer versus group is decided by the
        // context's groupId, not by the node type, so updateContextCustomer must already have
        // recorded the selected node. Afterwards the counters are recomputed and the header
        // checkbox is cleared.
        TreeItem<CustomItem> currentTreeItem = treeView.getSelectionModel().getSelectedItem();
        if (Objects.isNull(currentTreeItem)) {
            return;
        }
        boolean isCustItem = StringUtils.isBlank((String) context.get("groupId"));
        if (isCustItem) {
            initDeviceListByCustId(currentTreeItem.getValue().getNodeId());
            deviceTotal.setText("" + tableView.getItems().size());
            long count = tableView.getItems().stream().filter(p -> p.isCheckBox()).count();
            deviceChooseTotal.setText("" + count);

        } else {
            initDeviceListByGroupId(currentTreeItem.getValue().getNodeId());
            deviceTotal.setText("" + tableView.getItems().size());
            long count = tableView.getItems().stream().filter(p -> p.isCheckBox()).count();
            deviceChooseTotal.setText("" + count);
        }
        tableView.refresh();
        /**
         * 重置第一个多选框的选中情况
         */
        if (checkBoxWithSelectAll.isSelected()) {
            checkBoxWithSelectAll.setSelected(false);
        }
    }

    /**
     * 根据客户ID初始化设备列表
     *
     * @param customerId 客户ID
     */
    private void initDeviceListByCustId(String customerId) {
        // Replaces the rows with the customer's devices; columns are auto-sized only when there is
        // at least one row.
        List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByCustomerId(customerId);
        deviceVoListProperty.clear();
        deviceVoListProperty.addAll(deviceVoList);
        if (deviceVoListProperty.size() > 0) {
            TableUtils.autoResizeColumns(tableView);
        }
        // A fresh test-result subscriber is registered after each reload.
        connectionTestEventHandleMethod();
    }

    /**
     * 根据组ID初始化设备列表
     *
     * @param groupId 分组ID
     */
    private void initDeviceListByGroupId(String groupId) {
        // The group query also takes the customer id from the context.
        String currentCustomerId = (String) context.get("customerId");
        List<DeviceVo> deviceVoList = deviceService.selectDeviceVoByGroupId(currentCustomerId, groupId);
        deviceVoListProperty.clear();
        deviceVoListProperty.addAll(deviceVoList);
        if (deviceVoListProperty.size() > 0) {
            TableUtils.autoResizeColumns(tableView);
        }
        connectionTestEventHandleMethod();
    }


    /**
     * 更新或者添加客户树
     *
     * @param customer 客户
     * @param isUpdate 是否更新
     */
    private void updateOrAddCustomerTree(CustomerVo customer, boolean isUpdate) {
        // Reflects a saved customer in the tree. On edit, the selected node is relabeled, and
        // names longer than 8 characters are cut to 8 plus "..." (a 10-character name shows its
        // first 8 and "..."). On add, a new node goes under the root; if it is the only customer,
        // the prompt is replaced by the tree and the toolbar is enabled, then the node is selected
        // and its devices loaded.
        TreeItem<CustomItem> currentTreeItem = treeView.getSelectionModel().getSelectedItem();
        if (isUpdate) {
            String name = customer.getName();
            if (name.length() > 8) {
                name = name.substring(0, 8) + "...";
            }
            currentTreeItem.getValue().getLblName().setText(name);
        } else {
            treeView.getSelectionModel().select(null);
            CustomItem customerItem = new CustomItem(customer.getId(), customer.getName(), TreeNodeType.CUSTOMER);
            TreeItem<CustomItem> customerTreeItem = new TreeItem<>(customerItem);
            currentTreeItem = treeView.getRoot();
            currentTreeItem.getChildren().add(customerTreeItem);
            /**
             * 添加客户的事件
             */
            customerListener(customerTreeItem);
            /**
             * 更新按钮状态
             */
            if (currentTreeItem.getChildren().size() == 1) {
                leftViewPane.getChildren().clear();
                leftViewPane.getChildren().add(treeView);
                btnDisabled(false);
            }
            setCurrentTreeItem(customerTreeItem);
        }
    }

    /**
     * The most recent batch test task; a close request on its progress dialog cancels it.
     */
    private Task<Void> connectTestTask;

    /**
     * 连通性批量测试事件处理
     */
    private Object messageEventHandler;

    /**
     * Registers a Guava subscriber whose three overloaded handlers are chosen by event type. A
     * single test result updates the matching row, all tests finished refreshes the table, and a
     * finished segment search reruns searchDevice. Each call creates a new subscriber and stores
     * it in messageEventHandler, which preDestroy unregisters.
     */
    private void connectionTestEventHandleMethod() {
        messageEventHandler = new Object() {
            @Subscribe
            public void handleTaskPackageEndEvent(SingleTestFinishedEvent event) {
                Platform.runLater(() -> {
                    // Results for devices no longer in the list are only logged.
                    Optional<DeviceVo> optional = deviceVoListProperty.stream().filter(p -> p.getId().equals(event.getDevice().getId())).findAny();
                    if (optional.isPresent()) {
                        DeviceVo deviceVo = optional.get();
                        // The test result's state is set explicitly after the property merge.
                        BeanUtilsExt.copyProperties(deviceVo, event.getDevice());
                        deviceVo.setLastState(event.getDevice().getLastState());
                    }
                    LOGGER.info("{}设备测试完成", event.getDevice().getIp());
                });
            }

            @Subscribe
            public void handleTaskPackageEndEvent(AllTestsFinishedEvent event){
                Platform.runLater(() -> {
                    // The result dialog is shown by the test task's succeeded() (connectTestBatchHandle).
                    tableView.refresh();
                    LOGGER.info("所有设备连通性测试完成");
                });
            }

            @Subscribe
            public void handleTaskPackageEndEvent(AllSearchFinishedEvent event){
                Platform.runLater(() -> {
                    searchDevice();
                });
                // Logged on the event's thread, before the queued search runs.
                LOGGER.info("所有设备网段搜索完成");
            }
        };

        EventBusUtils.register("com.prirarix.pctool.basic.messageEventHandler", messageEventHandler);
    }


    @PreDestroy
    public void preDestroy() {
        EventBusUtils.unregister("com.prirarix.pctool.basic.messageEventHandler", messageEventHandler);
    }

    /**
     * 连接服务
     */
    @Inject
    ConnectService connectService;

    /**
     * Marker message: a BasicException with exactly this text is caught but not shown. It is
     * thrown when validateForm fails.
     */
    private static String ERROR_MSG = "无须弹出提示";

    private static final String STAT_PAGE = "device-manager/";

    /**
     * 同步服务
     */
    @Inject
    DataRoamingService dataRoamingService;


    /**
     * 事件
     */
    @Inject
    private IEventBroker eventBroker;

    /**
     * Supplies the extra per-row actions that createOperateCell validates and turns into buttons.
     */
    @Inject
    private DeviceActionExtensionService deviceActionExtensionService;

    /**
     * Read for the sync toggle and the password toggle in dataRomingHandle and getSyncTips.
     */
    @Inject
    private DeviceSyncConfigService syncConfigService;

}
