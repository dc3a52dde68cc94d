/*
 * Builds and runs the inspection home page: a toolbar, a table of inspection task packages, a
 * task-detail table for the chosen package and a side panel of rule results that can be opened and
 * closed. initUi builds every control in code. postAction then wires the columns, loads the
 * logged-in user's stored history, starts a 500 ms refresh that copies the state of packages still
 * held by TaskDispatcher into their rows, and registers event-bus handlers for package and task
 * start and end. Clicking a package row loads its tasks, and selecting a task loads its rule
 * results. Log generation, log upload and report generation run as JavaFX Tasks behind progress
 * dialogs, all working inside the package's folder under the task-packages directory.
 */
package com.prirarix.pctool.inspect.ui.page;

import com.google.common.base.Charsets;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.PluginService;
import com.prirarix.pctool.basic.service.TaskPackageHistoryService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.ui.component.devicechoose.DeviceChooseView;
import com.prirarix.pctool.basic.ui.controller.CommandEchoController;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.base.BasePage;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.component.table.Ipv4Comparator;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.inspect.domain.AbstractTask;
import com.prirarix.pctool.inspect.domain.OnlineTask;
import com.prirarix.pctool.inspect.domain.TaskPackage;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.inspect.dto.RuleResultVo;
import com.prirarix.pctool.inspect.dto.TaskPackageConfigDto;
import com.prirarix.pctool.inspect.dto.TaskPackageHistoryVo;
import com.prirarix.pctool.inspect.dto.TaskResultVo;
import com.prirarix.pctool.inspect.dto.upload.LogUploadDataDto;
import com.prirarix.pctool.inspect.dto.upload.LogUploadStateDto;
import com.prirarix.pctool.inspect.event.TaskEndEvent;
import com.prirarix.pctool.inspect.event.TaskPackageBeginEvent;
import com.prirarix.pctool.inspect.event.TaskPackageEndEvent;
import com.prirarix.pctool.inspect.extensionpoint.AbstractInspectExt;
import com.prirarix.pctool.inspect.extensionpoint.InspectExtService;
import com.prirarix.pctool.inspect.service.InspectService;
import com.prirarix.pctool.inspect.service.LogService;
import com.prirarix.pctool.inspect.service.OfflineInspectService;
import com.prirarix.pctool.inspect.service.ReportService;
import com.prirarix.pctool.inspect.service.TaskDispatcher;
import com.prirarix.pctool.inspect.ui.controller.inspect.OfflineInspectController;
import com.prirarix.pctool.inspect.ui.controller.inspect.OnlineInspectConfigController;
import com.prirarix.pctool.inspect.ui.controller.inspect.RuleDetailController;
import com.prirarix.pctool.inspect.util.EntityUtils;
import com.prirarix.pctool.inspect.util.InspectProperties;
import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;
import com.prirarix.pctool.crt.utils.CompressUtil;
import com.prirarix.pctool.crt.utils.MultipartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.converter.NumberStringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 巡检首页Page
 */
@Singleton
@SuppressWarnings("Duplicates")
public class InspectMainPage extends BasePage {
    /**
     * Root grid with five columns (20 px margin, title, 5 px gap, content, 20 px margin) and nine
     * rows. Every other control is placed into it through the GridPane indexes set in initUi.
     */
    private GridPane gridPane;

    private ColumnConstraints leftIconColumn;

    private ColumnConstraints titleColumn;

    private ColumnConstraints gapColumn;

    private ColumnConstraints contentColumn;

    private ColumnConstraints rightIconColumn;

    private RowConstraints headerRow;

    private RowConstraints toolbarRow;

    private RowConstraints gapRow1;

    private RowConstraints historyRow;

    private RowConstraints gapRow2;

    private RowConstraints detailTitleRow;

    private RowConstraints gapRow3;

    private RowConstraints ruleRow;

    private RowConstraints footerRow;

    /**
     * Two-column grid inside row 1 of the root grid. The menu buttons sit in its left column,
     * because menuBox gets no column index and so lands in column 0. The extension and quality-map
     * box sits in the right column, which is right-aligned.
     */
    private GridPane toolbarGrid;

    private ColumnConstraints toolbarLeftColumn;

    private ColumnConstraints toolbarRightColumn;

    private RowConstraints toolbarRowConstraint;

    /**
     * Filled by createTopMenu, which appends each button as soon as it is created, so the order of
     * the createTopMenu calls fixes the order of the buttons.
     */
    private HBox menuBox;

    /**
     * Holds the quality-map button added in initUi. initToolbar later inserts extension buttons at
     * index 0, which puts them ahead of the quality-map button.
     */
    private HBox inspectExtHbox;

    private HBox qualityInsepectMap;

    private Label qualityIconLabel;

    private Label qualityTextLabel;

    /**
     * One row per task package. initHistoryTable binds its items to historyListProperty, so a
     * change made through either one changes the same list.
     */
    private TableView<TaskPackageHistoryVo> historyTableView;

    private TableColumn checkBoxColumn;

    /**
     * Header graphic of the checkbox column. The per-row checkboxes find it by its id and keep it
     * in step with the ticks.
     */
    private JFXCheckBox checkBoxWithSelectAll;

    private TableColumn idCol;

    private HBox idHeaderBox;

    private Text idHeaderText;

    private TableColumn taskNameCol;

    private Text taskNameHeaderText;

    private TableColumn typeCol;

    private Text typeHeaderText;

    private TableColumn beginTimeCol;

    private Text beginTimeHeaderText;

    private TableColumn stateCol;

    private Text stateHeaderText;

    private TableColumn elapsedSecondsCol;

    private Text elapsedHeaderText;

    private TableColumn taskCountCol;

    private Text taskCountHeaderText;

    private TableColumn abortedTaskCountCol;

    private Text abortedHeaderText;

    private TableColumn operateCol;

    private Text operateHeaderText;

    /**
     * Split between the task-detail box on the left and the rule-result panel on the right. A
     * divider at 0.8 shows the rule panel. A value above 1 pushes the divider to the far right,
     * and the page treats that as the closed position.
     */
    private SplitPane resultPane;

    private VBox detailBox;

    private Text detailTitleText;

    private TableView<TaskResultVo> taskDetailTableView;

    private TableColumn taskIdCol;

    private HBox taskIdHeaderBox;

    private Text taskIdHeaderText;

    private TableColumn taskEndStateCol;

    private Text taskEndStateHeaderText;

    private TableColumn deviceNameCol;

    private Text deviceNameHeaderText;

    private TableColumn deviceTypeCol;

    private Text deviceTypeHeaderText;

    private TableColumn deviceModelCol;

    private Text deviceModelHeaderText;

    private TableColumn deviceIpCol;

    private Text deviceIpHeaderText;

    private TableColumn deviceRegionCol;

    private Text deviceRegionHeaderText;

    private TableColumn ruleResultScoreCol;

    private Text ruleResultScoreHeaderText;

    private TableColumn serialNumberCol;

    private Text serialNumberHeaderText;

    private TableColumn logUploadStateCol;

    private Text logUploadStateHeaderText;

    private TableColumn logLatestScoreCol;

    private Text logLatestScoreHeaderText;

    private TableColumn logUploadDateCol;

    private Text logUploadDateHeaderText;

    private HBox ruleResultPane;

    /**
     * Clickable strip whose style class, 'open' or 'close', is the only record of whether the rule
     * panel is shown. The click handler in initListener reads this class to decide which way to
     * switch.
     */
    private HBox toggleBtn;

    private ImageView imageView;

    private VBox ruleResultBox;

    private Text resultDetail;

    /**
     * Raw-typed table holding the RuleResultVo rows of the selected task. It is cleared when
     * details are reloaded from the service, when a package is deleted and when another user logs
     * in.
     */
    private TableView ruleResuleTableViewCol;

    private TableColumn ruleResultTypeCol;

    private HBox ruleResultTypeHeaderBox;

    private Text ruleResultTypeHeaderText;

    private TableColumn ruleNameCol;

    private Text ruleNameHeaderText;

    private TableColumn scoreDeductionCol;

    private Text scoreDeductionHeaderText;

    private TableColumn ruleOperateCol;

    private Text ruleOperateHeaderText;

    private static final Logger LOGGER = LoggerFactory.getLogger(InspectMainPage.class);

    @Inject
    private CustomerService customerService;

    @Inject
    private InspectService inspectService;

    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    /**
     * Loads the rule-detail dialog and is also passed to every progress dialog. Code that reads
     * its controller does so right after the load that produced it.
     */
    @Inject
    @LocalInstance
    private FXMLLoader loader2;

    @Inject
    @LocalInstance
    private FXMLLoader onlineInspectLoader;

    /**
     * Loads the file-inspection dialog. openOfflineDailog reads the controller right after opening
     * that dialog.
     */
    @Inject
    @LocalInstance
    private FXMLLoader offlineInspectLoader;

    /**
     * Loads the online inspection config dialog. configOnlineTaskPackage later reads the
     * controller this loader produced.
     */
    @Inject
    @LocalInstance
    private FXMLLoader makeInspectLoader;

    @Inject
    private RuleDetailController ruleDetailController;

    @Inject
    private IEclipseContext context;

    /**
     * Backing list of the history table, created in initHistoryTable. initData replaces its
     * contents and appendToHistoryTableView inserts running packages at its head, so initData must
     * not run before initHistoryTable has created it.
     */
    private ListProperty<TaskPackageHistoryVo> historyListProperty;

    /**
     * Replaced by a new property on every detail load. The task-end handler searches whichever
     * list is current, and the upload-state lookup writes into the TaskResultVo objects the list
     * holds.
     */
    private ListProperty<TaskResultVo> taskResultVoListProperty;

    @Inject
    private LogService logService;

    @Inject
    private IEventBroker eventBroker;

    /**
     * 任务事件句柄
     */
    private Object taskEventHandler = null;

    /**
     * Writes the report documents in the three report tasks. The injected reportService below is
     * used only to derive per-task report file names.
     */
    private ReportService oladReportService = new ReportService();

    @Inject
    private ReportService reportService;

    @Inject
    private UserService userService;

    @Inject
    private StatService statService;

    @Inject
    private OfflineInspectService offlineInspectService;

    @Inject
    private Stage primaryStage;

    /**
     * Package whose tasks the detail table shows. It is set by a primary click on a row and by
     * appendToHistoryTableView. It is read through taskPackageCurrentSelectItem, so callers never
     * receive null.
     */
    private TaskPackageHistoryVo currentSelectTaskPackageHistoryVo;

    /**
     * Task last selected in the detail table. The rule-detail dialog receives it together with the
     * rule row that was clicked.
     */
    private TaskResultVo selectTaskResultVo;

    @Inject
    private InspectExtService inspectExtService;

    /**
     * Area where the quality-map view and the extension actions are displayed.
     */
    @Inject
    private StackPane contentPane;

    /**
     * The most recent upload-state lookup started by initDetailTableData. It is cancelled with
     * interruption before a new one starts, and getLogUploadState checks for that interruption
     * between rows.
     */
    private Future<?> uploadLogFuture;

    @Inject
    private PluginService pluginService;

    @Override
    public void postAction() {
        // Uses the controls that initUi builds. initHistoryTable must run before initData because
        // it creates historyListProperty, which initData fills. The periodic refresh and the event
        // handlers start only after the first load, and toolbar extensions are added last, on a
        // background thread.
        initHistoryTable();
        initTaskDetailTable();
        initRuleResultTable();
        initData();
        initListener();
        refreshTaskTablePeriodically();
        taskEventHandle();
        initToolbar();
    }

    @Override
    public void initUi() {
        // Creates every control first, then sets sizes, grid positions and texts, and finally
        // assembles the tree and the four top menu buttons. The column ids set here are what
        // initHistoryTable, initTaskDetailTable and initRuleResultTable switch on. The state,
        // checkbox and rule-type bindings also pass the id to PropertyValueFactory as the property
        // name, so renaming an id changes which property a column reads.
        gridPane = new GridPane();
        leftIconColumn = new ColumnConstraints();
        titleColumn = new ColumnConstraints();
        gapColumn = new ColumnConstraints();
        contentColumn = new ColumnConstraints();
        rightIconColumn = new ColumnConstraints();
        headerRow = new RowConstraints();
        toolbarRow = new RowConstraints();
        gapRow1 = new RowConstraints();
        historyRow = new RowConstraints();
        gapRow2 = new RowConstraints();
        detailTitleRow = new RowConstraints();
        gapRow3 = new RowConstraints();
        ruleRow = new RowConstraints();
        footerRow = new RowConstraints();
        toolbarGrid = new GridPane();
        toolbarLeftColumn = new ColumnConstraints();
        toolbarRightColumn = new ColumnConstraints();
        toolbarRowConstraint = new RowConstraints();
        menuBox = new HBox();
        inspectExtHbox = new HBox();
        qualityInsepectMap = new HBox();
        qualityIconLabel = new Label();
        qualityTextLabel = new Label();
        historyTableView = new TableView();
        checkBoxColumn = new TableColumn();
        checkBoxColumn.setId("checkBox");
        checkBoxWithSelectAll = new JFXCheckBox();
        idCol = new TableColumn();
        idCol.setId("id");
        idHeaderBox = new HBox();
        idHeaderText = new Text();
        taskNameCol = new TableColumn();
        taskNameCol.setId("taskName");
        taskNameHeaderText = new Text();
        typeCol = new TableColumn();
        typeCol.setId("type");
        typeHeaderText = new Text();
        beginTimeCol = new TableColumn();
        beginTimeCol.setId("beginTime");
        beginTimeHeaderText = new Text();
        stateCol = new TableColumn();
        stateCol.setId("state");
        stateHeaderText = new Text();
        elapsedSecondsCol = new TableColumn();
        elapsedSecondsCol.setId("elapsedSeconds");
        elapsedHeaderText = new Text();
        taskCountCol = new TableColumn();
        taskCountCol.setId("taskCount");
        taskCountHeaderText = new Text();
        abortedTaskCountCol = new TableColumn();
        abortedTaskCountCol.setId("abortedTaskCount");
        abortedHeaderText = new Text();
        operateCol = new TableColumn();
        operateCol.setId("operate");
        operateHeaderText = new Text();
        resultPane = new SplitPane();
        detailBox = new VBox();
        detailTitleText = new Text();
        taskDetailTableView = new TableView();
        taskIdCol = new TableColumn();
        taskIdCol.setId("taskId");
        taskIdHeaderBox = new HBox();
        taskIdHeaderText = new Text();
        taskEndStateCol = new TableColumn();
        taskEndStateCol.setId("taskEndState");
        taskEndStateHeaderText = new Text();
        deviceNameCol = new TableColumn();
        deviceNameCol.setId("deviceName");
        deviceNameHeaderText = new Text();
        deviceTypeCol = new TableColumn();
        deviceTypeCol.setId("deviceType");
        deviceTypeHeaderText = new Text();
        deviceModelCol = new TableColumn();
        deviceModelCol.setId("deviceModel");
        deviceModelHeaderText = new Text();
        deviceIpCol = new TableColumn();
        deviceIpCol.setId("deviceIp");
        // The IP column sorts with Ipv4Comparator instead of the column's default comparator.
        deviceIpCol.setComparator(new Ipv4Comparator());
        deviceIpHeaderText = new Text();
        deviceRegionCol = new TableColumn();
        deviceRegionCol.setId("deviceRegion");
        deviceRegionHeaderText = new Text();
        ruleResultScoreCol = new TableColumn();
        ruleResultScoreCol.setId("ruleResultScore");
        ruleResultScoreHeaderText = new Text();
        serialNumberCol = new TableColumn();
        serialNumberCol.setId("serialNumber");
        serialNumberHeaderText = new Text();
        logUploadStateCol = new TableColumn();
        logUploadStateCol.setId("logUploadState");
        logUploadStateHeaderText = new Text();
        logLatestScoreCol = new TableColumn();
        logLatestScoreCol.setId("logLatestScore");
        logLatestScoreHeaderText = new Text();
        logUploadDateCol = new TableColumn();
        logUploadDateCol.setId("logUploadDate");
        logUploadDateHeaderText = new Text();
        ruleResultPane = new HBox();
        toggleBtn = new HBox();
        imageView = new ImageView();
        ruleResultBox = new VBox();
        resultDetail = new Text();
        ruleResuleTableViewCol = new TableView();
        ruleResultTypeCol = new TableColumn();
        ruleResultTypeCol.setId("ruleResultType");
        ruleResultTypeHeaderBox = new HBox();
        ruleResultTypeHeaderText = new Text();
        ruleNameCol = new TableColumn();
        ruleNameCol.setId("ruleName");
        ruleNameHeaderText = new Text();
        scoreDeductionCol = new TableColumn();
        scoreDeductionCol.setId("scoreDeduction");
        scoreDeductionHeaderText = new Text();
        ruleOperateCol = new TableColumn();
        ruleOperateCol.setId("operate");
        ruleOperateHeaderText = new Text();

        setPrefHeight(643.0);
        setPrefWidth(1366.0);
        setStyle("-fx-background-color: #faf8f8;");
        getStylesheets().add(InspectMainPage.class.getResource("/css/inspect-main.css").toExternalForm());

        leftIconColumn.setHgrow(Priority.SOMETIMES);
        leftIconColumn.setMaxWidth(20.0);
        leftIconColumn.setMinWidth(20.0);
        leftIconColumn.setPrefWidth(20.0);

        titleColumn.setHgrow(Priority.SOMETIMES);
        titleColumn.setMinWidth(10.0);
        titleColumn.setPrefWidth(100.0);

        gapColumn.setHgrow(Priority.SOMETIMES);
        gapColumn.setMaxWidth(5.0);
        gapColumn.setMinWidth(5.0);
        gapColumn.setPrefWidth(5.0);

        contentColumn.setHgrow(Priority.SOMETIMES);
        contentColumn.setMinWidth(10.0);
        contentColumn.setPrefWidth(100.0);

        rightIconColumn.setHgrow(Priority.SOMETIMES);
        rightIconColumn.setMaxWidth(20.0);
        rightIconColumn.setMinWidth(20.0);
        rightIconColumn.setPrefWidth(20.0);

        // Rows are added to the grid in this order: 0 header, 1 toolbar, 2 gap, 3 history table, 4
        // gap, 5 detail title, 6 gap, 7 rule area, 8 footer. The fixed 20 px and 10 px rows are
        // pinned by giving them equal min, pref and max heights.
        headerRow.setMaxHeight(20.0);
        headerRow.setMinHeight(20.0);
        headerRow.setPrefHeight(20.0);
        headerRow.setVgrow(Priority.SOMETIMES);

        toolbarRow.setMinHeight(10.0);
        // A percent height takes priority over the pixel sizes, so the toolbar keeps 7.5 percent
        // of the grid height however tall the page becomes.
        toolbarRow.setPercentHeight(7.5);
        toolbarRow.setPrefHeight(30.0);
        toolbarRow.setVgrow(Priority.SOMETIMES);

        gapRow1.setMaxHeight(10.0);
        gapRow1.setMinHeight(10.0);
        gapRow1.setPrefHeight(10.0);
        gapRow1.setVgrow(Priority.SOMETIMES);

        // The history row (3) and the rule row (7) have no size limits, so they share the height
        // that the fixed and percent rows leave over.
        historyRow.setVgrow(Priority.SOMETIMES);

        gapRow2.setMaxHeight(10.0);
        gapRow2.setMinHeight(10.0);
        gapRow2.setPrefHeight(10.0);
        gapRow2.setVgrow(Priority.SOMETIMES);

        detailTitleRow.setMinHeight(10.0);
        detailTitleRow.setPercentHeight(4.67);
        detailTitleRow.setPrefHeight(30.0);
        detailTitleRow.setVgrow(Priority.SOMETIMES);

        gapRow3.setMaxHeight(10.0);
        gapRow3.setMinHeight(10.0);
        gapRow3.setPrefHeight(10.0);
        gapRow3.setVgrow(Priority.SOMETIMES);

        ruleRow.setVgrow(Priority.SOMETIMES);

        footerRow.setMaxHeight(20.0);
        footerRow.setMinHeight(20.0);
        footerRow.setPrefHeight(20.0);
        footerRow.setVgrow(Priority.SOMETIMES);

        // Columns 1 to 3 of row 1, which keeps the toolbar between the two 20 px margin columns.
        GridPane.setColumnIndex(toolbarGrid, 1);
        GridPane.setColumnSpan(toolbarGrid, 3);
        GridPane.setRowIndex(toolbarGrid, 1);
        toolbarGrid.setPrefHeight(30.0);
        toolbarGrid.setPrefWidth(1326.0);

        toolbarLeftColumn.setHgrow(Priority.SOMETIMES);
        toolbarLeftColumn.setMinWidth(10.0);
        toolbarLeftColumn.setPrefWidth(100.0);

        toolbarRightColumn.setHalignment(HPos.RIGHT);
        toolbarRightColumn.setHgrow(Priority.SOMETIMES);
        toolbarRightColumn.setMinWidth(10.0);
        toolbarRightColumn.setPrefWidth(100.0);

        menuBox.setSpacing(10.0);
        menuBox.getStyleClass().add("top-blue-icon");

        GridPane.setColumnIndex(inspectExtHbox, 1);
        inspectExtHbox.setId("inspectExtHbox");
        inspectExtHbox.setAlignment(Pos.CENTER_RIGHT);
        inspectExtHbox.setPrefHeight(100.0);
        inspectExtHbox.setPrefWidth(200.0);
        inspectExtHbox.setSpacing(15.0);

        qualityInsepectMap.setId("qualityInsepectMap");
        qualityInsepectMap.setAlignment(javafx.geometry.Pos.CENTER);
        qualityInsepectMap.setLayoutX(515.0);
        qualityInsepectMap.setLayoutY(10.0);
        qualityInsepectMap.setMaxHeight(34.0);
        qualityInsepectMap.setMaxWidth(190.0);
        qualityInsepectMap.setPrefHeight(36.0);
        qualityInsepectMap.setPrefWidth(190.0);
        qualityInsepectMap.setSpacing(5.0);
        qualityInsepectMap.getStyleClass().add("hboxBtn");

        qualityIconLabel.setPrefHeight(17.0);
        qualityIconLabel.setPrefWidth(15.0);
        qualityIconLabel.getStyleClass().add("font-awesome");
        qualityIconLabel.setText("\uf279");
        HBox.setMargin(qualityIconLabel, new Insets(0.0));

        qualityTextLabel.setPrefHeight(20.0);
        qualityTextLabel.setPrefWidth(121.0);
        qualityTextLabel.setStyle("-fx-font-size: 14;");
        qualityTextLabel.getStyleClass().add("de-sai-hei");
        qualityTextLabel.setText("实施质量检查地图");
        qualityTextLabel.setTextOverrun(OverrunStyle.CLIP);
        // Left margin of 200 px inside inspectExtHbox. Extension boxes added by initToolbar use a
        // 205 px translation instead.
        HBox.setMargin(qualityInsepectMap, new Insets(0.0, 0.0, 0.0, 200.0));
        qualityInsepectMap.setOpaqueInsets(new Insets(0.0));
        GridPane.setMargin(inspectExtHbox, new Insets(0.0));

        // The history table spans the same three columns in row 3.
        GridPane.setColumnIndex(historyTableView, 1);
        GridPane.setColumnSpan(historyTableView, 3);
        GridPane.setRowIndex(historyTableView, 3);
        historyTableView.setId("historyTableView");
        historyTableView.setCache(true);
        historyTableView.setPrefHeight(200.0);
        historyTableView.setPrefWidth(200.0);

        checkBoxColumn.setMaxWidth(50.0);
        checkBoxColumn.setPrefWidth(50.0);

        checkBoxWithSelectAll.setId("checkBoxWithSelectAll");
        checkBoxColumn.setGraphic(checkBoxWithSelectAll);

        idCol.setMinWidth(120.0);
        idCol.setPrefWidth(120.0);

        idHeaderBox.setAlignment(javafx.geometry.Pos.CENTER);
        idHeaderBox.setMaxHeight(Double.NEGATIVE_INFINITY);
        idHeaderBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        idHeaderBox.setPrefHeight(40.0);

        idHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        idHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        idHeaderText.setStrokeWidth(0.0);
        idHeaderText.setText("任务编号");
        idCol.setGraphic(idHeaderBox);

        taskNameCol.setMinWidth(200.0);
        taskNameCol.setPrefWidth(200.0);

        taskNameHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        taskNameHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        taskNameHeaderText.setStrokeWidth(0.0);
        taskNameHeaderText.setText("任务名称");
        taskNameCol.setGraphic(taskNameHeaderText);

        typeCol.setMinWidth(95.0);
        typeCol.setPrefWidth(95.0);

        typeHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        typeHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        typeHeaderText.setStrokeWidth(0.0);
        typeHeaderText.setText("类型");
        typeCol.setGraphic(typeHeaderText);

        beginTimeCol.setMinWidth(170.0);
        beginTimeCol.setPrefWidth(170.0);

        beginTimeHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        beginTimeHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        beginTimeHeaderText.setStrokeWidth(0.0);
        beginTimeHeaderText.setText("巡检时间");
        beginTimeCol.setGraphic(beginTimeHeaderText);

        stateCol.setMinWidth(160.0);
        stateCol.setPrefWidth(160.0);

        stateHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        stateHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        stateHeaderText.setStrokeWidth(0.0);
        stateHeaderText.setText("巡检进度");
        stateCol.setGraphic(stateHeaderText);

        elapsedSecondsCol.setMinWidth(40.0);
        elapsedSecondsCol.setPrefWidth(62.0);

        elapsedHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        elapsedHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        elapsedHeaderText.setStrokeWidth(0.0);
        elapsedHeaderText.setText("耗时");
        elapsedSecondsCol.setGraphic(elapsedHeaderText);

        taskCountCol.setMinWidth(57.0);
        taskCountCol.setPrefWidth(62.0);

        taskCountHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        taskCountHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        taskCountHeaderText.setStrokeWidth(0.0);
        taskCountHeaderText.setText("设备数");
        taskCountCol.setGraphic(taskCountHeaderText);

        abortedTaskCountCol.setMinWidth(100.0);
        abortedTaskCountCol.setPrefWidth(100.0);

        abortedHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        abortedHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        abortedHeaderText.setStrokeWidth(0.0);
        abortedHeaderText.setText("异常设备数");
        abortedTaskCountCol.setGraphic(abortedHeaderText);

        operateCol.setPrefWidth(198.0);

        operateHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        operateHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        operateHeaderText.setStrokeWidth(0.0);
        operateHeaderText.setText("操作");
        operateCol.setGraphic(operateHeaderText);

        resultPane.setId("resultPane");
        GridPane.setColumnIndex(resultPane, 1);
        // Spans columns 1 to 4 and rows 5 to 7, so the result pane also covers the right margin
        // column and the detail-title, gap and rule rows.
        GridPane.setColumnSpan(resultPane, 4);
        GridPane.setHgrow(resultPane, Priority.ALWAYS);
        GridPane.setRowIndex(resultPane, 5);
        GridPane.setRowSpan(resultPane, 3);
        GridPane.setVgrow(resultPane, Priority.ALWAYS);
        // A position above 1 starts the rule panel closed. The toggle button and the width
        // listener use the same value.
        resultPane.setDividerPositions(new double[]{5.0});
        resultPane.setPrefHeight(160.0);
        resultPane.setPrefWidth(200.0);
        resultPane.setStyle("-fx-background-color: #faf8f8;");

        detailBox.setPrefHeight(200.0);
        detailBox.setPrefWidth(100.0);
        detailBox.setSpacing(5.0);

        detailTitleText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        detailTitleText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        detailTitleText.setStrokeWidth(0.0);
        detailTitleText.setText("任务详情");

        VBox.setVgrow(taskDetailTableView, javafx.scene.layout.Priority.ALWAYS);
        taskDetailTableView.setId("taskDetailTableView");
        taskDetailTableView.setPrefHeight(200.0);
        taskDetailTableView.setPrefWidth(1000.0);

        taskIdCol.setMinWidth(50.0);
        taskIdCol.setPrefWidth(50.0);

        taskIdHeaderBox.setAlignment(javafx.geometry.Pos.CENTER);
        taskIdHeaderBox.setMaxHeight(Double.NEGATIVE_INFINITY);
        taskIdHeaderBox.setPrefHeight(40.0);
        taskIdHeaderBox.setPrefWidth(56.0);

        taskIdHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        taskIdHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        taskIdHeaderText.setStrokeWidth(0.0);
        taskIdHeaderText.setText("编号");
        taskIdCol.setGraphic(taskIdHeaderBox);

        taskEndStateCol.setMinWidth(180.0);
        taskEndStateCol.setPrefWidth(180.0);

        taskEndStateHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        taskEndStateHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        taskEndStateHeaderText.setStrokeWidth(0.0);
        taskEndStateHeaderText.setText("状态");
        taskEndStateCol.setGraphic(taskEndStateHeaderText);

        deviceNameCol.setMinWidth(120.0);
        deviceNameCol.setPrefWidth(120.0);

        deviceNameHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        deviceNameHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        deviceNameHeaderText.setStrokeWidth(0.0);
        deviceNameHeaderText.setText("设备名");
        deviceNameCol.setGraphic(deviceNameHeaderText);

        deviceTypeCol.setPrefWidth(80.0);
        deviceTypeCol.setMinWidth(70.0);

        deviceTypeHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        deviceTypeHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        deviceTypeHeaderText.setStrokeWidth(0.0);
        deviceTypeHeaderText.setText("类型");
        deviceTypeCol.setGraphic(deviceTypeHeaderText);

        deviceModelCol.setMinWidth(100.0);
        deviceModelCol.setPrefWidth(100.0);

        deviceModelHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        deviceModelHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        deviceModelHeaderText.setStrokeWidth(0.0);
        deviceModelHeaderText.setText("型号");
        deviceModelCol.setGraphic(deviceModelHeaderText);

        deviceIpCol.setMinWidth(125.0);
        deviceIpCol.setPrefWidth(125.0);

        deviceIpHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        deviceIpHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        deviceIpHeaderText.setStrokeWidth(0.0);
        deviceIpHeaderText.setText("IP");
        deviceIpCol.setGraphic(deviceIpHeaderText);

        deviceRegionCol.setPrefWidth(80.0);

        deviceRegionHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        deviceRegionHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        deviceRegionHeaderText.setStrokeWidth(0.0);
        deviceRegionHeaderText.setText("分组");
        deviceRegionCol.setGraphic(deviceRegionHeaderText);

        ruleResultScoreCol.setPrefWidth(60.0);
        ruleResultScoreCol.setMinWidth(60.0);

        ruleResultScoreHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        ruleResultScoreHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        ruleResultScoreHeaderText.setStrokeWidth(0.0);
        ruleResultScoreHeaderText.setText("巡检得分");
        ruleResultScoreCol.setGraphic(ruleResultScoreHeaderText);

        serialNumberCol.setMinWidth(135.0);
        serialNumberCol.setPrefWidth(135.0);

        serialNumberHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        serialNumberHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        serialNumberHeaderText.setStrokeWidth(0.0);
        serialNumberHeaderText.setText("序列号");
        serialNumberCol.setGraphic(serialNumberHeaderText);

        logUploadStateCol.setPrefWidth(150.0);
        logUploadStateCol.setMinWidth(200.0);

        logUploadStateHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        logUploadStateHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        logUploadStateHeaderText.setStrokeWidth(0.0);
        logUploadStateHeaderText.setText("上传状态");
        logUploadStateCol.setGraphic(logUploadStateHeaderText);

        logLatestScoreCol.setPrefWidth(60.0);
        logLatestScoreCol.setMinWidth(60.0);

        logLatestScoreHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        logLatestScoreHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        logLatestScoreHeaderText.setStrokeWidth(0.0);
        logLatestScoreHeaderText.setText("云端得分");
        logLatestScoreCol.setGraphic(logLatestScoreHeaderText);

        logUploadDateCol.setMinWidth(170.0);
        logUploadDateCol.setPrefWidth(170.0);

        logUploadDateHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        logUploadDateHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        logUploadDateHeaderText.setStrokeWidth(0.0);
        logUploadDateHeaderText.setText("上传时间");
        logUploadDateCol.setGraphic(logUploadDateHeaderText);

        taskDetailTableView.setCursor(Cursor.DEFAULT);

        detailBox.setCursor(Cursor.DEFAULT);
        detailBox.setOpaqueInsets(new Insets(0.0));
        detailBox.setPadding(new Insets(1.0));

        ruleResultPane.setAlignment(Pos.CENTER);
        ruleResultPane.setPrefHeight(100.0);
        ruleResultPane.setPrefWidth(200.0);

        toggleBtn.setId("toggleBtn");
        toggleBtn.setAlignment(javafx.geometry.Pos.CENTER);
        toggleBtn.setMaxHeight(Double.NEGATIVE_INFINITY);
        toggleBtn.setMaxWidth(Double.NEGATIVE_INFINITY);
        toggleBtn.setMinHeight(Double.NEGATIVE_INFINITY);
        toggleBtn.setMinWidth(Double.NEGATIVE_INFINITY);
        toggleBtn.setPrefHeight(45.0);
        toggleBtn.setPrefWidth(18.0);
        toggleBtn.setStyle("-fx-background-color: #fdfafa; -fx-border-color: #d3d2d2; -fx-border-radius: 4; -fx-background-radius: 4; -fx-cursor: hand;");
        // Starts with the 'close' style, matching the collapsed divider set above, so the first
        // click on the toggle opens the panel.
        toggleBtn.getStyleClass().add("close");

        imageView.setFitHeight(15.0);
        imageView.setFitWidth(15.0);
        imageView.setPickOnBounds(true);
        imageView.setPreserveRatio(true);
        imageView.getStyleClass().add("arrow");
        // The left arrow is the image for the closed panel. The toggle handler and the
        // detail-selection listener swap it for the right arrow when they open the panel.
        imageView.setImage(new Image(getClass().getResource("/image/arrow-left.png").toExternalForm()));
        javafx.scene.layout.HBox.setMargin(toggleBtn, new javafx.geometry.Insets(0.0));

        javafx.scene.layout.HBox.setHgrow(ruleResultBox, javafx.scene.layout.Priority.ALWAYS);
        ruleResultBox.setPrefHeight(254.0);
        ruleResultBox.setPrefWidth(505.0);
        ruleResultBox.setSpacing(5.0);

        resultDetail.setId("resultDetail");
        resultDetail.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        resultDetail.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        resultDetail.setStrokeWidth(0.0);

        VBox.setVgrow(ruleResuleTableViewCol, javafx.scene.layout.Priority.ALWAYS);
        ruleResuleTableViewCol.setId("ruleResuleTableView");
        ruleResuleTableViewCol.setMaxWidth(Double.NEGATIVE_INFINITY);
        ruleResuleTableViewCol.setMinWidth(Double.NEGATIVE_INFINITY);
        ruleResuleTableViewCol.setPrefHeight(229.0);
        // A preferred width of zero keeps the rule table collapsed until a task is selected or the
        // toggle opens it; both of those set the width to 505.
        ruleResuleTableViewCol.setPrefWidth(0.0);

        ruleResultTypeCol.setMinWidth(90.0);
        ruleResultTypeCol.setPrefWidth(90.0);

        ruleResultTypeHeaderBox.setAlignment(javafx.geometry.Pos.CENTER);
        ruleResultTypeHeaderBox.setMaxHeight(Double.NEGATIVE_INFINITY);
        ruleResultTypeHeaderBox.setPrefHeight(40.0);
        ruleResultTypeHeaderBox.setPrefWidth(200.0);

        ruleResultTypeHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        ruleResultTypeHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        ruleResultTypeHeaderText.setStrokeWidth(0.0);
        ruleResultTypeHeaderText.setText("结果");
        ruleResultTypeHeaderText.setFont(new javafx.scene.text.Font("System Bold", 12.0));
        ruleResultTypeCol.setGraphic(ruleResultTypeHeaderBox);

        ruleNameCol.setMinWidth(260.0);
        ruleNameCol.setPrefWidth(260.0);

        ruleNameHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        ruleNameHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        ruleNameHeaderText.setStrokeWidth(0.0);
        ruleNameHeaderText.setText("检查项名称");
        ruleNameHeaderText.setFont(new javafx.scene.text.Font("System Bold", 12.0));
        ruleNameCol.setGraphic(ruleNameHeaderText);

        scoreDeductionCol.setMinWidth(60.0);
        scoreDeductionCol.setPrefWidth(60.0);

        scoreDeductionHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        scoreDeductionHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        scoreDeductionHeaderText.setStrokeWidth(0.0);
        scoreDeductionHeaderText.setText("扣分值");
        scoreDeductionHeaderText.setFont(new javafx.scene.text.Font("System Bold", 12.0));
        scoreDeductionCol.setGraphic(scoreDeductionHeaderText);

        ruleOperateCol.setMinWidth(100.0);
        ruleOperateCol.setPrefWidth(100.0);

        ruleOperateHeaderText.setFill(javafx.scene.paint.Color.valueOf("#333333"));
        ruleOperateHeaderText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        ruleOperateHeaderText.setStrokeWidth(0.0);
        ruleOperateHeaderText.setText("操作");
        ruleOperateHeaderText.setFont(new javafx.scene.text.Font("System Bold", 12.0));
        ruleOperateCol.setGraphic(ruleOperateHeaderText);

        ruleResuleTableViewCol.setCursor(javafx.scene.Cursor.DEFAULT);
        javafx.scene.layout.VBox.setMargin(ruleResuleTableViewCol, new javafx.geometry.Insets(0.0, 5.0, 0.0, 0.0));

        ruleResultBox.setCursor(javafx.scene.Cursor.DEFAULT);
        javafx.scene.layout.HBox.setMargin(ruleResultBox, new javafx.geometry.Insets(0.0));

        ruleResultPane.setCursor(javafx.scene.Cursor.DEFAULT);
        ruleResultPane.setPadding(new javafx.geometry.Insets(1.0));
        resultPane.setCursor(javafx.scene.Cursor.DEFAULT);
        gridPane.getColumnConstraints().add(leftIconColumn);
        gridPane.getColumnConstraints().add(titleColumn);
        gridPane.getColumnConstraints().add(gapColumn);
        gridPane.getColumnConstraints().add(contentColumn);
        gridPane.getColumnConstraints().add(rightIconColumn);
        gridPane.getRowConstraints().add(headerRow);
        gridPane.getRowConstraints().add(toolbarRow);
        gridPane.getRowConstraints().add(gapRow1);
        gridPane.getRowConstraints().add(historyRow);
        gridPane.getRowConstraints().add(gapRow2);
        gridPane.getRowConstraints().add(detailTitleRow);
        gridPane.getRowConstraints().add(gapRow3);
        gridPane.getRowConstraints().add(ruleRow);
        gridPane.getRowConstraints().add(footerRow);
        toolbarGrid.getColumnConstraints().add(toolbarLeftColumn);
        toolbarGrid.getColumnConstraints().add(toolbarRightColumn);
        toolbarGrid.getRowConstraints().add(toolbarRowConstraint);
        // menuBox has no column index, so it is placed in column 0 of the toolbar grid.
        toolbarGrid.getChildren().add(menuBox);
        qualityInsepectMap.getChildren().add(qualityIconLabel);
        qualityInsepectMap.getChildren().add(qualityTextLabel);
        inspectExtHbox.getChildren().add(qualityInsepectMap);
        toolbarGrid.getChildren().add(inspectExtHbox);
        gridPane.getChildren().add(toolbarGrid);
        historyTableView.getColumns().add(checkBoxColumn);
        idHeaderBox.getChildren().add(idHeaderText);
        historyTableView.getColumns().add(idCol);
        historyTableView.getColumns().add(taskNameCol);
        historyTableView.getColumns().add(typeCol);
        historyTableView.getColumns().add(beginTimeCol);
        historyTableView.getColumns().add(stateCol);
        historyTableView.getColumns().add(elapsedSecondsCol);
        historyTableView.getColumns().add(taskCountCol);
        historyTableView.getColumns().add(abortedTaskCountCol);
        historyTableView.getColumns().add(operateCol);
        gridPane.getChildren().add(historyTableView);
        detailBox.getChildren().add(detailTitleText);
        taskIdHeaderBox.getChildren().add(taskIdHeaderText);
        taskDetailTableView.getColumns().add(taskIdCol);
        taskDetailTableView.getColumns().add(taskEndStateCol);
        taskDetailTableView.getColumns().add(deviceNameCol);
        taskDetailTableView.getColumns().add(deviceTypeCol);
        taskDetailTableView.getColumns().add(deviceModelCol);
        taskDetailTableView.getColumns().add(deviceIpCol);
        taskDetailTableView.getColumns().add(deviceRegionCol);
        taskDetailTableView.getColumns().add(ruleResultScoreCol);
        taskDetailTableView.getColumns().add(serialNumberCol);
        taskDetailTableView.getColumns().add(logUploadStateCol);
        taskDetailTableView.getColumns().add(logLatestScoreCol);
        taskDetailTableView.getColumns().add(logUploadDateCol);
        detailBox.getChildren().add(taskDetailTableView);
        resultPane.getItems().add(detailBox);
        toggleBtn.getChildren().add(imageView);
        ruleResultPane.getChildren().add(toggleBtn);
        ruleResultBox.getChildren().add(resultDetail);
        ruleResultTypeHeaderBox.getChildren().add(ruleResultTypeHeaderText);
        ruleResuleTableViewCol.getColumns().add(ruleResultTypeCol);
        ruleResuleTableViewCol.getColumns().add(ruleNameCol);
        ruleResuleTableViewCol.getColumns().add(scoreDeductionCol);
        ruleResuleTableViewCol.getColumns().add(ruleOperateCol);
        ruleResultBox.getChildren().add(ruleResuleTableViewCol);
        ruleResultPane.getChildren().add(ruleResultBox);
        resultPane.getItems().add(ruleResultPane);
        gridPane.getChildren().add(resultPane);
        getChildren().add(gridPane);

        // ----------------------------------------- action-----------------------------------------------------
        VBox createOnlineTaskMenu = createTopMenu("\uf067", "新建在线巡检", menuBox);
        // Both create buttons first run createTaskConditionValidate, which shows its own login or
        // customer prompt whenever it returns false, so nothing more is needed here on failure.
        createOnlineTaskMenu.setOnMouseClicked(event -> {
            if (createTaskConditionValidate()) {
                openOnlineDailog();
            }
        });

        VBox createOfflineTaskMenu = createTopMenu("\uf15b", "新建文件巡检", menuBox);
        createOfflineTaskMenu.setOnMouseClicked(event -> {
            if (createTaskConditionValidate()) {
                openOfflineDailog();
            }
        });

        VBox deleteTaskMenu = createTopMenu("\uf1f8", "删除任务", menuBox);
        deleteTaskMenu.setOnMouseClicked(event -> {
            deleteTaskPackage();
        });

        VBox refreshMenu = createTopMenu("\uf021", "刷新", menuBox);
        refreshMenu.setOnMouseClicked(event -> {
            refreshTaskPackage();
        });
    }

    /**
     * Returns false after prompting when no user is logged in or the user has no customers.
     * Otherwise it shows a CPU and memory hint and starts a background plugin update followed by
     * getPluginLoaderExt. It returns true at once without waiting for that thread. If the update
     * fails, the error is logged and the loader call still runs.
     */
    private boolean createTaskConditionValidate() {
        if (!userService.isLogin()) {
            LoginDialogUtils.showLoginDialog(primaryStage);
            return false;
        }
        
        List<String> customerNameList = customerService.selectAllWithLoginUser().stream().
                map(p -> p.getName()).collect(Collectors.toList());
        if (customerNameList.size() == 0) {
            DialogUtils.infoWithCallback("提示", "还未添加客户，请先添加客户！",
                    result -> {
                        result.close();
                    });
            return false;
        }
        
        RuntimeUtils.cpuAndMemoryHint(512, 15);
        
        ThreadUtils.run(()-> {
            try {
                pluginService.update();
            } catch (Exception e) {
                LOGGER.error("", e);
            }
            PluginLoaderUtils.getPluginLoaderExt();
        });

        
        return true;
        
    }

    /**
     * Adds the button to parent before filling it, so menus appear in call order: online, file,
     * delete, refresh. The caller attaches the click handler to the returned VBox.
     */
    private VBox createTopMenu(String icon, String text, HBox parent) {
        VBox menuBtn = new VBox();
        menuBtn.setAlignment(javafx.geometry.Pos.CENTER);
        parent.getChildren().add(menuBtn);

        Label iconLabel = new Label();
        iconLabel.getStyleClass().add("aweSomeIcon");
        iconLabel.setText(icon);
        menuBtn.getChildren().add(iconLabel);

        Label textLabel = new Label();
        textLabel.setAlignment(Pos.CENTER);
        textLabel.setContentDisplay(ContentDisplay.CENTER);
        textLabel.setPrefHeight(20.0);
        textLabel.setPrefWidth(95.0);
        textLabel.getStyleClass().add("de-sai-hei");
        textLabel.setText(text);
        VBox.setMargin(textLabel, new Insets(5.0, 0.0, 0.0, 0.0));
        menuBtn.getChildren().add(textLabel);
        return menuBtn;
    }

    private void initToolbar() {
        // Fetches the extensions and builds one box per extension on a background thread. Only the
        // insertion into the live scene graph is posted to the FX thread. Each insertion goes to
        // index 0, so with extensions A then B the final order is B, A, quality map.
        ThreadUtils.run(() -> {
            List<AbstractInspectExt> extensionList = inspectExtService.getExtensionList();
            for (AbstractInspectExt extension : extensionList) {
                HBox extensionBox = new HBox();
                extensionBox.getStyleClass().add("hboxBtn");
                extensionBox.setMaxHeight(35.0);
                extensionBox.setMinWidth(150.0);
                extensionBox.setSpacing(5.0);
                extensionBox.setAlignment(javafx.geometry.Pos.CENTER);
                // The translation shifts the box 205 px right after layout without changing the
                // space the HBox reserves for it.
                extensionBox.setTranslateX(205.0);

                Label labelIcon = new Label("\uf0fa");
                Label labelName = new Label("医疗零漫游方案巡检");
                labelIcon.getStyleClass().add("font-awesome");
                labelName.getStyleClass().add("de-sai-hei");
                extensionBox.getChildren().addAll(labelIcon, labelName);
                // Each box captures its own extension, so a click runs that extension's action
                // inside contentPane.
                extensionBox.setOnMouseClicked(event -> {
                    extension.action(contentPane);
                });
                Platform.runLater(
                        () -> {
                            inspectExtHbox.getChildren().add(0, extensionBox);
                        });
            }
        });
    }

    private void initHistoryTable() {
        // Wires each column by its id: state, operate, checkBox and taskName get their own
        // handling and all others get the generic binding. It then binds the items to a new empty
        // historyListProperty and installs the row click handler and the keyboard shortcuts.
        historyTableView.setEditable(true);
        ObservableList<TableColumn<TaskPackageHistoryVo, ?>> observableList = historyTableView.getColumns();
        for (TableColumn<TaskPackageHistoryVo, ?> columnItem : observableList) {
            // The state check puts the literal first. The other branches call getId() on the
            // column, so they depend on every column having an id, which initUi provides.
            if ("state".equals(columnItem.getId())) {
                historyTableStateColumnBinding(columnItem);
            } else if (columnItem.getId().equals("operate")) {
                historyTableOperateColumnBinding(columnItem);
            } else if (columnItem.getId().equals("checkBox")) {
                bindingPropertyWithCheckBox(columnItem);
            } else if (columnItem.getId().equals("taskName")) {
                // 修改名称
                TableUtils.bindingPropertyWithEdit(columnItem, value -> {
                    // After an edit, the new name is written by primary key and the table is
                    // redrawn. The lambda returns null because the caller needs nothing back.
                    taskPackageHistoryService.updateNameByPrimaryKey(value.getId(), value.getTaskName());
                    historyTableView.refresh();
                    return null;
                });
            } else {
                TableUtils.bindingProperty(columnItem);
            }
        }

        ObservableList<TaskPackageHistoryVo> historyObservableList = FXCollections.observableArrayList(new ArrayList<>());
        historyListProperty = new SimpleListProperty<>(historyObservableList);
        // Once the itemsProperty is bound, historyTableView.getItems() and historyListProperty
        // refer to the same list.
        historyTableView.itemsProperty().bind(historyListProperty);

        checkBoxWithSelectAll.setOnAction(event -> {
            checkAllAction();
        });

        /**
         * 行点击，切换detail选项
         */
        historyTableView.setRowFactory(tableView -> {
            TableRow<TaskPackageHistoryVo> row = new TableRow<>();
            // A primary click on a non-empty row loads that package's detail, records the click,
            // makes the package current and flips its tick. Select-all is then recomputed. For
            // example, with 4 rows all ticked it is set; with 3 of 4 ticked it is cleared.
            row.setOnMouseClicked(event -> {
                if ((!row.isEmpty()) && (event.getButton() == MouseButton.PRIMARY)) {
                    TaskPackageHistoryVo taskPackageHistoryVo = row.getItem();
                    initDetailTableData(taskPackageHistoryVo);
                    String id2 = "pctool/com.prirarix.pctool.inspect/task-list/task-detail";
                    String auditLog2 = "用户点击巡检任务表格查看任务详情";
                    statService.func(id2, auditLog2);
                    currentSelectTaskPackageHistoryVo = taskPackageHistoryVo;
                    row.getItem().setCheckBox(!row.getItem().isCheckBox());
                    /**
                     * 多选按钮全选定义
                     */
                    long count = historyTableView.getItems().stream().filter(p -> p.isCheckBox()).count();
                    if (count == historyTableView.getItems().size()) {
                        checkBoxWithSelectAll.setSelected(true);
                    } else {
                        checkBoxWithSelectAll.setSelected(false);
                    }
                }
            });
            return row;
        });
        quickAction();
    }

    /**
     * Adds multi-select behaviour. A shift plus primary click ticks every row in the selection
     * model, and Ctrl+A flips the select-all box and applies the new state.
     */
    private void quickAction() {
        /**
         * 快捷操作
         */
        historyTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE); // 多选模式
        historyTableView.setOnMouseClicked(event -> {
            // Only the shift branch changes ticks. A plain click is handled by the row factory,
            // which flips the clicked row itself.
            if (event.isShiftDown() && event.getButton().equals(MouseButton.PRIMARY)) {
                // 同shift多选
                ObservableList<TaskPackageHistoryVo> taskPackageHistoryVos = historyTableView.getSelectionModel()
                        .getSelectedItems();
                for (int i = 0; i < taskPackageHistoryVos.size(); i++) {
                    TaskPackageHistoryVo taskPackageHistoryVo = taskPackageHistoryVos.get(i);
                    taskPackageHistoryVo.setCheckBox(true);
                }
            } else {
                TaskPackageHistoryVo taskPackageHistoryVo = historyTableView.getSelectionModel().getSelectedItem();
                if (Objects.isNull(taskPackageHistoryVo)) {
                    return;
                }
            }
        });

        /**
         * CTRL+A全选
         */
        checkBoxWithSelectAll.setTooltip(new Tooltip("使用快捷键可 CTRL+A 可全选"));
        KeyCombination cntrlA = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
        historyTableView.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (cntrlA.match(event)) {
                    // The box is flipped before checkAllAction runs, because checkAllAction reads
                    // the box to decide between ticking and clearing.
                    checkBoxWithSelectAll.setSelected(!checkBoxWithSelectAll.isSelected());
                    checkAllAction();
                }
            }
        });

    }

    /**
     * When select-all is on, it ticks only rows in COMPLETED, COMPLETED_WITH_DIRTY or CANCEL
     * state, plus scheduled packages the dispatcher has not started. Rows that are still running
     * keep their current tick. When select-all is off, every row's tick is cleared.
     */
    private void checkAllAction() {
        if (checkBoxWithSelectAll.isSelected()) {
            historyTableView.getItems().forEach(taskPackageHistoryVo -> {
                if (TaskPackageState.COMPLETED.equals(taskPackageHistoryVo.getState())
                        || TaskPackageState.COMPLETED_WITH_DIRTY.equals(taskPackageHistoryVo.getState())
                        || TaskPackageState.CANCEL.equals(taskPackageHistoryVo.getState())) {
                    taskPackageHistoryVo.setCheckBox(true);
                } else {
                    boolean isRun = TaskDispatcher.getInstance()
                            .scheduleTaskPackageIsRun(taskPackageHistoryVo.getId());
                    if (TaskPackageType.SCHEDULED.equals(taskPackageHistoryVo.getType()) && (!isRun)) {
                        taskPackageHistoryVo.setCheckBox(true);
                    }
                }
            });
        } else {
            historyTableView.getItems().forEach(deviceVo -> {
                deviceVo.setCheckBox(false);
            });
        }
    }

    private void bindingPropertyWithCheckBox(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
        // The cell value comes from the row's checkBox property. A new JFXCheckBox is built on
        // every update and bound both ways to that property, so a tick made in the cell or in code
        // shows in both places.
        TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
        col.setCellValueFactory(new PropertyValueFactory(columnItem.getId()));
        col.setCellFactory(column -> new TableCell<TaskPackageHistoryVo, Object>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                if ((item == null) || empty) {
                    setText(null);
                    setStyle("");
                    setGraphic(null);
                } else {
                    TaskPackageHistoryVo taskPackageHistoryVo = (TaskPackageHistoryVo) getTableRow().getItem();
                    if (taskPackageHistoryVo == null) {
                        return;
                    }

                    TableColumn<TaskPackageHistoryVo, Boolean> checkBoxCol = (TableColumn<TaskPackageHistoryVo, Boolean>) columnItem;
                    JFXCheckBox checkBox = new JFXCheckBox();
                    checkBoxCol.setEditable(true);
                    boolean isRun = TaskDispatcher.getInstance().scheduleTaskPackageIsRun(taskPackageHistoryVo.getId());
                    // A scheduled package that has not started can be ticked even though its row
                    // state is PROGRESS. Running or cancelling packages get a disabled box with no
                    // binding, so their tick cannot be changed from the cell.
                    if (TaskPackageType.SCHEDULED.equals(taskPackageHistoryVo.getType()) && (!isRun)) {
                        checkBox.selectedProperty().bindBidirectional((taskPackageHistoryVo.checkBoxProperty()));
                    } else if (TaskPackageState.PROGRESS.equals(taskPackageHistoryVo.getState())
                            || TaskPackageState.CANCELING.equals(taskPackageHistoryVo.getState())) {
                        checkBox.setDisable(true);
                    } else {
                        checkBox.selectedProperty().bindBidirectional((taskPackageHistoryVo.checkBoxProperty()));
                    }

                    // After each click, the header box, found by its id, is set only when every
                    // row is ticked. For example, 5 ticked out of 5 sets it, 4 out of 5 clears it.
                    checkBox.setOnAction(event -> {
                        CheckBox selectAllBox = (CheckBox) historyTableView.lookup("#checkBoxWithSelectAll");
                        long count = historyTableView.getItems().stream().filter(p -> p.isCheckBox()).count();
                        if (count == historyTableView.getItems().size()) {
                            selectAllBox.setSelected(true);
                        } else {
                            selectAllBox.setSelected(false);
                        }
                    });
                    setGraphic(checkBox);
                    setAlignment(Pos.CENTER);
                }
            }
        });
    }

    private void initDetailTableData(TaskPackageHistoryVo taskPackageHistoryVo) {
        // Loads the task rows of one package. For a running package, the tasks are converted from
        // memory on the calling thread. For any other package, the service reads them on a
        // background thread and a callback applies the result; that callback also clears the rule
        // table and restarts the log upload-state lookup. A blank id loads nothing and leaves the
        // current rows in place.
        if (StringUtils.isBlank(taskPackageHistoryVo.getId())) {
            return;
        }
        // 如果执行中读内存
        if (taskPackageHistoryVo.getState().equals(TaskPackageState.PROGRESS)) {
            List<AbstractTask> taskList = taskPackageHistoryVo.getTaskItems();
            List<TaskResultVo> taskResultVoList = inspectService.taskToTaskResultVo(taskList);
            taskResultVoListProperty = new SimpleListProperty<>(
                    FXCollections.observableArrayList(taskResultVoList));
            // Each load creates a new list property and binds the table to it, so the list from an
            // earlier load is no longer shown.
            taskDetailTableView.itemsProperty().bindBidirectional(taskResultVoListProperty);
            TableUtils.autoResizeColumns(taskDetailTableView);
        } else {
            ThreadUtils.runWithCallBack(
                    () -> {
                        List<TaskResultVo> list = inspectService.showTaskDetail(taskPackageHistoryVo);
                        return list;
                    },
                    resultList -> {
                        List<TaskResultVo> taskResultVoList = (List<TaskResultVo>) resultList;
                        ruleResuleTableViewCol.getItems().clear();
                        if (!Objects.isNull(taskResultVoList)) {
                            taskResultVoListProperty = new SimpleListProperty<>(
                                    FXCollections.observableArrayList(taskResultVoList));
                            taskDetailTableView.itemsProperty()
                                    .bindBidirectional(taskResultVoListProperty);
                            TableUtils.autoResizeColumns(taskDetailTableView);
                            // Any lookup still running for the previous list is cancelled with
                            // interruption, so only the newest list is annotated. Because
                            // getLogUploadState is synchronized, the new lookup waits until the
                            // old one returns.
                            if (uploadLogFuture != null) {
                                uploadLogFuture.cancel(true);
                            }
                            uploadLogFuture = ThreadUtils.run(() -> {
                                getLogUploadState(taskResultVoListProperty);
                            });
                        }
                    });
        }
    }

    private void historyTableOperateColumnBinding(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
        // No cell value factory is set, so the cell draws from the row item rather than the cell
        // item. The buttons are rebuilt on each update, so their enabled state follows the row's
        // current state.
        TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
        col.setCellFactory(column -> new TableCell<TaskPackageHistoryVo, Object>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                TaskPackageHistoryVo taskPackageHistoryVo = ((TaskPackageHistoryVo) getTableRow().getItem());
                // Cells with no row item are cleared, so a recycled cell shows nothing.
                if (taskPackageHistoryVo == null) {
                    setGraphic(null);
                    return;
                }
                HBox operateBox = createHistoryTableOperateCell(taskPackageHistoryVo);
                setGraphic(operateBox);
                // 将内容居中显示
                setAlignment(Pos.CENTER);
            }
        });
    }

    private void historyTableStateColumnBinding(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
        // Draws a progress cell for a package in PROGRESS and coloured state text otherwise: blue
        // for COMPLETED, orange for COMPLETED_WITH_DIRTY, gray for CANCEL and the default colour
        // for any other state.
        TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
        col.setCellFactory(column -> new TableCell<TaskPackageHistoryVo, Object>() {
            // The last row and state this cell drew. For example, if the cell drew row R as
            // PROGRESS and a later update shows R as COMPLETED, the whole table is refreshed once.
            // A cell reused for a different row, or drawing a row for the first time, triggers no
            // refresh.
            private TaskPackageHistoryVo shownRow;
            private TaskPackageState shownState;

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                TaskPackageHistoryVo taskPackageHistoryVo = (TaskPackageHistoryVo) getTableRow().getItem();
                if ((item == null) || empty || (taskPackageHistoryVo == null)) {
                    setText(null);
                    setStyle("");
                    setGraphic(null);
                } else {
                    if (TaskPackageState.PROGRESS.equals(taskPackageHistoryVo.getState())) {
                        setStyle("");
                        HBox progressBox = createHistoryTableProgressCell(taskPackageHistoryVo);
                        setGraphic(progressBox);
                    } else {
                        String stateText = taskPackageHistoryVo.getState().getText();
                        Text text = new Text(stateText);
                        text.getStyleClass().add("de-sai-hei-bold");
                        if (TaskPackageState.COMPLETED.equals(taskPackageHistoryVo.getState())) {
                            text.setFill(Color.rgb(85, 153, 244));
                        } else if (TaskPackageState.COMPLETED_WITH_DIRTY.equals(taskPackageHistoryVo.getState())) {
                            text.setFill(Color.ORANGE);
                        } else if (TaskPackageState.CANCEL.equals(taskPackageHistoryVo.getState())) {
                            text.setFill(Color.GRAY);
                        }
                        setGraphic(text);
                    }
                    setAlignment(Pos.CENTER);
                    // a state change of the row this cell drew is redrawn in every column, including the
                    // operate buttons; the table is not refreshed on every cell update
                    if (taskPackageHistoryVo == shownRow && taskPackageHistoryVo.getState() != shownState) {
                        getTableView().refresh();
                    }
                    shownRow = taskPackageHistoryVo;
                    shownState = taskPackageHistoryVo.getState();
                }
            }
        });
        // The state is drawn only when the cell item is non-null; PropertyValueFactory supplies
        // that item from the row's property named by the column id.
        col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
    }

    /**
     * 获取上传日志状态
     */
    public synchronized void getLogUploadState(ListProperty<TaskResultVo> taskResultVoListArg) {
        // Asks the server, for each task row, whether its log was uploaded, using the serial
        // number and the task creation time, and writes the answer into the row. It returns at
        // once when offline and stops when its thread is interrupted.
        if (!NetUtils.getNetStatus()) {
            return;
        }
        // The wrapper still holds the same TaskResultVo objects, so the setters below change the
        // rows the detail table shows.
        ListProperty<TaskResultVo> taskResultVoList = new SimpleListProperty<>(taskResultVoListArg);
        for (int i = 0; i < taskResultVoList.size(); i++) {
            try {
                // Thread.interrupted also clears the flag. Because it is checked once per row, a
                // cancel stops the loop before the next request, not during one.
                if (Thread.interrupted()) {
                    return;
                }
                MultipartRequest multipart = new MultipartRequest(
                        CommonProperties.BASE_URL + "/anno/api/ins/log/findLogUploadState", Charsets.UTF_8.name());
                multipart.addFormField("serialNumber", taskResultVoList.get(i).getSerialNumber());
                // The creation date is sent as text in the 24-hour form yyyy-MM-dd HH:mm:ss.
                String taskCreatedDate = DateFormatUtils
                        .format(taskResultVoList.get(i).getTaskCreatedDate(), "yyyy-MM-dd HH:mm:ss");
                multipart.addFormField("taskCreatedDate", taskCreatedDate);
                String respons = multipart.finish();
                LogUploadStateDto logUploadStateDto = new Gson().fromJson(respons, LogUploadStateDto.class);
                // An uploaded log sets the state text, the cloud score converted to text and the
                // upload date.
                if (logUploadStateDto.getLogUploadState()) {
                    taskResultVoList.get(i).setLogUploadState("已上传");
                    taskResultVoList.get(i).setLogLatestScore(String.valueOf(logUploadStateDto.getLogLatestScore()));
                    taskResultVoList.get(i).setLogUploadDate(logUploadStateDto.getLogUploadDate());
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    Date supportDate = simpleDateFormat.parse("2018-08-03 00:00:00");
                    // Reasons are tested in order and the first match wins. First, a task whose
                    // end-state text is not COMPLETED's text. Next, a task created before a fixed
                    // cutoff date. Then, a blank serial number. A completed, recent task that has
                    // a serial number is marked as not uploaded.
                    if (!taskResultVoList.get(i).getTaskEndState().equals(TaskState.COMPLETED.getText())) {
                        taskResultVoList.get(i).setLogUploadState("巡检未正常结束");
                    } else if (taskResultVoList.get(i).getTaskCreatedDate().getTime() < supportDate
                            .getTime()) {
                        taskResultVoList.get(i).setLogUploadState("日志过早暂不支持");
                    } else if (StringUtils.isBlank(taskResultVoList.get(i).getSerialNumber())) {
                        taskResultVoList.get(i).setLogUploadState("序列号为空");
                    } else {
                        taskResultVoList.get(i).setLogUploadState("未上传");
                    }
                }
            } catch (IOException e) {
                // Failures are handled per row: the row gets a network error or an unknown error
                // text and the loop moves on to the next row.
                LOGGER.error("无法连接网络", e);
                taskResultVoList.get(i).setLogUploadState("无法连接网络");
            } catch (Exception e) {
                LOGGER.error("未知错误！", e);
                taskResultVoList.get(i).setLogUploadState("未知错误");
            }
        }
    }

    /**
     * 创建历史表格进度
     */
    private HBox createHistoryTableProgressCell(TaskPackageHistoryVo taskPackageHistoryVo) {
        // For a scheduled package the dispatcher has not started, it returns only the planned
        // start time as MM-dd HH:mm followed by the run label. Otherwise it returns a percent
        // label and a bar bound to the row's progress properties, plus a cancel button.
        if (Objects.isNull(taskPackageHistoryVo)) {
            return null;
        }

        /**
         *  返回定时的巡检的预计开始时间文本
         */
        LocalDateTime scheduleTime = taskPackageHistoryVo.getsheduleTime();
        if (TaskPackageType.SCHEDULED.equals(taskPackageHistoryVo.getType())) {
            boolean isRun = TaskDispatcher.getInstance().scheduleTaskPackageIsRun(taskPackageHistoryVo.getId());
            if (!isRun) {
                Duration duration = Duration.between(LocalDateTime.now(), scheduleTime);
                duration.abs().getSeconds();
                DateTimeFormatter format = DateTimeFormatter.ofPattern("MM-dd HH:mm");
                String time = scheduleTime.format(format);

                HBox scheduleBox = new HBox();
                Label label = new Label(time + " 执行");
                label.setStyle("-fx-text-fill:#5599f4");
                scheduleBox.getChildren().addAll(label);
                scheduleBox.setAlignment(Pos.CENTER);
                return scheduleBox;

            }
        }
        HBox progressBox = new HBox();
        Label progressLbl = new Label("0%");
        NumberStringConverter converter = new NumberStringConverter();
        // The label starts at 0%, but the binding replaces that with the row's progress text
        // straight away.
        progressLbl.textProperty().bind(taskPackageHistoryVo.progressTextProperty());
        progressLbl.setStyle("-fx-text-fill:#5599f4");
        JFXProgressBar jfxBar = new JFXProgressBar();
        jfxBar.setPrefWidth(80.0);
        jfxBar.setPrefHeight(5.0);
        // progress is a fraction from 0 to 1. toTaskPackageVo divides the dispatcher's percent by
        // 100, so 45 becomes 0.45.
        jfxBar.progressProperty().bind((taskPackageHistoryVo.progressProperty()));

        JFXButton cancleBtn = new JFXButton("\uf00d");
        cancleBtn.getStyleClass().addAll("font-awesome");
        cancleBtn.setStyle("-fx-text-fill:#f25555");
        // The package is cancelled on a background thread while the row is marked CANCELING at
        // once. From the next draw, the operate buttons and the checkbox are disabled for it and
        // the state column shows the CANCELING text.
        cancleBtn.setOnAction(event -> {
            ThreadUtils.run(() -> {
                TaskDispatcher.getInstance().cancelTaskPackage(taskPackageHistoryVo.getId());
            });
            taskPackageHistoryVo.setState(TaskPackageState.CANCELING);
            taskDetailTableView.refresh();
        });
        progressBox.getChildren().addAll(progressLbl, jfxBar, cancleBtn);
        progressBox.setAlignment(Pos.CENTER);
        progressBox.setSpacing(5.0);
        progressBox.setAlignment(Pos.CENTER);
        return progressBox;
    }

    /**
     * 创建历史记录表格操作
     */
    private HBox createHistoryTableOperateCell(TaskPackageHistoryVo taskPackageHistoryVo) {
        // Builds upload, report, log and delete buttons for one package. All four are disabled
        // while the package is PROGRESS or CANCELING. A scheduled package that has not started,
        // which toTaskPackageVo also marks PROGRESS, gets its delete button enabled again so the
        // pending schedule can be removed.
        if (Objects.isNull(taskPackageHistoryVo)) {
            return null;
        }
        HBox operateBox = new HBox();

        JFXButton uploadBtn = new JFXButton("\uf0ee");
        uploadBtn.setTooltip(new Tooltip("上传日志"));
        uploadBtn.getStyleClass().addAll("font-awesome", "icon");
        uploadBtn.setCursor(Cursor.HAND);
        uploadBtn.setOnAction(event -> {
            // Upload first checks that the task directory exists and generates logs when none
            // exist, then sends them.
            uploadLogData(taskPackageHistoryVo.getId());
            String id = "pctool/com.prirarix.pctool.inspect/task-list/upload-log";
            String auditLog = "用户在健康巡检列表处上传日志";
            statService.func(id, auditLog);
        });

        JFXButton reportBtn = new JFXButton("\uf1c2");
        reportBtn.setTooltip(new Tooltip("查看报告"));
        reportBtn.getStyleClass().addAll("font-awesome", "icon");
        reportBtn.setCursor(Cursor.HAND);
        reportBtn.setOnAction(event -> {
            createAllReport(taskPackageHistoryVo.getId());
            String id = "pctool/com.prirarix.pctool.inspect/task-list/check-report";
            String auditLog = "用户在健康巡检列表处查看报告";
            statService.func(id, auditLog);
        });

        JFXButton logBtn = new JFXButton("\uf0f6");
        logBtn.setTooltip(new Tooltip("查看日志"));
        logBtn.getStyleClass().addAll("font-awesome", "icon");
        logBtn.setCursor(Cursor.HAND);
        logBtn.setOnAction(event -> {
            openLogDirAndValidateLogs(taskPackageHistoryVo.getId());
            String id = "pctool/com.prirarix.pctool.inspect/task-list/check-log";
            String auditLog = "用户在健康巡检列表处查看日志";
            statService.func(id, auditLog);
        });

        JFXButton delBtn = new JFXButton("\uf1f8");
        delBtn.setTooltip(new Tooltip("删除巡检记录"));
        delBtn.setCursor(Cursor.HAND);
        delBtn.getStyleClass().addAll("font-awesome", "icon");
        delBtn.setOnAction(event -> {
            // On confirm, the record is deleted, its row removed and both lower tables cleared,
            // whether or not this package was the one shown. Any schedule for the package is
            // dropped, and select-all is reset when the table is now empty.
            DialogUtils.confirmWithCallback("删除确认", "确定删除此记录？", result -> {
                JFXAlert dialog = (JFXAlert) result;
                taskPackageHistoryService.clearTask(taskPackageHistoryVo.getId());
                historyTableView.getItems().remove(taskPackageHistoryVo);
                taskDetailTableView.getItems().clear();
                ruleResuleTableViewCol.getItems().clear();
                TaskDispatcher.getInstance().removeScheduleTaskPackage(taskPackageHistoryVo.getId());
                String auditMsg = MessageFormat.format("用户点击删除了任务名称为：{0} 的巡检记录",
                        taskPackageHistoryVo.getTaskName());
                statService.func("pctool/com.prirarix.pctool.inspect/task-list/delete-task", auditMsg);
                if ((historyTableView.getItems().size() == 0) && checkBoxWithSelectAll.isSelected()) {
                    checkBoxWithSelectAll.setSelected(false);
                }
                dialog.close();
            });
        });
        operateBox.getChildren().addAll(uploadBtn, reportBtn, logBtn, delBtn);
        operateBox.setAlignment(Pos.CENTER);
        operateBox.setSpacing(15);
        if (TaskPackageState.PROGRESS.equals(taskPackageHistoryVo.getState())
                || TaskPackageState.CANCELING.equals(taskPackageHistoryVo.getState())) {
            uploadBtn.setDisable(true);
            reportBtn.setDisable(true);
            logBtn.setDisable(true);
            delBtn.setDisable(true);
        }
        boolean isRun = TaskDispatcher.getInstance().scheduleTaskPackageIsRun(taskPackageHistoryVo.getId());
        if (TaskPackageType.SCHEDULED.equals(taskPackageHistoryVo.getType()) && (!isRun)) {
            delBtn.setDisable(false);
        }
        return operateBox;
    }

    private void openLogDirAndValidateLogs(String taskPackageId) {
        // Runs off the FX thread. It stops if the package's tasks directory is gone. Otherwise it
        // opens the logs directory; when no logs exist it generates them first and opens the
        // directory only from the generation callback.
        ThreadUtils.run(() -> {
            if (!runBeforeValidate(taskPackageId)) {
                return;
            }
            boolean hasLogFlag = logService.checkHasLog(taskPackageId);
            if (!hasLogFlag) {
                createLogs(taskPackageId, result -> openLogDir(taskPackageId));
            } else {
                openLogDir(taskPackageId);
            }
        });
    }

    private void openLogDir(String taskPackageId) {
        // Opens the package's logs folder under the task-packages directory, the same folder
        // createLogs writes into.
        File packageDir = new File(InspectPathUtilsExt.getTaskPackagesDir() + "/" + taskPackageId);
        RuntimeUtils.openDir(new File(packageDir + "/logs"));
    }

    /**
     * 初始化规则结果表
     */
    private void initRuleResultTable() {
        // Result-type cells show coloured text from ruleResultTypeRender, operate cells show a
        // details button built from the row item, and all other columns use the generic binding.
        ObservableList<TableColumn<RuleResultVo, ?>> observableList = ruleResuleTableViewCol.getColumns();
        for (TableColumn<RuleResultVo, ?> columnItem : observableList) {
            if ("ruleResultType".equals(columnItem.getId())) {
                TableColumn<RuleResultVo, RuleResultType> col = ((TableColumn<RuleResultVo, RuleResultType>) columnItem);
                col.setCellFactory(column -> new TableCell<RuleResultVo, RuleResultType>() {
                    @Override
                    protected void updateItem(RuleResultType item, boolean empty) {
                        super.updateItem(item, empty);
                        if ((item == null) || empty) {
                            setText(null);
                            setStyle("");
                            setGraphic(null);
                        } else {
                            Text type = ruleResultTypeRender(item);
                            setGraphic(type);
                            setAlignment(Pos.CENTER);
                        }
                    }
                });
                col.setCellValueFactory((new PropertyValueFactory<>(columnItem.getId())));
            } else if ("operate".equals(columnItem.getId())) {
                TableColumn<RuleResultVo, String> col = (TableColumn<RuleResultVo, String>) columnItem;
                col.setCellFactory(column -> new TableCell<RuleResultVo, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        RuleResultVo ruleResultVo = (RuleResultVo) getTableRow().getItem();
                        if (ruleResultVo == null) {
                            setGraphic(null);
                            return;
                        }
                        HBox operateBox = createRuleResultOperate(ruleResultVo);
                        setGraphic(operateBox);
                    }
                });
            } else {
                TableUtils.bindingProperty(columnItem);
            }
        }
    }

    /**
     * 规则结果类型渲染
     */
    private Text ruleResultTypeRender(RuleResultType ruleResultType) {
        // Colours the result text: OK is green, RISK orange, PROBLEM red and TO_BE_CONFIRMED
        // goldenrod. Any other type keeps the default fill.
        Text type = new Text(ruleResultType.getText());
        type.getStyleClass().add("de-sai-hei-bold");
        switch (ruleResultType) {
            case OK:
                type.setFill(Color.GREEN);
                break;
            case RISK:
                type.setFill(Color.ORANGE);
                break;
            case PROBLEM:
                type.setFill(Color.RED);
                break;
            case TO_BE_CONFIRMED:
                type.setFill(Color.GOLDENROD);
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * 创建规则结果操作
     */
    private HBox createRuleResultOperate(RuleResultVo ruleResultVo) {
        // The details button opens the rule-detail dialog through loader2, then passes its
        // controller the task chosen in the detail table together with this rule row. The
        // controller is read after the open call, so it belongs to this dialog.
        HBox operateBox = new HBox();

        JFXButton checkBtn = new JFXButton("\uf022");
        operateBox.getChildren().addAll(checkBtn);
        checkBtn.setCursor(Cursor.HAND);
        checkBtn.getStyleClass().addAll("font-awesome", "icon");
        checkBtn.setOnAction(event -> {
            DialogUtils.infoWithFxmlAndCallback(loader2, "检查项详情",
                    "platform:/plugin/com.prirarix.pctool.inspect/fxml/rule-detail.fxml",
                    (result -> {
                        result.close();
                    }));
            ((RuleDetailController) loader2.getController()).update(selectTaskResultVo, ruleResultVo);
            String id = "pctool/com.prirarix.pctool.inspect/task-list/result-detail/look-detail";
            String auditLog = "用户点击查看巡检结果详情";
            statService.pv(id, auditLog);
        });
        operateBox.setAlignment(Pos.CENTER);
        return operateBox;
    }

    private String getFieldValueByFieldName(String fieldName, Object object) {
        try {
            Field field = object.getClass().getField(fieldName);
            return (String) field.get(object);
        } catch (Exception e) {
            return null;
        }
    }
    // -----------------------------------------bottom--------------------------------------------------

    private void initTaskDetailTable() {
        // Binds the task columns and gives the id column numeric ordering. It also loads rule
        // results when a task is selected and adds Alt+D to open the command echo of the selected
        // task.
        taskDetailTableView.getStyleClass().add("table-view-noSplitLine");
        ObservableList<TableColumn<TaskResultVo, ?>> observableList = taskDetailTableView.getColumns();
        for (TableColumn<TaskResultVo, ?> columnItem : observableList) {
            if (columnItem.getId().equals("taskEndState")) {
                taskDetailTableStateColumnBinding(columnItem);
            } else {
                if (columnItem.getId().equals("taskId")) {
                    columnItem = taskIdComparator(columnItem);
                }
                TableUtils.bindingProperty(columnItem);
            }
        }

        // Rule results are fetched on a background thread. The callback fills the rule table and
        // opens the side panel the same way the toggle does: style 'open', right arrow, width 505,
        // divider at 0.8. selectTaskResultVo is set immediately, before the fetch returns.
        taskDetailTableView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldSelection, newSelection) -> {
                    if (newSelection != null) {
                        ThreadUtils.runWithCallBack(() -> {
                            List<RuleResultVo> ruleResultVoList = inspectService
                                    .showRuleResult(newSelection);
                            return ruleResultVoList;
                        }, result -> {
                            List<RuleResultVo> ruleResultVoList = (List<RuleResultVo>) result;
                            ruleResuleTableViewCol.setItems(FXCollections.observableList(ruleResultVoList));
                            toggleBtn.getStyleClass().clear();
                            toggleBtn.getStyleClass().add("open");
                            ImageView imageView = (ImageView) toggleBtn.lookup(".arrow");
                            Image image1 = new Image("/image/arrow-right.png");
                            imageView.setImage(image1);
                            resultDetail.setText("结果详情");
                            ruleResuleTableViewCol.setPrefWidth(505);
                            resultPane.setDividerPositions(0.8);
                        });
                        selectTaskResultVo = newSelection;
                        String id2 = "pctool/com.prirarix.pctool.inspect/task-list/task-detail/click-task";
                        String auditLog2 = "用户点击任务详情列表";
                        statService.func(id2, auditLog2);
                    }
                });

        taskDetailTableView.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent keyEvent) {
                // The key event is consumed so the table does not also handle Alt+D. The task is
                // looked up live in the dispatcher by package id and task id.
                if (keyEvent.isAltDown() && keyEvent.getCode() == KeyCode.D) {
                    keyEvent.consume();
                    TaskResultVo taskResultVo = taskDetailTableView.getSelectionModel().getSelectedItem();
                    AbstractTask task = TaskDispatcher.getInstance().getTask(taskResultVo.getTaskPackageId(),
                            taskResultVo.getTaskId());
                    openCommandEchoDialog(task);
                }
            }
        });

    }

    private TableColumn<TaskResultVo, String> taskIdComparator(TableColumn<TaskResultVo, ?> columnItem) {
        // Compares ids as integers, so 9 sorts before 10, whereas string order would put 10 first.
        // An id that is not a number throws NumberFormatException during sorting.
        TableColumn<TaskResultVo, String> col = (TableColumn<TaskResultVo, String>) columnItem;
        col.setComparator(new Comparator<String>() {
            @Override
            public int compare(String t1, String t2) {
                Integer id1 = Integer.parseInt(t1);
                Integer id2 = Integer.parseInt(t2);
                return id1.compareTo(id2);
            }
        });
        return col;
    }

    private void openCommandEchoDialog(AbstractTask task) {
        // Does nothing unless the debug preference is on and the task is an OnlineTask.
        boolean isDebug = SystemPreferenceUtils.getPctoolDebug();
        if (!isDebug) {
            return;
        }

        if (task instanceof OnlineTask) {
            OnlineTask onlineTask = (OnlineTask) task;
            StringProperty echoProperty = new SimpleStringProperty();
            // Every 500 ms the echo text is replaced by the task's debug output on the FX thread.
            // Closing the dialog with its button cancels this polling.
            ScheduledFuture<?> future = ThreadUtils.scheduleAtFixedRate(() -> {
                Platform.runLater(() -> {
                    echoProperty.set(onlineTask.getDebugOutput().toString());
                });
            }, 0, 500, TimeUnit.MILLISECONDS);
            JFXButton okBtn = DialogUtils.createYesButton("关闭");
            List<JFXButton> btnList = new ArrayList<>();
            btnList.add(okBtn);
            JFXAlert<Void> dialog = DialogUtils.openWithFxmlAndBtns(loader, "回显命令",
                    "platform:/plugin/com.prirarix.pctool.basic/fxml/command-echo.fxml", btnList);
            // The controller is read after openWithFxmlAndBtns has loaded the FXML. It is then
            // bound to the echo property that the polling job keeps updating.
            CommandEchoController echoController = loader.getController();
            echoController.bindEcho(echoProperty);
            okBtn.setOnAction(event -> {
                dialog.close();
                future.cancel(true);
            });
            // Setting the text once here fills the dialog without waiting for the first scheduled
            // update.
            echoProperty.set(onlineTask.getDebugOutput().toString());
        }
    }

    private void taskDetailTableStateColumnBinding(TableColumn<TaskResultVo, ?> columnItem) {
        // The cell item is the task's end-state text, compared with the TaskState texts. ACTIVE
        // shows a progress cell and CANCELLING shows orange text. ABORTED shows red text with an
        // icon whose tooltip is the abort reason, or the unknown-reason text when the reason is
        // blank. COMPLETED is blue and CANCELED is gray.
        TableColumn<TaskResultVo, String> col = (TableColumn<TaskResultVo, String>) columnItem;
        col.setCellFactory(column -> new TableCell<TaskResultVo, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if ((item == null) || empty) {
                    setText(null);
                    setStyle("");
                    setGraphic(null);
                } else {
                    TaskResultVo taskResultVo = (TaskResultVo) getTableRow().getItem();
                    if (taskResultVo == null) {
                        return;
                    }

                    Text text = new Text(item);
                    text.getStyleClass().add("de-sai-hei-bold");
                    if (TaskState.ACTIVE.getText().equals(item)) {
                        HBox progressBox = createTaskDetailTableProgressCell(taskResultVo);
                        setGraphic(progressBox);
                    } else if (TaskState.CANCELLING.getText().equals(item)) {
                        text.setFill(Color.ORANGE);
                        setGraphic(text);
                    } else if (TaskState.ABORTED.getText().equals(item)) {
                        HBox abortedBox = new HBox();
                        Label exclamationLbl = new Label("\uf06a");
                        if (StringUtils.isBlank(taskResultVo.getTaskAbortReason())) {
                            exclamationLbl.setTooltip(new Tooltip("未知原因"));
                        } else {
                            exclamationLbl.setTooltip(new Tooltip(taskResultVo.getTaskAbortReason()));
                        }
                        exclamationLbl.getStyleClass().add("font-awesome");
                        exclamationLbl.setTextFill(Color.rgb(242, 87, 86));
                        text.setFill(Color.rgb(242, 87, 86));
                        abortedBox.getChildren().addAll(text, exclamationLbl);
                        abortedBox.setSpacing(5.0);
                        abortedBox.setAlignment(Pos.CENTER);
                        setGraphic(abortedBox);
                    } else {
                        if (TaskState.COMPLETED.getText().equals(item)) {
                            text.setFill(Color.rgb(85, 153, 244));
                        } else if (TaskState.CANCELED.getText().equals(item)) {
                            text.setFill(Color.GRAY);
                        }
                        setGraphic(text);
                    }
                    setAlignment(Pos.CENTER);
                }
            }
        });
        col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
    }

    private HBox createTaskDetailTableProgressCell(TaskResultVo taskResultVo) {
        if (Objects.isNull(taskResultVo)) {
            return null;
        }
        HBox progressBox = new HBox();
        Label progressLbl = new Label("0%");
        progressLbl.setStyle("-fx-text-fill:#5599f4");
        // The label and the bar are bound to the task row's progress properties, so they follow
        // the updates from updateTableData without being redrawn.
        progressLbl.textProperty().bind(taskResultVo.progressTextProperty());
        JFXProgressBar jfxBar = new JFXProgressBar();
        jfxBar.setPrefWidth(80.0);
        jfxBar.progressProperty().bind(taskResultVo.progressProperty());
        JFXButton cancleBtn = new JFXButton("\uf00d");
        cancleBtn.getStyleClass().addAll("font-awesome");
        cancleBtn.setStyle("-fx-text-fill:#f25555");
        // Cancels this task inside the currently selected package, which is the one the detail
        // table shows, then marks the row CANCELLING and redraws it. updateTableData or the
        // task-end event later overwrites that text with the real state.
        cancleBtn.setOnAction(event -> {
            TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
            TaskDispatcher.getInstance().cancelTask(taskPackageHistoryVo.getId(), taskResultVo.getTaskId());
            taskResultVo.setTaskEndState(TaskState.CANCELLING.getText());
            taskDetailTableView.refresh();
        });
        progressBox.getChildren().addAll(progressLbl, jfxBar, cancleBtn);
        progressBox.setSpacing(5.0);
        progressBox.setAlignment(Pos.CENTER);
        return progressBox;
    }

    private HBox createHistoryOperateCell(TaskPackageHistoryVo taskPackageHistoryVo) {
        if (Objects.isNull(taskPackageHistoryVo)) {
            return null;
        }
        HBox operateBox = new HBox();
        JFXButton reportBtn = new JFXButton("\uf040");
        reportBtn.getStyleClass().addAll("font-awesome");
        JFXButton logBtn = new JFXButton("\uf040");
        logBtn.getStyleClass().addAll("font-awesome");
        JFXButton delBtn = new JFXButton("\uf040");
        delBtn.getStyleClass().addAll("font-awesome");
        operateBox.getChildren().addAll(reportBtn, logBtn, delBtn);
        operateBox.setAlignment(Pos.CENTER);
        return operateBox;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // 读取登录用户的历史记录，去掉仍在执行中的任务包
        List<TaskPackageHistoryVo> taskPackageHistoryVoList = new ArrayList<>();
        // Only DEVICE, FILE, SCHEDULED and SERIAL packages are loaded from storage.
        TaskPackageType[] types = new TaskPackageType[]{TaskPackageType.DEVICE, TaskPackageType.FILE,
                TaskPackageType.SCHEDULED, TaskPackageType.SERIAL};
        List<TaskPackageHistory> historyList = taskPackageHistoryService.selectAllWithLoginUser(types);
        taskPackageHistoryVoList = EntityUtils.toVo(historyList);
        List<TaskPackage> taskPackageList = TaskDispatcher.getInstance().getTaskPackages();
        List<String> idList = taskPackageHistoryVoList.stream().map(p -> p.getId()).collect(Collectors.toList());
        // A package still held by the dispatcher is dropped here because appendToHistoryTableView
        // adds it back as a live row. For example, stored A, B and C with B running leaves A and
        // C.
        for (TaskPackage taskPackage : taskPackageList) {
            if (idList.contains(taskPackage.getTaskPackageId())) {
                TaskPackageHistoryVo taskPackageHistoryVo = taskPackageHistoryVoList.stream()
                        .filter(p -> p.getId().equals(taskPackage.getTaskPackageId())).findFirst().get();
                taskPackageHistoryVoList.remove(taskPackageHistoryVo);
            }
        }
        ObservableList<TaskPackageHistoryVo> historyObservableList = FXCollections.observableArrayList(taskPackageHistoryVoList);
        // The contents are replaced in place, so the table's binding to historyListProperty stays
        // intact.
        historyListProperty.clear();
        historyListProperty.addAll(historyObservableList);
        TableUtils.autoResizeColumns(historyTableView);
    }

    private void initListener() {
        // Loads the quality-map view with loader and shows it in contentPane. A load failure is
        // only logged.
        qualityInsepectMap.setOnMouseClicked(event -> {
            try {
                StackPane stackPane = FxmlLoaderUtils.load(loader,
                        "platform:/plugin/com.prirarix.pctool.inspect/fxml/task/quality-inspect-map.fxml");
                FxmlLoaderUtils.show(contentPane, stackPane);
                String id = "pctool/com.prirarix.pctool.inspect/quality-map";
                String auditLog = "用户在健康巡检页面打开实施质量检查地图";
                statService.pv(id, auditLog);
            } catch (Exception e) {
                LOGGER.error("打开质检地图失败", e);
            }
        });

        // Switches the rule panel according to the toggle's style class. 'open' collapses it: left
        // arrow, empty title, width 0, divider at 5.0. Any other class expands it: right arrow,
        // title, width 505, divider at 0.8.
        toggleBtn.setOnMouseClicked(event -> {
            Node node = (Node) event.getSource();

            if (node.getStyleClass().contains("open")) {
                // closed
                node.getStyleClass().clear();
                node.getStyleClass().add("close");
                ImageView imageView = (ImageView) node.lookup(".arrow");
                Image image1 = new Image("/image/arrow-left.png");
                imageView.setImage(image1);
                resultDetail.setText("");
                ruleResuleTableViewCol.setPrefWidth(0);
                resultPane.setDividerPositions(5.0);
            } else {
                // open
                node.getStyleClass().clear();
                node.getStyleClass().add("open");
                ImageView imageView = (ImageView) node.lookup(".arrow");
                Image image1 = new Image("/image/arrow-right.png");
                imageView.setImage(image1);
                resultDetail.setText("结果详情");
                resultDetail.getStyleClass().add("de-sai-hei-bold");
                ruleResuleTableViewCol.setPrefWidth(505);
                resultPane.setDividerPositions(0.8);
            }
        });

        // Any change in the split pane's width collapses the rule panel again by pushing the
        // divider past the end, without changing the toggle's style class.
        resultPane.widthProperty().addListener(event -> resultPane.setDividerPositions(5.0));

        // When a user logs in, all three tables are emptied and the history is reloaded for that
        // user.
        eventBroker.subscribe("eventbus/userLogin", new org.osgi.service.event.EventHandler() {
            @Override
            public void handleEvent(org.osgi.service.event.Event event) {
                // 清空所有表格
                historyTableView.getItems().clear();
                taskDetailTableView.getItems().clear();
                ruleResuleTableViewCol.getItems().clear();
                // 重新加载
                initData();
            }
        });
    }

    private void refreshTaskPackage() {
        // initData reloads stored history without the running packages, then
        // appendToHistoryTableView puts the running ones back on top, so the two calls must run in
        // this order. The select-all box is then cleared.
        initData();
        appendToHistoryTableView();
        checkBoxWithSelectAll.setSelected(false);
        statService.func("pctool/com.prirarix.pctool.inspect/refresh", "用户在健康巡检页面点击刷新按钮");
    }

    private void deleteTaskPackage() {
        // After confirmation, deletes every ticked package that is neither PROGRESS nor CANCELING;
        // any other ticked rows are kept without a message. If nothing qualifies, it only shows a
        // warning.
        List<TaskPackageHistoryVo> historyVoList = historyListProperty.get().stream().filter(p -> p.isCheckBox()
                && !TaskPackageState.PROGRESS.equals(p.getState()) && !TaskPackageState.CANCELING.equals(p.getState()))
                .collect(Collectors.toList());
        if (historyVoList.size() > 0) {
            DialogUtils.confirmWithCallback("删除确认", "确定删除选中的记录？", result -> {
                JFXAlert dialog = (JFXAlert) result;
                List<String> idList = historyVoList.stream().map(p -> p.getId()).collect(Collectors.toList());
                taskPackageHistoryService.clearTaskByIdList(idList);
                idList.forEach(id -> TaskDispatcher.getInstance().removeScheduleTaskPackage(id));
                historyTableView.getItems().removeAll(historyVoList);
                TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
                // taskPackageCurrentSelectItem never returns null. With no current package, this
                // compares against an empty placeholder and leaves the lower tables unchanged.
                if (idList.contains(taskPackageHistoryVo.getId())) {
                    taskDetailTableView.getItems().clear();
                    ruleResuleTableViewCol.getItems().clear();
                }
                if ((historyTableView.getItems().size() == 0) && checkBoxWithSelectAll.isSelected()) {
                    checkBoxWithSelectAll.setSelected(false);
                }
                String auditMsg = MessageFormat.format("用户勾选删除了{0}条巡检记录", idList.size());
                statService.func("pctool/com.prirarix.pctool.inspect/delete-task", auditMsg);
                dialog.close();
            });
        } else {
            DialogUtils.warn("请勾选要删除的设备！");
        }
    }

    private void openOnlineDailog() {
        // Opens the online config dialog with makeInspectLoader. Its confirm button passes the
        // dialog to configOnlineTaskPackage, which leaves it open on invalid input.
        DialogUtils.infoWithFxmlAndCallback(makeInspectLoader, "新建巡检", "开始巡检",
                "platform:/plugin/com.prirarix.pctool.inspect/fxml/task/online-inspect-config.fxml",
                (result) -> {
                    configOnlineTaskPackage(result);
                });
        String id = "inspect-page/top-menu/online-inspect-btn";
        String auditLog = "健康巡检页/顶部菜单/点击新建在线巡检";
        statService.pv(id, auditLog);
    }

    private void openOfflineDailog() {
        // The start button validates the form, shows a loading mask and creates the file
        // inspection on a background thread. A validation or creation error leaves the dialog open
        // and shows a message. The mask is closed in either case, and only on success is the new
        // running package added to the table and the dialog closed.
        JFXAlert<Void> dialog = DialogUtils.openWithFxml(offlineInspectLoader, "文件巡检",
                "platform:/plugin/com.prirarix.pctool.inspect/fxml/task/offline-inspect.fxml");
        OfflineInspectController offlineInspectController = (OfflineInspectController) offlineInspectLoader.getController();
        String id = "pctool/com.prirarix.pctool.inspect/add-inspect-task/offline-task";
        String auditLog = "用户选择了文件巡检进入 文件巡检 页面";
        statService.pv(id, auditLog);
        offlineInspectController.getStartInspectBtn().setOnAction(event -> {
            try {
                offlineInspectController.formValidate();
            } catch (PctoolException e2) {
                DialogUtils.info(e2.getMessage());
                return;
            }
            LoadingUtils.show("任务创建中，请稍侯...", offlineInspectController.getOfflineInspectPane());
            ThreadUtils.run(() -> {
                try {
                    List<String> logPathList = offlineInspectController.getLogPathList();
                    offlineInspectService.createOfflineInspect(offlineInspectController.getTaskPackageConfigDto(),
                            offlineInspectController.getCustomName(), logPathList);
                    String idString = "pctool/com.prirarix.pctool.inspect/add-inspect-task/offline-task/start-task";
                    statService.func(idString, "文件巡检任务开始执行");
                } catch (PctoolException e) {
                    LOGGER.error("离线巡检创建错误：", e);
                    DialogUtils.error(e.getMessage());
                    return;
                } finally {
                    LoadingUtils.close(offlineInspectController.getOfflineInspectPane());
                }
                Platform.runLater(() -> {
                    appendToHistoryTableView();
                    dialog.hide();
                    dialog.close();
                });
            });
        });
        String id2 = "inspect-page/top-menu/offline-inspect-btn";
        String auditLog2 = "健康巡检页/顶部菜单/点击新建文件巡检";
        statService.pv(id2, auditLog2);
    }

    private void configOnlineTaskPackage(JFXAlert<Void> choiceDialog) {
        // Reads the config from the controller and looks up the customer combo and the task-name
        // field by id inside the dialog. Any failure shows a message and returns with the dialog
        // still open. The chosen customer name is stored in the shared context before
        // DeviceChooseView is built with that context.
        StackPane makeInspectPane = (StackPane) choiceDialog.getDialogPane().lookup("#mainPane");
        OnlineInspectConfigController makeInspectController = (OnlineInspectConfigController) makeInspectLoader
                .getController();
        TaskPackageConfigDto taskPackageConfigDto;
        try {
            taskPackageConfigDto = makeInspectController.getTaskPackageConfigDto();
        } catch (PctoolException e1) {
            DialogUtils.error(e1.getMessage());
            return;
        }
        JFXComboBox<String> customoerCombo = (JFXComboBox<String>) makeInspectPane.lookup("#customerCombo");
        String customerName = customoerCombo.getSelectionModel().getSelectedItem();
        if (StringUtils.isBlank(customerName)) {
            DialogUtils.info("请先选择客户");
            return;
        }
        context.set("customerName", customerName);
        JFXTextField onlineTaskName = ((JFXTextField) makeInspectPane.lookup("#onlineTaskName"));
        String taskName = onlineTaskName.getText();
        if (StringUtils.isBlank(taskName)) {
            DialogUtils.info("请输入巡检任务名");
            return;
        }
        DeviceChooseView chooseView = new DeviceChooseView(context);
        JFXAlert<Void> dialog = DialogUtils.confirmWithCallback(
                "选择巡检设备", chooseView, "完成", Modality.WINDOW_MODAL,
                result -> {
                    JFXAlert dialog2 = (JFXAlert) result;
                    onlineInspect(choiceDialog, taskPackageConfigDto, dialog2, chooseView);
                });
        // The device dialog's second button is relabelled as a back step.
        JFXButton cancelBtn = ((JFXButton) dialog.getDialogPane().lookup(".secondBtn"));
        cancelBtn.setText("上一步");
        String id = "pctool/com.prirarix.pctool.inspect/add-inspect-task/online-task";
        String auditLog = "用户选择了在线巡检进入 选择巡检设备 页面";
        statService.pv(id, auditLog);
    }

    private void appendToHistoryTableView() {
        // Inserts dispatcher packages that have no row yet at the top, then makes the first
        // inserted one current and loads its detail. For example, if the dispatcher holds A and B
        // and the table already has A, B is added at index 0 and selected. When nothing is new,
        // the selection is unchanged.
        List<TaskPackageHistoryVo> runningList = toTaskPackageVo(
                TaskDispatcher.getInstance().getTaskPackages());
        Iterator<TaskPackageHistoryVo> iterator = runningList.iterator();
        while (iterator.hasNext()) {
            TaskPackageHistoryVo runningItem = iterator.next();
            boolean exist = historyTableView.getItems().stream().filter(p -> p.getId().equals(runningItem.getId()))
                    .count() > 0;
            if (exist) {
                iterator.remove();
            }
        }
        historyListProperty.addAll(0, runningList);
        if (runningList.size() > 0) {
            currentSelectTaskPackageHistoryVo = runningList.get(0);
            historyTableView.getSelectionModel().select(currentSelectTaskPackageHistoryVo);
            TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
            initDetailTableData(taskPackageHistoryVo);
        }
    }

    private void onlineInspect(JFXAlert<Void> choiceDialog, TaskPackageConfigDto taskPackageConfigDto,
                               JFXAlert<Void> onlineDialog, DeviceChooseView chooseView) {
        // Adds the chosen devices to a task package. On PctoolException it shows the message and
        // keeps both dialogs open; otherwise it shows the new package and closes the device and
        // config dialogs.
        List<DeviceVo> deviceVoList;
        try {
            deviceVoList = chooseView.getChooseList();
            inspectService.addToTaskPackage(taskPackageConfigDto, deviceVoList);
        } catch (PctoolException e) {
            DialogUtils.info(e.getMessage());
            return;
        }
        appendToHistoryTableView();
        onlineDialog.hide();
        choiceDialog.hide();
        onlineDialog.close();
        choiceDialog.close();
    }

    /**
     * 定时刷新任务表格
     */
    private void refreshTaskTablePeriodically() {
        // Runs first after 200 ms and then every 500 ms.
        ThreadUtils.scheduleAtFixedRate(() -> {
            updateTableData();
        }, 200, 500, TimeUnit.MILLISECONDS);
    }

    private void updateTableData() {
        // Runs on the FX thread. For every dispatcher package that already has a row, it copies
        // the fresh snapshot into that row. For the current package it also copies each task's
        // state text and progress into the matching detail row. Packages without a row are skipped
        // until appendToHistoryTableView adds them.
        Platform.runLater(() -> {
            List<TaskPackage> taskPackageList = TaskDispatcher.getInstance().getTaskPackages();
            List<TaskPackageHistoryVo> runningList = toTaskPackageVo(taskPackageList);
            for (int i = 0; i < runningList.size(); i++) {
                TaskPackageHistoryVo runnintitem = runningList.get(i);
                Optional<TaskPackageHistoryVo> optianl = historyTableView.getItems().stream()
                        .filter(p -> p.getId().equals(runnintitem.getId())).findFirst();
                if (optianl.isPresent()) {
                    TaskPackageHistoryVo historyVo = optianl.get();
                    // The row's tick and state are set on the snapshot first. After the copy, both
                    // objects hold the user's tick and the state the page set, such as CANCELING,
                    // instead of the PROGRESS that toTaskPackageVo gives every snapshot.
                    runnintitem.setCheckBox(historyVo.isCheckBox());
                    runnintitem.setState(historyVo.getState());
                    BeanUtilsExt.copyProperties(historyVo, runnintitem);
                    // 判断是否需要更新任务列表
                    if ((currentSelectTaskPackageHistoryVo != null)
                            && currentSelectTaskPackageHistoryVo.getId().equals(historyVo.getId())) {
                        List<AbstractTask> taskList = historyVo.getTaskItems();
                        for (int j = 0; j < taskList.size(); j++) {
                            AbstractTask task = taskList.get(j);
                            Optional<TaskResultVo> taskOptional = taskDetailTableView.getItems().stream()
                                    .filter(p -> p.getTaskId().equals(task.getTaskId())).findFirst();
                            if (taskOptional.isPresent()) {
                                TaskResultVo taskResultVo = taskOptional.get();
                                taskResultVo.setTaskEndState(task.getState().getText());
                                taskResultVo.setProgress(task.getProgress());
                                taskDetailTableView.refresh();
                            }
                        }
                    }
                }
            }
        });
    }

    private List<TaskPackageHistoryVo> toTaskPackageVo(List<TaskPackage> taskPackageList) {
        // Builds a new row object for each dispatcher package, marks it PROGRESS and converts
        // progress from 0–100 to a fraction from 0 to 1.
        List<TaskPackageHistoryVo> taskPackageHistoryVoList = new ArrayList<>();
        taskPackageList.forEach(taskPackage -> {
            TaskPackageHistoryVo taskPackageHistoryVo = new TaskPackageHistoryVo();
            taskPackageHistoryVo.setId(taskPackage.getTaskPackageId());
            taskPackageHistoryVo.setTaskName(taskPackage.getTaskPackageName());
            taskPackageHistoryVo.setTaskCount(taskPackage.getTaskCount());
            taskPackageHistoryVo.setAbortedTaskCount(taskPackage.getAbortedTaskCount());
            taskPackageHistoryVo.setType(taskPackage.getTaskPackageType());
            taskPackageHistoryVo.setBeginTime(taskPackage.getBeginTime());
            taskPackageHistoryVo.setEndTime(taskPackage.getEndTime());
            taskPackageHistoryVo.setElapsedSeconds(taskPackage.getElapsedSeconds());
            taskPackageHistoryVo.setProgress(Double.valueOf(taskPackage.getProgress()) / 100);
            taskPackageHistoryVo.setState(TaskPackageState.PROGRESS);
            taskPackageHistoryVo.setTaskItems(taskPackage.getTaskItems());
            taskPackageHistoryVo.setsheduleTime(taskPackage.getSheduleTime());
            taskPackageHistoryVoList.add(taskPackageHistoryVo);
        });
        return taskPackageHistoryVoList;
    }

    private void taskEventHandle() {
        // Handler object whose @Subscribe methods receive the events. It is registered under a
        // fixed key, which preDestroy uses to unregister it.
        taskEventHandler = new Object() {
            @Subscribe
            public void handleTaskPackageBeginEvent(TaskPackageBeginEvent event) {
                historyTableView.refresh();
                taskDetailTableView.refresh();
                LOGGER.info("{}任务包开始事件", event.getTaskPackageId());
            }

            @Subscribe
            public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
                // The final state and its persistence are handled first, on the thread that posted
                // the event. Only the row update, the table refresh and the detail reload are
                // passed to the FX thread.
                TaskPackage taskPackage = handleTaskPackageEnd(event.getTaskPackage());
                Platform.runLater(() -> {
                    Optional<TaskPackageHistoryVo> optional = historyTableView.getItems().stream()
                            .filter(p -> p.getId().equals(taskPackage.getTaskPackageId())).findFirst();
                    if (optional.isPresent()) {
                        TaskPackageHistoryVo historyVo = optional.get();
                        // The row takes the final state chosen in handleTaskPackageEnd, then the
                        // history table and the current package's detail are redrawn.
                        historyVo.setState(taskPackage.getState());
                    }
                    historyTableView.refresh();
                    TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
                    initDetailTableData(taskPackageHistoryVo);
                });
                PluginLoaderUtils.cleanup();
                LOGGER.info("{}任务包结束事件", taskPackage.getTaskPackageId());
            }

            @Subscribe
            public void handleTaskEndEvent(TaskEndEvent event) {
                TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
                // Only events for the package shown in the detail table are handled. The matching
                // row is set to the event's end state and reason with progress at 100, and the
                // detail is then reloaded.
                if (event.getTaskPackageId().equals(taskPackageHistoryVo.getId())) {
                    Platform.runLater(() -> {
                        Optional<TaskResultVo> optional = taskResultVoListProperty.stream()
                                .filter(p -> p.getTaskId().equals(event.getTaskId()))
                                .findFirst();
                        if (optional.isPresent()) {
                            TaskResultVo taskResultVo = optional.get();
                            taskResultVo.setTaskEndState(event.getTaskEndState().getText());
                            taskResultVo.setTaskAbortReason(event.getAbortReason());
                            taskResultVo.setProgress(100);
                        }
                        initDetailTableData(taskPackageHistoryVo);
                    });
                }
                LOGGER.info("{}->{}任务结束事件", event.getTaskPackageId(), event.getTaskId());
            }
        };
        EventBusUtils.register("com.prirarix.pctool.inspect.taskEventHandler", taskEventHandler);
    }

    private TaskPackage handleTaskPackageEnd(TaskPackage taskPackage) {
        // Removes the package from the dispatcher so the periodic refresh stops touching its row,
        // then sets its final state. CANCEL stays CANCEL; otherwise any aborted task gives
        // COMPLETED_WITH_DIRTY (for example 2 of 10 aborted), and none gives COMPLETED. Packages
        // that were not cancelled also get logs generated and, when online, an offer to upload
        // them.
        TaskDispatcher.getInstance().removeTaskPackage(taskPackage.getTaskPackageId());
        if (taskPackage.getState().equals(TaskPackageState.CANCEL)) {
            taskPackage.setState(TaskPackageState.CANCEL);
        } else {
            if (taskPackage.getAbortedTaskCount() > 0) {
                taskPackage.setState(TaskPackageState.COMPLETED_WITH_DIRTY);
            } else {
                taskPackage.setState(TaskPackageState.COMPLETED);
            }
            // 自动生成日志
            createLogs(taskPackage.getTaskPackageId(), null);
            // The upload offer appears only when NetUtils.verfyOnlineTips passes. Confirming runs
            // uploadLogData for this package.
            if (NetUtils.verfyOnlineTips()) {
                Platform.runLater(() -> {
                    DialogUtils.confirmWithCallback("确认", "巡检任务已完成，是否需要上传日志到云端？", result -> {
                        JFXAlert dialog = (JFXAlert) result;
                        uploadLogData(taskPackage.getTaskPackageId());
                        dialog.close();
                    });
                });
            }
        }

        TaskPackageHistory entity = EntityUtils.toEntiry(taskPackage);
        // The final state is saved here, so initData shows it after a refresh or a restart of the
        // page.
        taskPackageHistoryService.saveOrUpdate(entity);
        return taskPackage;
    }

    private TaskPackageHistoryVo taskPackageCurrentSelectItem() {
        // Never returns null: with no current package it returns a new empty object, so callers
        // can read its id without a null check.
        if (currentSelectTaskPackageHistoryVo == null) {
            return new TaskPackageHistoryVo();
        } else {
            return currentSelectTaskPackageHistoryVo;
        }
    }

    private void uploadLogData(String taskPackageId) {
        // Stops with an error dialog when the tasks directory is gone. Otherwise it uploads right
        // away if logs exist, or after createLogs finishes when they do not.
        if (!runBeforeValidate(taskPackageId)) {
            return;
        }
        // 检查是否有日志存在
        boolean hasLogFlag = false;
        hasLogFlag = logService.checkHasLog(taskPackageId);
        if (!hasLogFlag) {
            // 自动生成日志
            createLogs(taskPackageId, result -> {
                // 上传
                uploadLog(taskPackageId);
            });
        } else {
            // 上传
            uploadLog(taskPackageId);
        }
    }

    public void uploadLog(String taskPackageId) {
        // Runs only when the online check passes. A Task walks every directory under tasks and
        // uploads a zipped copy of each task's client log with its upload data as JSON. Progress
        // is shown in a dialog that closes after the task has run.
        if (!NetUtils.verfyOnlineTips()) {
            return;
        }

        File packageDir = new File(
                InspectPathUtilsExt.getTaskPackagesDir() + "/" + taskPackageId);
        File tasksDir = new File(packageDir + "/tasks");
        List<String> errorList = new ArrayList<>();
        Task<Void> task = new Task<Void>() {
            protected Void call() throws Exception {
                // tasksDir must exist when this runs; uploadLogData checks that before calling
                // uploadLog.
                int total = tasksDir.list().length;
                int currentCount = 0;
                updateTitle("日志上传");
                updateProgress(currentCount, total);
                for (File taskDir : tasksDir.listFiles()) {
                    if (isCancelled()) {
                        updateMessage("取消中...");
                        break;
                    }
                    try {
                        MultipartRequest multipart = new MultipartRequest(InspectProperties.LOG_UPLOAD_URL, "utf-8");
                        LogUploadDataDto logUploadData = logService
                                .getUploadData(taskDir.getAbsolutePath());
                        // Directories for which getUploadData returns null are passed over without
                        // sending a request.
                        if (logUploadData != null) {
                            String logPath = logUploadData.getInspectData().getClientLogPath();
                            File zipFile = new File(logPath + ".zip");
                            CompressUtil.compressFile(new File(logPath), zipFile);
                            multipart.addFilePart("logFile", zipFile);
                            Gson gson = new Gson();
                            multipart.addFormField("logUploadData", gson.toJson(logUploadData));
                            // A missing serial number is recorded for the final summary, but the
                            // log is still sent.
                            if (StringUtils.isBlank(logUploadData.getInspectData().getDeviceSerialNumber())) {
                                errorList.add("设备IP【" + logUploadData.getInspectData().getDeviceIp() + "】"
                                        + "设备名为：【" + logUploadData.getInspectData().getDeviceName() + "】  日志没有序列号，无法上传！");
                            }
                            multipart.finish();
                            // The temporary zip next to the log is removed after each send.
                            FileUtils.deleteQuietly(zipFile);
                        }
                    } catch (IOException exp) {
                        String errorMsg = "";
                        // A message containing 500 or 404 is reported as a server error; anything
                        // else is reported as a connection error. Rethrowing ends the loop, so the
                        // task fails and the remaining directories are not sent. Other exceptions
                        // are recorded and the loop continues.
                        if (exp.getMessage().contains("500") || exp.getMessage().contains("404")) {
                            errorMsg = "服务器处理发生错误！";
                        } else {
                            errorMsg = "无法与服务器建立连接，请检查网络";
                        }
                        LOGGER.error(errorMsg, exp);
                        errorList.add(errorMsg);
                        DialogUtils.error(errorMsg);
                        throw new RuntimeException();
                    } catch (Exception exp) {
                        errorList.add("日志上传发生错误！" + exp.getMessage());
                        LOGGER.error("日志上传发生错误！", exp);
                    }
                    updateMessage("已上传日志数        " + currentCount + "/" + total);
                    updateProgress(currentCount++, total);
                }
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                updateMessage("日志上传完成");
                // All collected messages are joined into one error dialog. The current package's
                // detail is then reloaded, so its upload-state column is looked up again.
                if (errorList.size() > 0) {
                    String errorStr = String.join("\r\n", errorList);
                    DialogUtils.errorWithText("上传完成，部分日志上传失败，原因如下：\n" + errorStr);
                } else {
                    DialogUtils.info("日志上传成功！");
                }
                initDetailTableData(currentSelectTaskPackageHistoryVo);
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                updateMessage("取消中...");
            }

            @Override
            protected void failed() {
                super.failed();
                updateMessage("日志上传失败!");
            }
        };
        JFXAlert<Void> jfxDialog = DialogUtils.progress("日志上传", loader2, task);
        ThreadUtils.runWithCallBack(task, (result) -> {
            jfxDialog.close();
        });
    }

    public boolean runBeforeValidate(String taskPackageId) {
        // Returns true only when the tasks folder of this package exists under the task-packages
        // directory. Otherwise it shows an error dialog and returns false.
        File packageDir = new File(InspectPathUtilsExt.getTaskPackagesDir() + "/" + taskPackageId);
        File tasksDir = new File(packageDir + "/tasks");
        if (!tasksDir.exists()) {
            DialogUtils.error("任务包文件不存在，请确认是否被删除！！！");
            return false;
        }
        return true;
    }

    public void createLogs(String taskPackageId,
                           ThreadUtils.CallbackWhenTaskFinished<Object> callbackWhenTaskFinished) {
        // Creates the logs directory, then creates one log per task directory in a background
        // Task. The progress dialog is opened on the FX thread. Once the task has run, the dialog
        // is closed and the callback, when not null, is called with null.
        File packageDir = new File(
                InspectPathUtilsExt.getTaskPackagesDir() + "/" + taskPackageId);
        Task<Void> task = new Task<Void>() {
            protected Void call() throws Exception {
                File tasksDir = new File(packageDir + "/tasks");
                File logsFile = new File(packageDir + "/logs");
                logsFile.mkdirs();
                int total = tasksDir.list().length;
                int currentCount = 0;
                updateTitle("日志生成");
                for (File taskDir : tasksDir.listFiles()) {
                    if (isCancelled()) {
                        updateMessage("取消中...");
                        break;
                    }
                    // logService.createLog receives each task directory's absolute path.
                    logService.createLog(taskDir.getAbsolutePath());
                    updateMessage("已生成日志数        " + currentCount + "/" + total);
                    updateProgress(currentCount++, total);
                }
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                updateMessage("日志创建完成");
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                updateMessage("取消中...");
            }
        };

        Platform.runLater(() -> {
            JFXAlert<Void> jfxDialog = DialogUtils.progress("巡检日志生成", loader2, task);
            ThreadUtils.runWithCallBack(task, (result) -> {
                jfxDialog.close();
                if (callbackWhenTaskFinished != null) {
                    callbackWhenTaskFinished.taskFinished(null);
                }
            });
        });
    }

    public void createAllReport(String taskPackageId) {
        // Starts the rule, per-task and summary report tasks only when the reports directory is
        // missing or empty, so existing reports are reused. openDir follows immediately, without
        // waiting for the tasks started here.
        Platform.runLater(() -> {
            File packageDir = new File(
                    InspectPathUtilsExt.getTaskPackagesDir() + "/" + taskPackageId);
            File reportsDir = new File(packageDir + "/reports");
            File tasksDir = new File(packageDir + "/tasks");
            if (!reportsDir.exists() || (reportsDir.listFiles().length == 0)) {
                createRuleReport(tasksDir, reportsDir);
                createGenerateRepotr(tasksDir, reportsDir);
                createGatherReport(tasksDir, reportsDir);
            }
            RuntimeUtils.openDir(reportsDir);
        });
    }

    /**
     * 生产全部详细登记 != 汇总
     */
    public void createGenerateRepotr(File tasksDir, File reportsDir) {
        // Writes one report for each task directory that has both task-result.xml and
        // rule-result.xml, named by reportService. Directories missing either file, or whose name
        // cannot be derived, are skipped. A report that fails to generate is logged and still
        // counted in the progress.
        if (!reportsDir.exists()) {
            reportsDir.mkdir();
        }
        Task<Void> task = new Task<Void>() {
            protected Void call() throws Exception {
                int total = tasksDir.list().length;
                int currentCount = 0;
                updateTitle("生成汇总报告");
                updateProgress(currentCount, total);
                for (File taskDir : tasksDir.listFiles()) {
                    if (isCancelled()) {
                        updateMessage("取消中...");
                        break;
                    }
                    File taskResultFile = new File(taskDir + "/task-result.xml");
                    File ruleResultFile = new File(taskDir + "/rule-result.xml");
                    if (!taskResultFile.exists() || !ruleResultFile.exists()) {
                        continue;
                    }
                    // 生成报告的合法文件名
                    String fileName = "";
                    try {
                        fileName = reportService.generateFileName(taskResultFile);
                    } catch (Exception exp1) {
                        LOGGER.error("生成报告文件名失败", exp1);
                        continue;
                    }

                    // 生成报告
                    try {
                        File docFile = new File(reportsDir + "/" + fileName);
                        // oladReportService writes the document; reportService only supplied its
                        // file name.
                        oladReportService.gernerateReport(taskResultFile, ruleResultFile, docFile);
                    } catch (Exception exp2) {
                        LOGGER.error("生成报告失败", exp2);
                    }
                    updateMessage("汇总报告生成数        " + currentCount + "/" + total);
                    updateProgress(currentCount++, total);
                }
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                updateMessage("生成汇总报告完成");
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                updateMessage("取消中...");
            }

            @Override
            protected void failed() {
                super.failed();
                updateMessage("生成汇总报告失败!");
            }
        };
        JFXAlert<Void> jfxDialog = DialogUtils.progress("汇总报告生成", loader2, task);
        ThreadUtils.runWithCallBack(task, (result) -> {
            jfxDialog.close();
        });
    }

    /**
     * 批量报告，为1个总文件
     */
    public void createGatherReport(File tasksDir, File reportsDir) {
        // Writes one summary document covering all task directories. An error is logged and the
        // task still ends as succeeded.
        if (!reportsDir.exists()) {
            reportsDir.mkdir();
        }
        Task<Void> task = new Task<Void>() {
            protected Void call() throws Exception {
                int total = tasksDir.list().length;
                int currentCount = 0;
                updateTitle("生成汇总报告");
                updateProgress(currentCount, total);
                String fileName = "汇总报告.doc";
                // 生成报告
                try {
                    File docFile = new File(reportsDir + "/" + fileName);
                    oladReportService.gernerateSummaryReport(tasksDir, "/task-result.xml",
                            "/rule-result.xml", docFile);
                } catch (Exception exp2) {
                    LOGGER.error("汇总报告生成失败", exp2);
                }
                updateMessage("汇总报告生成数        " + currentCount + "/" + total);
                updateProgress(currentCount++, total);
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                updateMessage("生成汇总报告完成");
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                updateMessage("取消中...");
            }

            @Override
            protected void failed() {
                super.failed();
                updateMessage("生成汇总报告失败!");
            }
        };
        JFXAlert<Void> jfxDialog = DialogUtils.progress("汇总报告生成", loader2, task);
        ThreadUtils.runWithCallBack(task, (result) -> {
            jfxDialog.close();
        });
    }

    public void createRuleReport(File tasksDir, File reportsDir) {
        // When tasks contains a deviceInfo file, its first line is skipped and each later line
        // leads to one rule summary call. The part after the first '*' is split on commas, and
        // each non-empty key:value entry keeps its value; for example, g*a:1,b:2, gives [1, 2]. A
        // line that does not fit this form ends processing through the catch, which only logs.
        // Without the file, one summary is built over all task directories.
        if (!reportsDir.exists()) {
            reportsDir.mkdir();
        }
        Task<Void> task = new Task<Void>() {
            protected Void call() throws Exception {
                int total = tasksDir.list().length;
                int currentCount = 0;
                updateTitle("生成规则汇总报告");
                updateProgress(currentCount, total);
                String fileName = "规则汇总报告.doc";
                BufferedReader br = null;
                InputStreamReader reader = null;
                // 生成报告
                try {
                    File docFile = new File(reportsDir + "/" + fileName);
                    if (new File(tasksDir.getPath() + "/deviceInfo").exists()) {
                        File file = new File(tasksDir.getPath() + "/deviceInfo");
                        reader = new InputStreamReader(new FileInputStream(file));
                        br = new BufferedReader(reader);
                        String line = "";
                        // 第一行不参与处理
                        line = br.readLine();
                        // 一次读入一行数据
                        while (line != null) {
                            line = br.readLine();
                            if (line == null) {
                                break;
                            }
                            final String[] ss = (line.split("\\*")[1]).split(",");
                            final List<String> deviceList = new ArrayList<>(1);
                            // 按逗号拆分
                            for (final String device : ss) {
                                if (!device.equals("")) {
                                    final String[] deviceStr = device.split(":");
                                    deviceList.add(deviceStr[1]);
                                }

                            }
                            oladReportService.gernerateRoleSummaryReportByH3C(deviceList,
                                    "/task-result.xml", "/rule-result.xml", docFile);
                        }
                    } else {
                        oladReportService.gernerateSummaryReportByH3C(tasksDir,
                                "/task-result.xml", "/rule-result.xml", docFile);
                    }

                } catch (Exception exp2) {
                    LOGGER.error("规则报告生成失败", exp2);
                } finally {
                    // Both readers are closed even when parsing fails.
                    if (br != null) {
                        br.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                }
                updateMessage("已生成报告数        " + currentCount + "/" + total);

                updateProgress(currentCount++, total);
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                updateMessage("生成规则汇总报告完成");
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                updateMessage("取消中...");
            }

            @Override
            protected void failed() {
                super.failed();
                updateMessage("生成规则汇总报告失败!");
            }
        };
        JFXAlert<Void> jfxDialog = DialogUtils.progress("规则汇总报告生成", loader2, task);
        ThreadUtils.runWithCallBack(task, (result) -> {
            jfxDialog.close();
        });
    }

    @PreDestroy
    public void preDestroy() {
        // Unregisters with the same key used in taskEventHandle, so the page stops receiving task
        // events.
        EventBusUtils.unregister("com.prirarix.pctool.inspect.taskEventHandler", taskEventHandler);
    }
}
