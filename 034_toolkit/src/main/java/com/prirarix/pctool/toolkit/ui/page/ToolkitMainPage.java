/*
 * Builds and drives a JavaFX page that lists tools in category sections beside a left navigation
 * menu, and lets the user download, install, open and link them. On postAction the server tool
 * list is fetched on a worker thread and each entry becomes a tile through createAllToolBox; if
 * the fetch fails or returns an empty list, the built-in calculators and the locally recorded
 * installs are drawn instead. A downloadable tile has an action button whose node id carries its
 * state, and doAction reads that id to start, cancel, resume or install. Installs unpack zip or 7z
 * archives, or run an exe, inside the download directory, then record the launch program and
 * rewire the tile icon. Maps keyed by tool id hold download tasks, progress dialogs and open
 * built-in windows, and node changes made from workers are posted with Platform.runLater.
 */
package com.prirarix.pctool.toolkit.ui.page;

import com.google.common.io.Files;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXPopup;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.pctool.basic.entity.Toolkit;
import com.prirarix.pctool.basic.entity.enums.ToolkitType;
import com.prirarix.pctool.basic.service.ToolkitService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.service.downloader.CloudDownloadTask;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.misc.downloader.DownloadManager;
import com.prirarix.pctool.common.misc.downloader.DownloadTask;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskState;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskType;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadFileCheckedEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadFileCheckedEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEventListener;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.base.BasePage;
import com.prirarix.pctool.common.ui.component.dialog.DialogParam;
import com.prirarix.pctool.common.ui.component.dialog.DialogType;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.framework.util.io.SevenZUtils;
import com.prirarix.pctool.common.util.io.ZipUtils;
import com.prirarix.pctool.common.util.lang.StringUtilsExt;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import cn.hutool.core.net.URLEncoder;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.ipv6.util.Ipv6Utils;
import com.prirarix.pctool.logcollect.service.LogCollectService;
import com.prirarix.pctool.poe.util.PoeWebViewUtils;
import com.prirarix.pctool.power.util.PowerWebViewUtils;
import com.prirarix.pctool.toolkit.bridge.service.ControlAppService;
import com.prirarix.pctool.toolkit.config.misc.TaskDispatcher;
import com.prirarix.pctool.toolkit.config.ui.component.dialog.ConfigDialogUtils;
import com.prirarix.pctool.toolkit.config.util.ConfigPaneUtils;
import com.prirarix.pctool.toolkit.diff.service.DiffToolkitService;
import com.prirarix.pctool.toolkit.dto.ToolkitDto;
import com.prirarix.pctool.toolkit.entity.enums.ToolSource;
import com.prirarix.pctool.toolkit.robot.service.RobotService;
import com.prirarix.pctool.toolkit.service.ToolBoxService;
import com.prirarix.pctool.toolkit.subnet.util.SubNetUtils;
import com.prirarix.pctool.toolkit.ui.controller.AuthToolContext;
import com.prirarix.pctool.toolkit.util.CompareUtils;
import com.prirarix.pctool.toolkit.util.ToolkitPathUtilsExt;

import io.jfxcef.web.ChromeWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton-scoped page, so its maps keyed by tool id are shared by every tile it builds.
 * postAction reads searchBox, minetoolPane, addMyTool and menuBox, which only initUi creates, so
 * initUi must run before postAction.
 */
@Singleton
public class ToolkitMainPage extends BasePage {

    /**
     * 界面元素声明
     */
    private GridPane gridPane;
    /**
     * Five column constraints are added in this order: a fixed 140-wide menu column, two
     * zero-width columns, the content column with a preferred width of 1000, and a fixed 20-wide
     * right gutter. The content column is index 3, which is where searchBox and toolScrollPane are
     * placed.
     */
    private ColumnConstraints menuColumn;
    private ColumnConstraints hiddenColumn;
    private ColumnConstraints hiddenColumn2;
    private ColumnConstraints contentColumn;
    private ColumnConstraints rightGutterColumn;
    /**
     * Six rows are added in this order: a fixed 30-high header, two zero-height rows, the
     * top-aligned content row at index 3 that holds toolScrollPane, a fixed 20-high footer, and an
     * unconstrained bottom row.
     */
    private RowConstraints headerRow;
    private RowConstraints hiddenRow;
    private RowConstraints hiddenRow2;
    private RowConstraints contentRow;
    private RowConstraints footerRow;
    private RowConstraints bottomRow;

    /**
     * Holds the six menu entries in display order. initListener casts every child to HBox and
     * derives icon and section ids from each child's id, so only HBoxes with ids of the form
     * <name>HBox may be added here.
     */
    private VBox menuBox;

    /**
     * Menu entry ids end in HBox, and the click handler builds file names from them by text
     * replacement, e.g. alltoolHBox gives /image/alltool.png for the plain icon and
     * /image/alltool_selected.png for the selected one. Renaming an id therefore also requires
     * renaming the matching image resources.
     */
    private HBox alltoolHBox;
    private ImageView alltoolIcon;
    private Label alltoolLabel;

    /**
     * For the four category entries and minetoolHBox, refreshBoxStatus turns the id into section
     * ids, e.g. usualtoolHBox gives usualtoolBox for the title row and usualtoolPane for the tile
     * pane. Those section fields must keep ids that match.
     */
    private HBox usualtoolHBox;
    private ImageView usualtoolIcon;
    private Label usualtoolLabel;

    private HBox devicetoolHBox;
    private ImageView devicetoolIcon;
    private Label devicetoolLabel;

    private HBox inspecttoolHBox;
    private ImageView inspecttoolIcon;
    private Label inspecttoolLabel;

    private HBox producttoolHBox;
    private ImageView producttoolIcon;
    private Label producttoolLabel;

    private HBox minetoolHBox;
    private ImageView minetoolIcon;
    private Label minetoolLabel;

    /**
     * Holds the search field and button. postAction hides it, but the Enter and click handlers
     * wired in initListener still call searchText.
     */
    private HBox searchBox;
    private HBox searchInputBox;
    private TextField driveSearch;
    private JFXButton imgSearch;

    /**
     * Content area. refreshBoxStatus finds the section title rows and tile panes by looking up
     * their ids inside this pane, so the sections must stay descendants of it.
     */
    private ScrollPane toolScrollPane;

    private VBox toolListBox;

    /**
     * Placed first in toolListBox with a preferred height of 0. The tile builders below add tiles
     * to the category panes, not to this pane.
     */
    private FlowPane allToolPane;

    private HBox usualtoolBox;
    private Label usualtoolTitle;
    private Line usualtoolLine;

    /**
     * The four category panes receive tiles according to ToolkitDto.getShowClassified():
     * usualTool, deviceTool, inspectTool or productTool. Any other value builds the tile but adds
     * it to no pane, so it is never shown.
     */
    private FlowPane usualtoolPane;

    private HBox devicetoolBox;
    private Label devicetoolTitle;
    private Line devicetoolLine;

    private FlowPane devicetoolPane;

    private HBox inspecttoolBox;
    private Label inspecttoolTitle;
    private Line inspecttoolLine;

    private FlowPane inspecttoolPane;

    private HBox producttoolBox;
    private Label producttoolTitle;
    private Line producttoolLine;

    /**
     * Besides the server tiles tagged productTool, createLinkTool adds three fixed link tiles to
     * this pane. Those link tiles have no .toolTitle label, so searchText leaves them visible.
     */
    private FlowPane producttoolPane;

    private HBox minetoolBox;
    private Label minetoolTitle;
    private Line minetoolLine;

    /**
     * Holds the user's own tools followed by addMyTool. refresh clears the pane, adds addMyTool
     * first, and then createMineToolBox inserts each tile at index 0. For records [A, B] the pane
     * ends as [B, A, add], so the add button always stays last.
     */
    private FlowPane minetoolPane;

    /**
     * Clicking this image opens the add-tool dialog (handler in initListener). A user who is not
     * logged in gets the login dialog instead.
     */
    private ImageView addMyTool;

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolkitMainPage.class);

    /**
     * 工具下载目录
     */
    private File toolDir = new File(ToolkitPathUtilsExt.getDownloadDir().getPath());

    /**
     * 工具图标目录
     */
    private File toolIconDir = new File(ToolkitPathUtilsExt.getToolIconDir().getPath());


    /**
     * A local FXMLLoader instance handed to the dialog helpers that load FXML: the progress
     * dialog, batch configuration, log collection, the support device list and the add-tool form.
     */
    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private UserService userService;

    @Inject
    private ToolkitService toolkitService;

    /**
     * Used only in registerEvent, to subscribe to the user login topic.
     */
    @Inject
    private IEventBroker eventBroker;


    /**
     * 工具详情弹出内容
     */
    private StackPane toolDetail;
    /* 弹出提示框 */
    JFXPopup detailPopup;
    /* 工具箱进度 */
    private Map<String, JFXAlert<Void>> progressMap = new HashMap<>();

    /**
     * Records page views (pv) and function events (func) with an id path and an audit message, for
     * opening, downloading, linking, adding and deleting tools.
     */
    @Inject
    private StatService statService;

    @Inject
    private ToolBoxService toolBoxService;

    @Inject
    private RobotService robotService;
    @Inject
    private LogCollectService logCollectService;

    @Inject
    private ControlAppService bridgeAppService;

    /**
     * Open built-in tool windows keyed by tool id. A click on a built-in tile whose id is present
     * brings the existing window to the front instead of opening a second one. Each entry is
     * removed in that dialog's close-request handler, but only once the close is allowed.
     */
    private Map<String, JFXAlert<Void>> buildInToolMap = new HashMap<>();

    /**
     * 获取工具箱列表地址
     */
    private final String SERVER_URL = CommonProperties.BASE_URL + "//anno//api//tk";

    /**
     * 下载信息
     */
    private Map<String, DownloadTask> taskMap = new HashMap<String, DownloadTask>();

    /**
     * Static descriptors of the built-in tools that can be drawn without the server list. Each map
     * supplies toolId, toolTitle and toolIcon, and every toolId must match a case in showTool, or
     * a click shows the update notice.
     */
    private static List<Map<String, String>> localToolData = new ArrayList<>();

    static {
        Map<String, String> subToolMap = new HashMap<>();
        subToolMap.put("toolId", "subcalc");
        subToolMap.put("toolTitle", "子网掩码计算器");
        subToolMap.put("toolIcon", "subCalc.png");

        Map<String, String> ipv6ToolMap = new HashMap<>();
        ipv6ToolMap.put("toolId", "ipv6");
        ipv6ToolMap.put("toolTitle", "ipv6计算器");
        ipv6ToolMap.put("toolIcon", "ipv6.png");

        localToolData.add(subToolMap);
        localToolData.add(ipv6ToolMap);
    }

    /**
     * Filled from localToolData by initLocalToolkit. It is drawn only when the server list comes
     * back empty or its fetch fails.
     */
    private List<ToolkitDto> localToolkitList = new ArrayList<>();


    /**
     * States of a tile's action button. initBtnStyle maps each state to a glyph, a tooltip and an
     * id suffix: _cancelLoad, _install or _continue, and no suffix for DOWNLOAD and UPDATE.
     * doAction reads only that suffix, so DOWNLOAD and UPDATE both start a fresh download.
     */
    private enum BTN_TYPE {
        DOWNLOAD, UPDATE, CANCEL, INSTALL, CONTINUE

    }

    /**
     * 初始化页面数据与监听
     */
    @Override
    public void postAction() {
        //文件目录不存在时创建目录
        if (!toolDir.exists()) {
            // The download directory must exist before any download target or unpack folder is
            // created under it.
            toolDir.mkdirs();
        }
        if (!toolIconDir.exists()) {
            toolIconDir.mkdirs();
        }
        // Keeps the search bar hidden from the start; its handlers are still wired in
        // initListener.
        searchBox.setVisible(false);

        // Taking minetoolPane out of layout means the hidden section reserves no space. It becomes
        // managed again only when refreshBoxStatus shows the 我的工具 section.
        minetoolPane.setManaged(false);
        // localToolkitList is filled here, before initData starts, because both fallback paths (an
        // empty result and a failed fetch) draw from it. initData itself returns as soon as the
        // fetch has been handed to a worker.
        initLocalToolkit();
        initData();
        initListener();

        registerEvent();

        // The mine-tool tiles are built on a later turn of the JavaFX thread, after the rest of
        // postAction has finished wiring the page.
        Platform.runLater(() -> {
            refresh();
        });

    }

    /**
     * 构建界面组件
     */
    public void initUi() {
        //构造组件实例
        gridPane = new GridPane();
        menuColumn = new ColumnConstraints();
        hiddenColumn = new ColumnConstraints();
        hiddenColumn2 = new ColumnConstraints();
        contentColumn = new ColumnConstraints();
        rightGutterColumn = new ColumnConstraints();
        headerRow = new RowConstraints();
        hiddenRow = new RowConstraints();
        hiddenRow2 = new RowConstraints();
        contentRow = new RowConstraints();
        footerRow = new RowConstraints();
        bottomRow = new RowConstraints();
        menuBox = new VBox();
        alltoolHBox = new HBox();
        alltoolIcon = new ImageView();
        alltoolLabel = new Label();
        usualtoolHBox = new HBox();
        usualtoolIcon = new ImageView();
        usualtoolLabel = new Label();
        devicetoolHBox = new HBox();
        devicetoolIcon = new ImageView();
        devicetoolLabel = new Label();
        inspecttoolHBox = new HBox();
        inspecttoolIcon = new ImageView();
        inspecttoolLabel = new Label();
        producttoolHBox = new HBox();
        producttoolIcon = new ImageView();
        producttoolLabel = new Label();
        minetoolHBox = new HBox();
        minetoolIcon = new ImageView();
        minetoolLabel = new Label();
        searchBox = new HBox();
        searchInputBox = new HBox();
        driveSearch = new TextField();
        imgSearch = new JFXButton();
        toolScrollPane = new ScrollPane();
        toolListBox = new VBox();
        allToolPane = new FlowPane();
        usualtoolBox = new HBox();
        usualtoolTitle = new Label();
        usualtoolLine = new Line();
        usualtoolPane = new FlowPane();
        devicetoolBox = new HBox();
        devicetoolTitle = new Label();
        devicetoolLine = new Line();
        devicetoolPane = new FlowPane();
        inspecttoolBox = new HBox();
        inspecttoolTitle = new Label();
        inspecttoolLine = new Line();
        inspecttoolPane = new FlowPane();
        producttoolBox = new HBox();
        producttoolTitle = new Label();
        producttoolLine = new Line();
        producttoolPane = new FlowPane();
        minetoolBox = new HBox();
        minetoolTitle = new Label();
        minetoolLine = new Line();
        minetoolPane = new FlowPane();
        addMyTool = new ImageView();

        //设置组件属性
        setAlignment(Pos.TOP_LEFT);
        // Fixed page size of 1366 x 733 with a light background. The scroll pane uses the same
        // background colour so the two blend.
        setAlignment(Pos.TOP_LEFT);
        setPrefHeight(733.0);
        setPrefWidth(1366.0);
        setStyle("-fx-background-color: #faf8f8;");

        menuColumn.setHgrow(Priority.SOMETIMES);
        menuColumn.setMaxWidth(140.0);
        menuColumn.setMinWidth(140.0);
        menuColumn.setPrefWidth(140.0);

        hiddenColumn.setHgrow(Priority.SOMETIMES);
        hiddenColumn.setMaxWidth(0);
        hiddenColumn.setMinWidth(0);
        hiddenColumn.setPrefWidth(0);

        hiddenColumn2.setHgrow(Priority.SOMETIMES);
        hiddenColumn2.setMaxWidth(0);
        hiddenColumn2.setMinWidth(0);
        hiddenColumn2.setPrefWidth(0);

        contentColumn.setHgrow(Priority.SOMETIMES);
        contentColumn.setMinWidth(10.0);
        contentColumn.setPrefWidth(1000.0);

        rightGutterColumn.setHgrow(Priority.SOMETIMES);
        rightGutterColumn.setMaxWidth(20.0);
        rightGutterColumn.setMinWidth(20.0);
        rightGutterColumn.setPrefWidth(20.0);

        headerRow.setMaxHeight(30.0);
        headerRow.setMinHeight(30.0);
        headerRow.setPrefHeight(30.0);
        headerRow.setVgrow(Priority.SOMETIMES);

        hiddenRow.setMaxHeight(0);
        hiddenRow.setMinHeight(0);
        hiddenRow.setPrefHeight(0);
        hiddenRow.setVgrow(Priority.SOMETIMES);

        hiddenRow2.setMaxHeight(0);
        hiddenRow2.setMinHeight(0);
        hiddenRow2.setPrefHeight(0);
        hiddenRow2.setVgrow(Priority.SOMETIMES);

        contentRow.setMinHeight(10.0);
        contentRow.setValignment(VPos.TOP);
        contentRow.setVgrow(Priority.SOMETIMES);

        footerRow.setMaxHeight(20.0);
        footerRow.setMinHeight(20.0);
        footerRow.setPrefHeight(20.0);
        footerRow.setVgrow(Priority.SOMETIMES);

        // menuBox sits at column 0, row 0 and spans two columns and five rows. Because the second
        // column has zero width and rows 1 and 2 have zero height, it fills the 140-wide strip
        // from the header down through the footer row.
        GridPane.setColumnSpan(menuBox, 2);
        GridPane.setRowSpan(menuBox, 5);
        GridPane.setVgrow(menuBox, Priority.SOMETIMES);
        menuBox.setId("menuBox");
        menuBox.setPrefHeight(200.0);
        menuBox.setPrefWidth(100.0);
        menuBox.setSpacing(10.0);
        menuBox.getStyleClass().add("navbarLeft");
        GridPane.setMargin(menuBox, new Insets(0.0, 0.0, 0.0, 0.0));

        alltoolHBox.setId("alltoolHBox");
        alltoolHBox.setAlignment(Pos.CENTER);
        alltoolHBox.setPrefHeight(39.0);
        alltoolHBox.setPrefWidth(200.0);
        alltoolHBox.setSpacing(10.0);
        alltoolHBox.setStyle("-fx-border-width: 0 0 0 3; -fx-border-color: transparent;");
        // The all-tools entry starts selected with the _selected icon. The menu click handler
        // later moves this style class and swaps the icons.
        alltoolHBox.getStyleClass().add("navHBox-selected");
        VBox.setMargin(alltoolHBox, new Insets(20.0, 0.0, 0.0, 0.0));

        alltoolIcon.setFitHeight(15.0);
        alltoolIcon.setFitWidth(15.0);
        alltoolIcon.setPickOnBounds(true);
        alltoolIcon.setPreserveRatio(true);
        alltoolIcon.setImage(new Image(
                this.getClass().getResource("/image/alltool_selected.png").toExternalForm()));

        alltoolLabel.getStyleClass().add("h3");
        alltoolLabel.setText("全部工具");
        alltoolLabel.setTextFill(Color.valueOf("#aaaaaa"));
        HBox.setMargin(alltoolLabel, new Insets(0.0, 0.0, 0.0, 0.0));
        alltoolLabel.setFont(new Font(16.0));

        usualtoolHBox.setId("usualtoolHBox");
        usualtoolHBox.setAlignment(Pos.CENTER_RIGHT);
        usualtoolHBox.setPrefHeight(35.0);
        usualtoolHBox.setPrefWidth(200.0);
        usualtoolHBox.setSpacing(10.0);
        usualtoolHBox.setStyle("-fx-border-width: 0 0 0 3; -fx-border-color: transparent;");

        usualtoolIcon.setFitHeight(15.0);
        usualtoolIcon.setFitWidth(15.0);
        usualtoolIcon.setPickOnBounds(true);
        usualtoolIcon.setPreserveRatio(true);
        usualtoolIcon.setImage(new Image(this.getClass().getResource("/image/usualtool.png").toExternalForm()));
        HBox.setMargin(usualtoolIcon, new Insets(0.0, 0.0, 0.0, 10.0));

        usualtoolLabel.getStyleClass().add("h4");
        usualtoolLabel.setText("常用工具");
        usualtoolLabel.setTextFill(Color.valueOf("#aaaaaa"));
        HBox.setMargin(usualtoolLabel, new Insets(0.0, 0.0, 0.0, 0.0));
        usualtoolLabel.setFont(new Font(14.0));
        VBox.setMargin(usualtoolHBox, new Insets(0.0, 0.0, 0.0, 0.0));
        usualtoolHBox.setPadding(new Insets(0.0, 22.0, 0.0, 0.0));

        devicetoolHBox.setId("devicetoolHBox");
        devicetoolHBox.setAlignment(Pos.CENTER_RIGHT);
        devicetoolHBox.setPrefHeight(35.0);
        devicetoolHBox.setPrefWidth(200.0);
        devicetoolHBox.setSpacing(10.0);
        devicetoolHBox.setStyle("-fx-border-width: 0 0 0 3; -fx-border-color: transparent;");

        devicetoolIcon.setFitHeight(15.0);
        devicetoolIcon.setFitWidth(15.0);
        devicetoolIcon.setPickOnBounds(true);
        devicetoolIcon.setPreserveRatio(true);
        devicetoolIcon.setImage(new Image(this.getClass().getResource("/image/devicetool.png").toExternalForm()));
        HBox.setMargin(devicetoolIcon, new Insets(0.0, 0.0, 0.0, 10.0));

        devicetoolLabel.getStyleClass().add("h4");
        devicetoolLabel.setText("设备管理");
        devicetoolLabel.setTextFill(Color.valueOf("#aaaaaa"));
        HBox.setMargin(devicetoolLabel, new Insets(0.0, 0.0, 0.0, 0.0));
        devicetoolLabel.setFont(new Font(14.0));
        VBox.setMargin(devicetoolHBox, new Insets(0.0, 0.0, 0.0, 0.0));
        devicetoolHBox.setPadding(new Insets(0.0, 22.0, 0.0, 0.0));

        inspecttoolHBox.setId("inspecttoolHBox");
        inspecttoolHBox.setAlignment(Pos.CENTER_RIGHT);
        inspecttoolHBox.setPrefHeight(35.0);
        inspecttoolHBox.setPrefWidth(200.0);
        inspecttoolHBox.setSpacing(10.0);
        inspecttoolHBox.setStyle("-fx-border-width: 0 0 0 3; -fx-border-color: transparent;");

        inspecttoolIcon.setFitHeight(15.0);
        inspecttoolIcon.setFitWidth(15.0);
        inspecttoolIcon.setPickOnBounds(true);
        inspecttoolIcon.setPreserveRatio(true);
        inspecttoolIcon.setImage(new Image(this.getClass().getResource("/image/inspecttool.png").toExternalForm()));
        HBox.setMargin(inspecttoolIcon, new Insets(0.0, 0.0, 0.0, 10.0));

        inspecttoolLabel.getStyleClass().add("h4");
        inspecttoolLabel.setText("巡检工具");
        inspecttoolLabel.setTextFill(Color.valueOf("#aaaaaa"));
        HBox.setMargin(inspecttoolLabel, new Insets(0.0, 0.0, 0.0, 0.0));
        inspecttoolLabel.setFont(new Font(14.0));
        inspecttoolHBox.setPadding(new Insets(0.0, 22.0, 0.0, 0.0));

        producttoolHBox.setId("producttoolHBox");
        producttoolHBox.setAlignment(Pos.CENTER_RIGHT);
        producttoolHBox.setPrefHeight(35.0);
        producttoolHBox.setPrefWidth(200.0);
        producttoolHBox.setSpacing(10.0);
        producttoolHBox.setStyle("-fx-border-width: 0 0 0 3; -fx-border-color: transparent;");

        producttoolIcon.setFitHeight(15.0);
        producttoolIcon.setFitWidth(15.0);
        producttoolIcon.setPickOnBounds(true);
        producttoolIcon.setPreserveRatio(true);
        producttoolIcon.setImage(new Image(this.getClass().getResource("/image/producttool.png").toExternalForm()));
        HBox.setMargin(producttoolIcon, new Insets(0.0, 0.0, 0.0, 10.0));

        producttoolLabel.getStyleClass().add("h4");
        producttoolLabel.setText("产品授权");
        producttoolLabel.setTextFill(Color.valueOf("#aaaaaa"));
        HBox.setMargin(producttoolLabel, new Insets(0.0, 0.0, 0.0, 0.0));
        producttoolLabel.setFont(new Font(14.0));
        producttoolHBox.setPadding(new Insets(0.0, 22.0, 0.0, 0.0));

        VBox.setMargin(producttoolHBox, new Insets(0.0, 0.0, 0.0, 0.0));

        minetoolHBox.setId("minetoolHBox");
        minetoolHBox.setAlignment(Pos.CENTER);
        minetoolHBox.setPrefHeight(39.0);
        minetoolHBox.setPrefWidth(200.0);
        minetoolHBox.setSpacing(10.0);
        minetoolHBox.setStyle("-fx-border-width: 0 0 0 3; -fx-border-color: transparent;");

        minetoolIcon.setFitHeight(15.0);
        minetoolIcon.setFitWidth(15.0);
        minetoolIcon.setPickOnBounds(true);
        minetoolIcon.setPreserveRatio(true);
        minetoolIcon.setImage(new Image(this.getClass().getResource("/image/minetool.png").toExternalForm()));

        minetoolLabel.getStyleClass().add("h3");
        minetoolLabel.setText("我的工具");
        minetoolLabel.setTextFill(Color.valueOf("#aaaaaa"));
        HBox.setMargin(minetoolLabel, new Insets(0.0, 0.0, 0.0, 0.0));
        minetoolLabel.setFont(new Font(16.0));

        // Placed in the content column, row 1, which is one of the zero-height rows.
        GridPane.setColumnIndex(searchBox, 3);
        GridPane.setRowIndex(searchBox, 1);
        searchBox.setId("searchBox");
        searchBox.setAlignment(Pos.TOP_RIGHT);
        searchBox.setPrefHeight(100.0);
        searchBox.setPrefWidth(200.0);

        searchInputBox.setAlignment(Pos.CENTER);
        searchInputBox.setMaxHeight(32.0);
        searchInputBox.setMaxWidth(400.0);
        searchInputBox.setMinWidth(200.0);
        searchInputBox.setPrefHeight(28.0);
        searchInputBox.setPrefWidth(400.0);
        searchInputBox.setStyle("-fx-border-color: #ddd; -fx-border-radius: 5; -fx-background-color: #fff; -fx-background-radius: 5;");

        driveSearch.setPrefHeight(26.0);
        driveSearch.setPrefWidth(653.0);
        driveSearch.setPromptText("搜索工具名");
        driveSearch.setStyle("-fx-border-width: 0; -fx-background-color: transparent; -fx-border-radius: 3;");
        driveSearch.getStyleClass().add("de-sai-hei");

        imgSearch.setStyle("-fx-pref-height: 25; -fx-pref-width: 25; -fx-padding: 0; -fx-font-size: 14; -fx-background-color: #fff; -fx-text-fill: black; -fx-min-width: 25; -fx-font-family: FontAweSome; -fx-effect: dropshadow(two-pass-box, #fff, 3px,0.8, 0, 0px);;");

        // The scroll pane fills the content cell. fitToWidth makes toolListBox take the viewport
        // width, so the flow panes wrap tiles to that width.
        GridPane.setColumnIndex(toolScrollPane, 3);
        GridPane.setRowIndex(toolScrollPane, 3);
        toolScrollPane.setId("toolScrollPane");
        toolScrollPane.setFitToWidth(true);
        toolScrollPane.setStyle("-fx-background-color: #faf8f8;");

        allToolPane.setId("allToolPane");
        allToolPane.setPrefHeight(0.0);
        allToolPane.setPrefWidth(1174.0);

        usualtoolBox.setId("usualtoolBox");
        usualtoolBox.setAlignment(Pos.CENTER_LEFT);
        usualtoolBox.setPrefHeight(22.0);
        usualtoolBox.getStyleClass().add("leftBorder");

        usualtoolTitle.setPrefHeight(15.0);
        usualtoolTitle.setPrefWidth(85.0);
        usualtoolTitle.getStyleClass().add("de-sai-hei");
        usualtoolTitle.setText("常用工具 ");
        usualtoolTitle.setTextFill(Color.valueOf("#333333"));
        HBox.setMargin(usualtoolTitle, new Insets(0.0, 0.0, 0.0, 10.0));

        HBox.setHgrow(usualtoolLine, Priority.ALWAYS);
        usualtoolLine.setEndX(4285.29296875);
        usualtoolLine.setEndY(0.21010446548461914);
        usualtoolLine.setStartX(3237.0);
        usualtoolLine.setStartY(0.2100960612297058);
        usualtoolLine.setStroke(Color.valueOf("#dbdbdb"));
        HBox.setMargin(usualtoolLine, new Insets(0.0, 0.0, 0.0, 0.0));

        usualtoolPane.setId("usualtoolPane");
        usualtoolPane.setHgap(10.0);
        usualtoolPane.setVgap(5.0);
        usualtoolPane.setPrefHeight(100.0);
        usualtoolPane.setPrefWidth(1174.0);
        usualtoolPane.setStyle("-fx-padding:10 10 10 10;");

        devicetoolBox.setId("devicetoolBox");
        devicetoolBox.setAlignment(Pos.CENTER_LEFT);
        devicetoolBox.setPrefHeight(22.0);
        devicetoolBox.getStyleClass().add("leftBorder");

        devicetoolTitle.setPrefHeight(15.0);
        devicetoolTitle.setPrefWidth(85.0);
        devicetoolTitle.getStyleClass().add("de-sai-hei");
        devicetoolTitle.setText("设备管理");
        devicetoolTitle.setTextFill(Color.valueOf("#333333"));
        HBox.setMargin(devicetoolTitle, new Insets(0.0, 0.0, 0.0, 10.0));

        HBox.setHgrow(devicetoolLine, Priority.ALWAYS);
        devicetoolLine.setEndX(4285.29296875);
        devicetoolLine.setEndY(0.21010446548461914);
        devicetoolLine.setStartX(3237.0);
        devicetoolLine.setStartY(0.2100960612297058);
        devicetoolLine.setStroke(Color.valueOf("#dbdbdb"));
        HBox.setMargin(devicetoolLine, new Insets(0.0, 0.0, 0.0, 0.0));

        devicetoolPane.setId("devicetoolPane");
        devicetoolPane.setHgap(10.0);
        devicetoolPane.setMinHeight(100.0);
        devicetoolPane.setPrefHeight(100.0);
        devicetoolPane.setPrefWidth(1174.0);
        devicetoolPane.setStyle("-fx-padding:10 10 10 10;");

        inspecttoolBox.setId("inspecttoolBox");
        inspecttoolBox.setAlignment(Pos.CENTER_LEFT);
        inspecttoolBox.setPrefHeight(22.0);
        inspecttoolBox.getStyleClass().add("leftBorder");

        inspecttoolTitle.setPrefHeight(15.0);
        inspecttoolTitle.setPrefWidth(85.0);
        inspecttoolTitle.getStyleClass().add("de-sai-hei");
        inspecttoolTitle.setText("巡检工具");
        inspecttoolTitle.setTextFill(Color.valueOf("#333333"));
        HBox.setMargin(inspecttoolTitle, new Insets(0.0, 0.0, 0.0, 10.0));

        HBox.setHgrow(inspecttoolLine, Priority.ALWAYS);
        inspecttoolLine.setEndX(4285.29296875);
        inspecttoolLine.setEndY(0.21010446548461914);
        inspecttoolLine.setStartX(3237.0);
        inspecttoolLine.setStartY(0.2100960612297058);
        inspecttoolLine.setStroke(Color.valueOf("#dbdbdb"));
        HBox.setMargin(inspecttoolLine, new Insets(0.0, 0.0, 0.0, 0.0));

        inspecttoolPane.setId("inspecttoolPane");
        inspecttoolPane.setHgap(10.0);
        inspecttoolPane.setMinHeight(100.0);
        inspecttoolPane.setPrefHeight(100.0);
        inspecttoolPane.setPrefWidth(1174.0);
        inspecttoolPane.setStyle("-fx-padding:10 10 10 10;");

        producttoolBox.setId("producttoolBox");
        producttoolBox.setAlignment(Pos.CENTER_LEFT);
        producttoolBox.setPrefHeight(22.0);
        producttoolBox.getStyleClass().add("leftBorder");

        producttoolTitle.setPrefHeight(15.0);
        producttoolTitle.setPrefWidth(85.0);
        producttoolTitle.getStyleClass().add("de-sai-hei");
        producttoolTitle.setText("产品授权");
        producttoolTitle.setTextFill(Color.valueOf("#333333"));
        HBox.setMargin(producttoolTitle, new Insets(0.0, 0.0, 0.0, 10.0));

        HBox.setHgrow(producttoolLine, Priority.ALWAYS);
        producttoolLine.setEndX(4285.29296875);
        producttoolLine.setEndY(0.21010446548461914);
        producttoolLine.setStartX(3237.0);
        producttoolLine.setStartY(0.2100960612297058);
        producttoolLine.setStroke(Color.valueOf("#dbdbdb"));
        HBox.setMargin(producttoolLine, new Insets(0.0, 0.0, 0.0, 0.0));

        producttoolPane.setId("producttoolPane");
        producttoolPane.setHgap(10.0);
        producttoolPane.setPrefHeight(100.0);
        producttoolPane.setPrefWidth(1174.0);
        producttoolPane.setStyle("-fx-padding:10 10 10 10;");
        producttoolPane.setVgap(5.0);

        minetoolBox.setId("minetoolBox");
        minetoolBox.setAlignment(Pos.CENTER_LEFT);
        minetoolBox.setPrefHeight(22.0);
        minetoolBox.getStyleClass().add("leftBorder");
        // Both the 我的工具 title row and its pane start invisible, so the section appears only after
        // its menu entry is clicked.
        minetoolBox.setVisible(false);

        minetoolTitle.setPrefHeight(15.0);
        minetoolTitle.setPrefWidth(85.0);
        minetoolTitle.getStyleClass().add("de-sai-hei");
        minetoolTitle.setText("我的工具");
        minetoolTitle.setTextFill(Color.valueOf("#333333"));
        HBox.setMargin(minetoolTitle, new Insets(0.0, 0.0, 0.0, 10.0));

        HBox.setHgrow(minetoolLine, Priority.ALWAYS);
        minetoolLine.setEndX(4201.8359375);
        minetoolLine.setEndY(2.8781754970550537);
        minetoolLine.setStartX(3161.54296875);
        minetoolLine.setStartY(2.878204584121704);
        minetoolLine.setStroke(Color.valueOf("#dbdbdb"));
        HBox.setMargin(minetoolLine, new Insets(0.0, 0.0, 0.0, 0.0));

        minetoolPane.setId("minetoolPane");
        minetoolPane.setPrefHeight(140.0);
        minetoolPane.setPrefWidth(1194.0);
        minetoolPane.setStyle("-fx-padding: 10 10 10 10;");
        minetoolPane.setVisible(false);

        addMyTool.setFitHeight(45.0);
        addMyTool.setFitWidth(45.0);
        addMyTool.setPickOnBounds(true);
        addMyTool.setPreserveRatio(true);
        addMyTool.getStyleClass().add("addMyTool");
        addMyTool.setImage(new Image(this.getClass().getResource("/image/addimg.png").toExternalForm()));

        //构造组件之间相互关系
        toolScrollPane.setContent(toolListBox);
        // The 40-pixel left margin separates the tile list from the menu column.
        GridPane.setMargin(toolScrollPane, new Insets(0.0, 0.0, 0.0, 40.0));
        //加载 CSS 文件
        this.getStylesheets().add(ToolkitMainPage.class.getResource("/css/toolkit-main.css").toExternalForm());
        gridPane.getColumnConstraints().add(menuColumn);
        gridPane.getColumnConstraints().add(hiddenColumn);
        gridPane.getColumnConstraints().add(hiddenColumn2);
        gridPane.getColumnConstraints().add(contentColumn);
        gridPane.getColumnConstraints().add(rightGutterColumn);
        gridPane.getRowConstraints().add(headerRow);
        gridPane.getRowConstraints().add(hiddenRow);
        gridPane.getRowConstraints().add(hiddenRow2);
        gridPane.getRowConstraints().add(contentRow);
        gridPane.getRowConstraints().add(footerRow);
        gridPane.getRowConstraints().add(bottomRow);
        alltoolHBox.getChildren().add(alltoolIcon);
        alltoolHBox.getChildren().add(alltoolLabel);
        // The order in which the menu entries are added sets both their display order and the
        // iteration order used by the click handler in initListener.
        menuBox.getChildren().add(alltoolHBox);
        usualtoolHBox.getChildren().add(usualtoolIcon);
        usualtoolHBox.getChildren().add(usualtoolLabel);
        menuBox.getChildren().add(usualtoolHBox);
        devicetoolHBox.getChildren().add(devicetoolIcon);
        devicetoolHBox.getChildren().add(devicetoolLabel);
        menuBox.getChildren().add(devicetoolHBox);
        inspecttoolHBox.getChildren().add(inspecttoolIcon);
        inspecttoolHBox.getChildren().add(inspecttoolLabel);
        menuBox.getChildren().add(inspecttoolHBox);
        producttoolHBox.getChildren().add(producttoolIcon);
        producttoolHBox.getChildren().add(producttoolLabel);
        menuBox.getChildren().add(producttoolHBox);
        minetoolHBox.getChildren().add(minetoolIcon);
        minetoolHBox.getChildren().add(minetoolLabel);
        menuBox.getChildren().add(minetoolHBox);
        gridPane.getChildren().add(menuBox);
        searchInputBox.getChildren().add(driveSearch);
        searchInputBox.getChildren().add(imgSearch);
        searchBox.getChildren().add(searchInputBox);
        gridPane.getChildren().add(searchBox);
        // Content order: the zero-height allToolPane, then a title row and tile pane for each
        // category, with the 我的工具 pair last.
        toolListBox.getChildren().add(allToolPane);
        usualtoolBox.getChildren().add(usualtoolTitle);
        usualtoolBox.getChildren().add(usualtoolLine);
        toolListBox.getChildren().add(usualtoolBox);
        toolListBox.getChildren().add(usualtoolPane);
        devicetoolBox.getChildren().add(devicetoolTitle);
        devicetoolBox.getChildren().add(devicetoolLine);
        toolListBox.getChildren().add(devicetoolBox);
        toolListBox.getChildren().add(devicetoolPane);
        inspecttoolBox.getChildren().add(inspecttoolTitle);
        inspecttoolBox.getChildren().add(inspecttoolLine);
        toolListBox.getChildren().add(inspecttoolBox);
        toolListBox.getChildren().add(inspecttoolPane);
        producttoolBox.getChildren().add(producttoolTitle);
        producttoolBox.getChildren().add(producttoolLine);
        toolListBox.getChildren().add(producttoolBox);
        toolListBox.getChildren().add(producttoolPane);
        minetoolBox.getChildren().add(minetoolTitle);
        minetoolBox.getChildren().add(minetoolLine);
        toolListBox.getChildren().add(minetoolBox);
        minetoolPane.getChildren().add(addMyTool);
        toolListBox.getChildren().add(minetoolPane);
        gridPane.getChildren().add(toolScrollPane);
        getChildren().add(gridPane);
    }

    /**
     * Turns each static descriptor into a ToolkitDto with source BUILT_IN, so initToolClickEvent
     * sends clicks to showTool. Each call appends to localToolkitList, so calling it twice would
     * draw the built-in tiles twice.
     */
    private void initLocalToolkit() {
        localToolData.forEach(

                map -> {
                    ToolkitDto toolkitDto = new ToolkitDto();
                    toolkitDto.setToolId(map.get("toolId"));
                    toolkitDto.setToolTitle(map.get("toolTitle"));
                    toolkitDto.setToolIcon(map.get("toolIcon"));
                    toolkitDto.setToolSource(ToolSource.BUILT_IN);
                    localToolkitList.add(toolkitDto);
                }
        );
    }


    /**
     * 订阅事件
     */
    private void registerEvent() {
        // Each login event rebuilds the 我的工具 pane for the new user, because refresh loads records
        // by the logged-in user.
        org.osgi.service.event.EventHandler userLoginHandler = new org.osgi.service.event.EventHandler() {
            public void handleEvent(org.osgi.service.event.Event event) {
                refresh();
            }
        };
        eventBroker.subscribe("eventbus/userLogin", userLoginHandler);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The server fetch runs in ThreadUtils.runWithCallBack. A result goes to successBack and a
        // thrown exception goes to exceptionCallBack.
        ThreadUtils.runWithCallBack(
                () -> {
                    return toolBoxService.getDataFromServer();
                },
                result -> {
                    successBack(result);
                },
                exception -> {
                    exceptionCallBack(exception);
                }
        );

        // Called right after the fetch is started, so the three link tiles are normally in
        // producttoolPane before any server tile tagged productTool is added after them.
        createProductTool();
    }

    /**
     * 获取工具列表成功的回调
     *
     * @param dtoList 服务端返回的工具列表
     */
    private void successBack(List<ToolkitDto> dtoList) {

        // The registry check runs first but never stops the listing. A PctoolException shows a
        // message asking the user to grant read access to the named registry key, any other
        // exception is only logged, and in both cases the tool list is still drawn.
        try {
            this.toolBoxService.checkRiipInstall();
        } catch (PctoolException e) {
            DialogUtils.info("系统检测到无读取RIIP注册表的权限，会导致RIIP无法正常关联，请前往注册表路径SOFTWARE\\Wow6432Node\\PriraRix\\RIIP_Thunder开启注册表读取权限！");
        } catch (Exception e) {
            LOGGER.error("获取注册表信息失败！", e);
        }

        // An empty server list draws the built-in tools and the locally recorded installs. The
        // forEach below then has nothing to iterate.
        if (dtoList.size() == 0) {
            localToolkitList.forEach(
                    toolkitDto -> {
                        createAllToolBox(toolkitDto, null);
                    }
            );
            createExistTool();
        }

        dtoList.forEach(
                toolkitDto -> {
                    // Looks up the locally stored record for this tool id; it is null when the
                    // tool is not installed. createAllToolBox uses it to decide between a greyed
                    // tile with an action button and a launchable tile.
                    Toolkit toolkit = toolBoxService.getToolkitByToolId(toolkitDto.getToolId());
                    // Refreshes each tool's download URL on its own worker thread, so it may
                    // finish after the tile is built. doAction reads getDownloadUrl only when the
                    // user clicks, not when the tile is built.
                    ThreadUtils.run(
                            () -> {
                                toolBoxService.updateDownloadUrl(toolkitDto);
                            }
                    );
                    // Tile construction is posted to the JavaFX thread because successBack runs as
                    // the fetch callback, and this loop's tiles are built there.
                    Platform.runLater(
                            () -> {
                                createAllToolBox(toolkitDto, toolkit);
                            }
                    );
                }
        );
    }

    /**
     * Builds the product section's fixed link tiles. Server tiles tagged productTool join the same
     * pane later.
     */
    private void createProductTool() {
        createLinkTool();

    }

    /**
     * Builds three fixed link tiles from the parallel title and icon arrays. Index i picks both
     * the array entries and the switch case below, so the arrays and cases must stay in step:
     * adding a title needs an icon and a case.
     */
    private void createLinkTool() {
        String title[] = {"无线产品LIC注册", "云课堂产品license注册", "软件产品授权申请"};
        String icon[] = {"wifi_product.png", "class_license.png", "software_product.png"};

        for (int i = 0; i < title.length; i++) {
            ImageView imageView = new ImageView("/image/toolIcon/" + icon[i]);
            Label iconLbl = new Label();
            iconLbl.setGraphic(imageView);
            imageView.setFitHeight(50.0);
            imageView.setFitWidth(50.0);
            Label titleLbl = new Label(title[i]);
            JFXButton detailBtn = new JFXButton("\uf00b");
            detailBtn.getStyleClass().add("hoverBtn");
            JFXButton actionBtn = new JFXButton("\uf0ed");
            actionBtn.getStyleClass().add("hoverBtn");
            HBox btnHbox = new HBox(detailBtn, actionBtn);
            btnHbox.setAlignment(Pos.BOTTOM_LEFT);
            btnHbox.setPrefSize(128, 34);
            btnHbox.setSpacing(5);
            // The button row starts fully transparent. hboxEnter and hboxExit, set on productBox
            // below, show it while the pointer is over the tile.
            btnHbox.setOpacity(0);
            btnHbox.getStyleClass().add("btnBox");
            VBox vBox = new VBox(titleLbl, btnHbox);
            vBox.setAlignment(Pos.CENTER_LEFT);
            vBox.setPrefSize(128, 60);

            HBox productBox = new HBox(iconLbl, vBox);
            productBox.setAlignment(Pos.CENTER_LEFT);
            productBox.setPrefSize(200, 78);
            productBox.setSpacing(10);
            productBox.getStyleClass().add("toolItem");
            productBox.setOnMouseEntered(hboxEnter);
            productBox.setOnMouseExited(hboxExit);
            producttoolPane.getChildren().add(productBox);

            ToolkitDto toolkitDto = new ToolkitDto();

            detailBtn.setOnMouseClicked(event -> {
                try {
                    // toolDetail is loaded in initListener. If that load failed this lookup
                    // throws, and the catch below logs the error.
                    ChromeWebView webView = (ChromeWebView) toolDetail.lookup("#detailWebView");

                    webView.getEngine().load("platform:/plugin/com.prirarix.pctool.toolkit/web/html/"
                            + toolkitDto.getToolId() + "-help.html");
                    Node node = (Node) event.getSource();
                    // Popup placement: if the click is within 400 px of the scene's right edge,
                    // the popup is anchored to the right with offset (100, 20), otherwise to the
                    // left with (-50, 20). For example, with a scene width of 1366 and a click at
                    // x = 1000, 1366 - 1000 = 366 ≤ 400, so it opens to the right.
                    if (getScene().getWidth() - event.getSceneX() <= 400) {
                        detailPopup.show(node, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, 100, 20);
                    } else {
                        detailPopup.show(node, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT, -50, 20);
                    }
                } catch (Exception e) {
                    LOGGER.error("弹出详情出错：toolkitTitle=" + toolkitDto.getToolName()
                            + ",  errorMsg=" + e.getMessage(), e);
                }
            });

            // Created once per link tile with the logged-in or default user at build time, and
            // reused by that tile's guide button handlers.
            AuthToolContext authToolContext = new AuthToolContext();
            authToolContext.setUser(userService.getLoginUserOrDefault());
            iconLbl.setCursor(Cursor.HAND);
            iconLbl.setTooltip(new Tooltip("单击打开"));

            // Cases 0 to 2 follow the array order. Each opens its portal page in the system
            // browser, records a page view, and sets up the guide button.
            switch (i) {
                case 0:
                    iconLbl.setOnMouseClicked(event -> {
                        try {
                            DesktopUtils.browse(new URI("https://portal.example/main_wireless.jsf"));
                            String auditMsg = "用户打开了所有工具中的：无线产品LIC注册";
                            String id = "pctool/com.prirarix.pctool.toolkit/all-tool/wifi_product";
                            statService.pv(id, auditMsg);
                        } catch (Exception e) {
                            LOGGER.error("打开无线产品LIC注册网页失败", e);
                        }
                    });

                    // checkDocExist returns a string. Only the exact value "1" switches the action
                    // button to a different glyph with the tooltip 查看指导书; any other value keeps
                    // the first glyph with the tooltip 下载指导书.
                    if (authToolContext.checkDocExist("无线产品License授权操作指导书.pdf").equals("1")) {
                        actionBtn.setText("\uf07c");
                        actionBtn.setTooltip(new Tooltip("查看指导书"));
                    } else {
                        actionBtn.setTooltip(new Tooltip("下载指导书"));
                    }
                    actionBtn.setOnMouseClicked(event -> {
                        // downloadDoc receives the file URL, the local file name, the button and
                        // contentPane. The glyph chosen above applies only to the initial state.
                        authToolContext.downloadDoc("http://files.example/others/无线产品License授权操作指导书.pdf?_upd=true", "无线产品License授权操作指导书.pdf", actionBtn, contentPane);
                    });
                    break;
                case 1:
                    iconLbl.setOnMouseClicked(event -> {
                        try {
                            DesktopUtils.browse(new URI("https://portal.example/main_rcd.jsf"));
                            String auditMsg = "用户打开了所有工具中的：云课堂产品license注册";
                            String id = "pctool/com.prirarix.pctool.toolkit/all-tool/software_product";
                            statService.pv(id, auditMsg);
                        } catch (Exception e) {
                            LOGGER.error("打开云课堂产品license注册网页失败", e);
                        }
                    });

                    if (authToolContext.checkDocExist("云课堂产品授权操作指导书.pdf").equals("1")) {
                        actionBtn.setText("\uf07c");
                        actionBtn.setTooltip(new Tooltip("查看指导书"));
                    } else {
                        actionBtn.setTooltip(new Tooltip("下载指导书"));
                    }
                    actionBtn.setOnMouseClicked(event -> {
                        authToolContext.downloadDoc("http://files.example/others/云课堂产品授权操作指导书.pdf?_upd=true", "云课堂产品授权操作指导书.pdf", actionBtn, contentPane);
                    });
                    break;
                case 2:
                    iconLbl.setOnMouseClicked(event -> {
                        try {
                            DesktopUtils.browse(new URI("https://portal.example/main_software.jsf"));
                            String auditMsg = "用户打开了所有工具中的：软件产品授权申请";
                            String id = "pctool/com.prirarix.pctool.toolkit/all-tool/class_license";
                            statService.pv(id, auditMsg);
                        } catch (Exception e) {
                            LOGGER.error("打开软件产品授权申请网页失败", e);
                        }
                    });

                    if (authToolContext.checkDocExist("锐捷网络软件产品授权申请指导（客户版）.docx").equals("1")) {
                        actionBtn.setText("\uf07c");
                        actionBtn.setTooltip(new Tooltip("查看指导书"));
                    } else {
                        actionBtn.setTooltip(new Tooltip("下载指导书"));
                    }
                    actionBtn.setOnMouseClicked(event -> {
                        authToolContext.downloadDoc("http://files.example/others/锐捷网络软件产品授权申请指导（客户版）.docx?_upd=true", "锐捷网络软件产品授权申请指导（客户版）.docx", actionBtn, contentPane);
                    });
                    break;
            }
        }
    }

    /**
     * 生成存在的工具的ui
     */
    private void createExistTool() {
        // Draws one tile for each record marked as existing. A record whose url no longer names a
        // regular file is deleted from the database instead, so stale installs disappear from the
        // next load.
        List<Toolkit> toolList = toolkitService.selectAllByExist();
        for (Toolkit toolkit : toolList) {
            File file = new File(toolkit.getUrl());
            if (file.exists() && file.isFile()) {
                createExistToolBox(toolkit);
            } else {//如果工具文件不存在，删除数据库数据
                toolkitService.deleteByPrimaryKey(toolkit.getId());
            }
        }
    }

    /**
     * Failure path of the server fetch. It logs only the exception message, draws the built-in
     * tools and the recorded installs, and then closes the loading mask on this page.
     */
    private void exceptionCallBack(Throwable ex) {
        LOGGER.error("获取工具箱列表失败:" + ex.getMessage());
        localToolkitList.forEach(
                toolkitDto -> {
                    createAllToolBox(toolkitDto, null);
                }
        );
        createExistTool();
        LoadingUtils.close(this);
    }


    /**
     * 根据按钮状态执行下载、取消、继续或安装
     */
    private void doAction(ToolkitDto toolkitDto, JFXButton actionBtn, JFXButton linkBtn) {
        String toolId = toolkitDto.getToolId();
        // Dispatches on the id suffix written by initBtnStyle. _cancelLoad removes the running
        // task, _install installs the file already downloaded, _continue queues the stored task
        // again after an online check, and a bare tool id (DOWNLOAD or UPDATE) starts a new
        // download.
        if (actionBtn.getId().indexOf("_cancelLoad") >= 0) {
            // The task was stored under this tool id when its download started. Removing it from
            // the manager leaves the entry in taskMap.
            DownloadManager.getInstance().removeTask(taskMap.get(toolId));
        } else if (actionBtn.getId().indexOf("_install") >= 0) {
            installPackage(toolkitDto, actionBtn, linkBtn);
        } else if (actionBtn.getId().indexOf("_continue") >= 0) {

            // When the online check fails the click does nothing more, and the button keeps its
            // _continue id.
            if (!NetUtils.verfyOnlineTips()) {
                return;
            }

            DownloadTask task = taskMap.get(toolkitDto.getToolId());
            DownloadManager.getInstance().addTask(task);
            initBtnStyle(actionBtn, toolkitDto.getToolId(), BTN_TYPE.CANCEL);
        } else {
            // The target is toolDir plus the server-supplied file name. A name whose canonical
            // path leaves toolDir is refused, e.g. "..\\x.exe" resolves to toolDir's parent, fails
            // isInToolDir, and only the failure message is shown.
            File tool = new File(toolDir + File.separator + toolkitDto.getToolName());
            if (!isInToolDir(tool)) {
                LOGGER.error("下载路径不在工具目录内：" + tool.getAbsolutePath());
                DialogUtils.info("文件下载失败！");
                return;
            }
            Label label = new Label();
            label.setText("0%");
            label.setStyle("-fx-text-fill:#fff;");
            // Climbs three parents from the button (button row, then text column, then tile HBox)
            // and looks up the #updateProgress overlay that createAllToolBox stacks over the icon.
            HBox progressBox = (HBox) actionBtn.getParent().getParent().getParent().lookup("#updateProgress");
            // At height 50 the overlay covers the whole 50 x 50 icon at 0%, with all four corners
            // rounded at 8. updateProgress then shrinks it as bytes arrive.
            progressBox.setPrefHeight(50);
            progressBox.setStyle("-fx-background-radius:8 8 8 8;-fx-border-radius:8 8 8 8");
            progressBox.getChildren().add(label);

            // Switching the button to CANCEL gives it the _cancelLoad id, so the next click on it
            // cancels instead of starting a second download.
            Platform.runLater(
                    () -> {
                        initBtnStyle(actionBtn, toolkitDto.getToolId(), BTN_TYPE.CANCEL);
                    }
            );

            DownloadTask downloadTask = null;
            // 如果为下载链接
            if (toolkitDto.getToolSource() == ToolSource.DOWNLOAD_URL
                    || toolkitDto.getToolSource() == ToolSource.YUNPAN_URL) {

                // DOWNLOAD_URL and YUNPAN_URL tools fetch from the DTO's own URL: a cloud task
                // carrying the logged-in user for YUNPAN_URL, a plain task otherwise, both marked
                // DOWNLOAD_NORMAL. Every other source downloads from SERVER_URL, e.g. the file
                // name tool.zip gives BASE_URL + "//anno//api//tk/download/tool.zip".
                if (toolkitDto.getToolSource() == ToolSource.YUNPAN_URL) {
                    downloadTask = new CloudDownloadTask("云盘", toolkitDto.getDownloadUrl(), tool,
                            userService.getLoginUserOrDefault());
                } else {
                    downloadTask = new DownloadTask(toolkitDto.getDownloadUrl(), tool);
                }
                downloadTask.setDownloadTaskType(DownloadTaskType.DOWNLOAD_NORMAL);
            } else {
                downloadTask = new DownloadTask(SERVER_URL + "/download/" + tool.getName(), tool);
            }

            //下载进度监听
            downloadTask.addDownloadProgressEventListener(new DownloadProgressEventListener() {

                @Override
                public void handle(DownloadProgressEvent event) {
                    // Progress above 100 is clamped so the overlay height never goes negative.
                    int progress = event.getProgress();
                    if (progress >= 100) {
                        progress = 100;
                    }
                    updateProgress(progress, label, progressBox);
                }
            });

            //文件完整性校验监听
            downloadTask.addDownloadFileCheckedEventListener(new DownloadFileCheckedEventListener() {

                @Override
                public void handle(DownloadFileCheckedEvent event) {
                    // Install starts only after the integrity check passes. A download that fails
                    // the check is deleted, resets the button and posts no statistics.
                    if (event.isIntegral()) {
                        Platform.runLater(
                                () -> {
                                    // The percent label is removed and the button is switched to
                                    // INSTALL before installing, so if installPackage stops early
                                    // the user can click the button again to retry the install
                                    // without downloading again.
                                    progressBox.getChildren().remove(label);
                                    initBtnStyle(actionBtn, toolkitDto.getToolId(), BTN_TYPE.INSTALL);
                                    installPackage(toolkitDto, actionBtn, linkBtn);
                                }
                        );
                        // The download statistic is posted as soon as the install is scheduled,
                        // before the install itself has run.
                        String auditMsg = MessageFormat.format("用户下载了：{0}", toolkitDto.getToolTitle());
                        String data = MessageFormat.format("toolName= {0}", toolkitDto.getToolTitle());
                        statService.func("pctool/com.prirarix.pctool.toolkit/all-tool/download-tool", data, auditMsg);

                    } else {
                        if (tool.exists()) {
                            tool.delete();
                        }
                        resetBtnStyle(progressBox, label, actionBtn, toolkitDto);
                        DialogUtils.info("文件下载失败！");
                    }
                }
            });
            //文件下载取消监听
            downloadTask.addDownloadCancelledEventListener(new DownloadCancelledEventListener() {

                // A cancelled download deletes the partial file and restores the DOWNLOAD or
                // UPDATE button, with no message shown.
                @Override
                public void handle(DownloadCancelledEvent event) {
                    if (tool.exists()) {
                        tool.delete();
                    }
                    resetBtnStyle(progressBox, label, actionBtn, toolkitDto);
                }
            });
            //下载异常监听
            downloadTask.addDownloadExceptionEventListener(new DownloadExceptionEventListener() {

                @Override
                public void handle(DownloadExceptionEvent event) {
                    // Only three end states are handled: FILENOTFOUND and ABORTED delete the file
                    // and show the generic failure message, and NOTNETWORK does the same but shows
                    // a timeout message. Any other state leaves the tile and the file as they are.
                    if (event.getDownloadTask().getState() == DownloadTaskState.FILENOTFOUND) {
                        if (tool.exists()) {
                            tool.delete();
                        }
                        resetBtnStyle(progressBox, label, actionBtn, toolkitDto);
                        DialogUtils.info("文件下载失败！");
                    } else if (event.getDownloadTask().getState() == DownloadTaskState.ABORTED) {
                        if (tool.exists()) {
                            tool.delete();
                        }
                        resetBtnStyle(progressBox, label, actionBtn, toolkitDto);
                        DialogUtils.info("文件下载失败！");
                    } else if (event.getDownloadTask().getState() == DownloadTaskState.NOTNETWORK) {
                        if (tool.exists()) {
                            tool.delete();
                        }
                        resetBtnStyle(progressBox, label, actionBtn, toolkitDto);
                        DialogUtils.info("连接超时，请稍后重试！");
                    }
                }
            });

            // The task is queued first and then stored under its tool id, where the cancel and
            // continue branches read it back. A later download for the same id replaces the stored
            // task.
            DownloadManager.getInstance().addTask(downloadTask);
            taskMap.put(toolkitDto.getToolId(), downloadTask);
        }
    }

    /**
     * Used for exe installers that name a launch program. The first dialog button calls
     * associateTool; on success it deletes the downloaded installer if it lies in toolDir and
     * closes the dialog. A PctoolException, such as picking the wrong exe, shows its message and
     * keeps the dialog open. Cancelling the file chooser throws a plain Exception that is logged,
     * and the dialog also stays open.
     */
    private void showInStallTips(ToolkitDto toolkitDto, JFXButton actionBtn, JFXButton linkBtn) {
        JFXAlert<Void> infoDialog = DialogUtils.infoWithCallback("提示", "安装完成后请点击下方按钮或关闭后点击应用图标进行应用关联！",
                alertObj -> {
                    JFXAlert dialog = (JFXAlert) alertObj;
                    File tool = new File(toolDir + File.separator + toolkitDto.getToolName());
                    try {
                        associateTool(toolkitDto);
                        if (isInToolDir(tool)) {
                            tool.delete();
                        }
                        dialog.close();
                    } catch (PctoolException e) {
                        DialogUtils.info(e.getMessage());
                    } catch (Exception e) {
                        LOGGER.error("", e);
                    }
                });
        // The helper's first button is found by its .firstBtn style class and relabelled 关联应用.
        JFXButton firstBtn = (JFXButton) infoDialog.getDialogPane().lookup(".firstBtn");
        firstBtn.setText("关联应用");
    }

    /**
     * Chooses the install path by file extension. A name ending in none of .zip, .7z or .exe
     * passes the directory check and then does nothing. Both archive branches unpack on a worker
     * behind a progress dialog stored under the tool id, and that dialog is closed whether or not
     * the unpack succeeded.
     */
    protected void installPackage(ToolkitDto toolkitDto, JFXButton actionBtn, JFXButton linkBtn) {
        File packageFile = new File(toolDir + File.separator + toolkitDto.getToolName());
        if (!isInToolDir(packageFile)) {
            LOGGER.error("安装失败：" + packageFile.getAbsolutePath() + "不在工具目录内");
            DialogUtils.info("安装失败！");
            return;
        }
        if (toolkitDto.getToolName().endsWith(".zip")) {
            showProgress("正在解压" + toolkitDto.getToolTitle() + ",解压时间较长，请耐心等待", toolkitDto.getToolId());

            ThreadUtils.run(
                    () -> {
                        // The tile is switched to the installed state only when unZipAndStart
                        // reports success. On failure that method has already shown 安装失败.
                        if (unZipAndStart(toolkitDto)) {
                            Toolkit installedTool = toolkitService.selectByToolId(toolkitDto.getToolId());
                            getIconBtnAndInit(actionBtn, installedTool, toolkitDto, linkBtn);
                        }
                        closeProgress(toolkitDto.getToolId());

                    }
            );
        } else if (toolkitDto.getToolName().endsWith(".7z")) {
            showProgress("正在解压" + toolkitDto.getToolTitle() + ",解压时间较长，请耐心等待", toolkitDto.getToolId());

            ThreadUtils.run(
                    () -> {
                        try {
                            // For a 7z package, an IOException is only logged and a
                            // PctoolException shows its message. In both cases the tile is left
                            // unchanged and the progress dialog still closes.
                            un7zAndStart(toolkitDto);
                            Toolkit installedTool = toolkitService.selectByToolId(toolkitDto.getToolId());
                            getIconBtnAndInit(actionBtn, installedTool, toolkitDto, linkBtn);

                        } catch (IOException e1) {
                            LOGGER.error("解压失败!", e1);
                        } catch (PctoolException e1) {
                            DialogUtils.info(e1.getMessage());
                        }

                        closeProgress(toolkitDto.getToolId());
                    }
            );

        } else if (toolkitDto.getToolName().endsWith(".exe")) {
            String exePath = toolDir + File.separator + toolkitDto.getToolName();

            // With no launch name, the downloaded exe is the tool itself: it is recorded, the tile
            // is switched to launch it, and then it runs. With a launch name, the exe is treated
            // as an installer: it runs, the user is asked to link the installed program, and the
            // tile's click handling is reset with no record yet.
            if (StringUtilsExt.isBlank(toolkitDto.getExeLaunchName())) {
                try {
                    this.toolBoxService.saveSoftInfo(new File(exePath), toolkitDto);
                    Toolkit newTool = this.toolkitService.selectByToolId(toolkitDto.getToolId());
                    getIconBtnAndInit(actionBtn, newTool, toolkitDto, linkBtn);
                    this.toolBoxService.startProgram(exePath);
                } catch (PctoolException e) {
                    DialogUtils.info("安装【" + toolkitDto.getToolTitle() + "】失败");
                }
            } else {
                toolBoxService.startProgram(exePath);
                showInStallTips(toolkitDto, actionBtn, linkBtn);
                // Passing null skips the icon and button change. For the four download sources,
                // initToolClickEvent then attaches no new handler until the tool is linked.
                getIconBtnAndInit(actionBtn, null, toolkitDto, linkBtn);
            }
        }
    }

    /**
     * Unpacks into toolDir\\<toolId>, runs <launch name> from there and records it. All three
     * paths are checked against toolDir before anything is written, so a tool id or launch name
     * containing .. that escapes toolDir raises 安装失败 and nothing is unpacked. Paths are joined
     * with backslashes, so they are Windows paths.
     */
    private void un7zAndStart(ToolkitDto toolkitDto) throws IOException, PctoolException {
        File file = new File(toolDir + File.separator + toolkitDto.getToolName());
        File un7zDir = new File(toolDir + "\\" + toolkitDto.getToolId());
        File launchFile = new File(toolDir + "\\" + toolkitDto.getToolId() + "\\" + toolkitDto.getExeLaunchName());
        if (!isInToolDir(file) || !isInToolDir(un7zDir) || !isInToolDir(launchFile)) {
            throw new PctoolException("安装失败！");
        }
        unZip7z(file, toolkitDto.getToolId());
        file.delete();
        toolBoxService.startProgram(toolDir + "\\" + toolkitDto.getToolId() + "\\" + toolkitDto.getExeLaunchName());
        // The recorded launch program is the launch name that was started above.
        toolBoxService.saveSoftInfo(launchFile, toolkitDto);
    }

    /**
     * Unzips into toolDir and expects the archive to contain a folder named after the file minus
     * its last extension, with the launch exe inside it. Every failure shows 安装失败 and returns
     * false. The zip is deleted right after extraction, even when the expected folder then turns
     * out to be missing.
     */
    protected boolean unZipAndStart(ToolkitDto toolkitDto) {
        try {
            File downloadFile = new File(toolDir + File.separator + toolkitDto.getToolName());
            ZipUtils.unZip(downloadFile, toolDir.getAbsolutePath());
            downloadFile.delete();
            // The folder name drops only the last extension, e.g. tool-1.2.zip gives tool-1.2, so
            // the path becomes toolDir\\tool-1.2.
            int subIndex = toolkitDto.getToolName().lastIndexOf(".");
            String dirName = toolkitDto.getToolName().substring(0, subIndex);
            File dir = new File(toolDir + "\\" + dirName);
            if (dir.exists() && dir.isDirectory()) {
                File exeFile = new File(dir.getAbsolutePath() + "\\" + toolkitDto.getExeLaunchName());
                // The launch exe must both resolve inside toolDir and exist as a regular file.
                // Only then is it started and recorded, and true returned.
                if (isInToolDir(exeFile) && exeFile.exists() && exeFile.isFile()) {
                    toolBoxService.startProgram(exeFile.getAbsolutePath());
                    toolBoxService.saveSoftInfo(exeFile, toolkitDto);
                    return true;
                } else {
                    LOGGER.error("安装失败：" + exeFile.getAbsolutePath() + "不存在");
                    DialogUtils.info("安装失败！");
                    return false;
                }
            } else {
                LOGGER.error("安装失败：" + dir.getAbsolutePath() + "不存在");
                DialogUtils.info("安装失败！");
                return false;
            }

        } catch (Exception e) {
            LOGGER.error("安装失败", e);
            DialogUtils.info("安装失败！");
            return false;
        }
    }

    /**
     * Runs on the JavaFX thread. With an installed record, it hides the action and link buttons
     * and replaces the greyed _noImage icon with the normal one. In every case it rewires the icon
     * click through initToolClickEvent.
     */
    private void getIconBtnAndInit(JFXButton actionBtn, Toolkit toolkit, ToolkitDto toolkitDto, JFXButton linkBtn) {
        Platform.runLater(
                () -> {
                    if (toolkit != null) {
                        actionBtn.setVisible(false);
                        linkBtn.setVisible(false);
                        ImageView iconImage = (ImageView) lookupToolBox(actionBtn).lookup("#iconImage");
                        String toolIcon = toolkitDto.getToolIcon();
                        // Uses the plain icon name from the DTO, without the _noImage suffix that
                        // createAllToolBox adds for tools that are not installed.
                        ImageView imageView = getToolIcon(toolIcon);
                        iconImage.setImage(imageView.getImage());
                    }

                    HBox toolBox = lookupToolBox(actionBtn);
                    initToolClickEvent(toolkitDto, toolkit, toolBox);
                }
        );
    }

    /**
     * Walks up from the node's parent to the first ancestor whose id contains toolItem_, the id
     * both tile builders give to the tile HBox. That ancestor is cast to HBox.
     */
    private HBox lookupToolBox(Node node) {
        Parent parent = node.getParent();
        //防止Node为本身
        while (parent.getId() == null || parent.getId().indexOf("toolItem_") == -1) {
            parent = parent.getParent();
        }
        return (HBox) parent;
    }


    /**
     * Collapses the overlay to zero height, removes the percent label, and returns the button to
     * UPDATE or DOWNLOAD according to the DTO's update flag. That also restores the bare tool-id
     * button id, which doAction treats as a fresh download.
     */
    protected void resetBtnStyle(HBox progressBox, Label label, JFXButton actionBtn, ToolkitDto toolkitDto) {
        Platform.runLater(
                () -> {
                    progressBox.getChildren().remove(label);
                    progressBox.setPrefHeight(0.0);
                    initBtnStyle(actionBtn, toolkitDto.getToolId(), toolkitDto.getIsUpate() ? BTN_TYPE.UPDATE : BTN_TYPE.DOWNLOAD);
                }
        );
    }

    protected void updateProgress(int progress, Label label, HBox progressBox) {
        Platform.runLater(
                () -> {
                    label.setText(progress + "%");
                    // The overlay height falls linearly from 50 at 0% to 0 at 100%; e.g. at 30%,
                    // 50 - 0.3 x 50 = 35. While 8 - progress is positive it is used as the bottom
                    // corner radius, so 3% gives radii 8 8 5 5, and from 8% on the bottom corners
                    // are square.
                    double heigth = 50 - (Double.valueOf(progress) / 100) * 50;
                    progressBox.setPrefHeight(heigth);
                    if (8 - progress > 0) {
                        int radius = 8 - progress;
                        progressBox.setStyle("-fx-background-radius:8 8" + " " + radius + " " + radius + ";" + "-fx-border-radius:8 8" + " " + radius + " " + radius);
                    } else {
                        progressBox.setStyle("-fx-background-radius:8 8 0 0;-fx-border-radius:8 8 0 0");
                    }
                }
        );
    }

    /**
     * 创建已存在的
     *
     * @param toolkit 本地已存在的工具
     */
    private void createExistToolBox(Toolkit toolkit) {
        // Builds the tile for a locally recorded tool when the server list is not used. The icon
        // comes from the stored icon url and the title from the record name. The button row is
        // built with showBtn false, so it holds only the detail button and a hidden spacer, and a
        // click on the icon starts the recorded program directly.
        String toolIcon = toolkit.getIconUrl();
        ImageView imageView = getToolIcon(toolIcon);
        StackPane stackPane = new StackPane(imageView);
        stackPane.setPrefSize(50, 50);
        stackPane.getStyleClass().add("imgPane");
        stackPane.setAlignment(Pos.TOP_CENTER);

        Label iconLbl = new Label("");
        iconLbl.setGraphic(stackPane);
        iconLbl.setStyle("-fx-background-color:transparent;-fx-padding:0;");
        iconLbl.getStyleClass().add("iconLbl");

        Label label = new Label();
        label.getStyleClass().add("toolTitle");
        label.setText(toolkit.getName());
        JFXButton linkBtn = new JFXButton("");
        // Only the tool id and name are copied into this DTO. getBtnBox uses the id for the help
        // page path and the row id.
        ToolkitDto toolkitDto = new ToolkitDto();
        toolkitDto.setToolId(toolkit.getToolId());
        toolkitDto.setToolName(toolkit.getName());
        HBox btnHbox = getBtnBox(toolkitDto, false, linkBtn);
        VBox vBox = new VBox(label, btnHbox);
        vBox.setAlignment(Pos.CENTER_LEFT);
        vBox.setPrefSize(128, 60);

        HBox toolhBox = new HBox(iconLbl, vBox);
        toolhBox.setAlignment(Pos.CENTER_LEFT);
        toolhBox.setId("toolItem_" + toolkit.getToolId());
        toolhBox.setPrefSize(200, 78);
        toolhBox.setSpacing(10);
        toolhBox.getStyleClass().add("toolItem");
        toolhBox.setOnMouseEntered(hboxEnter);
        toolhBox.setOnMouseExited(hboxExit);
        switch (toolkitDto.getShowClassified()) {
            case "usualTool":
                usualtoolPane.getChildren().add(toolhBox);
                break;
            case "deviceTool":
                devicetoolPane.getChildren().add(toolhBox);
                break;
            case "inspectTool":
                inspecttoolPane.getChildren().add(toolhBox);
                break;
            case "productTool":
                producttoolPane.getChildren().add(toolhBox);
                break;
        }

        iconLbl.setTooltip(new Tooltip("单击打开"));
        iconLbl.setCursor(Cursor.HAND);
        iconLbl.setOnMouseClicked(
                event -> {
                    toolBoxService.startProgram(toolkit.getUrl());
                }
        );

    }


    /**
     * 创建全部工具的ui
     *
     * @param toolkitDto 工具信息
     * @param toolkit    本地已安装的工具，未安装时为null
     */
    private void createAllToolBox(ToolkitDto toolkitDto, Toolkit toolkit) {
        String toolIcon = toolkitDto.getToolIcon();
        // A tool that needs downloading and is not installed shows a greyed icon: the suffix
        // _noImage is inserted before the extension, e.g. ping.png becomes ping_noImage.png.
        // BUILT_IN and WEBPAGE tools always keep their normal icon.
        if (toolkit == null && (toolkitDto.getToolSource() == ToolSource.INSTALLPACKAGE
                || toolkitDto.getToolSource() == ToolSource.EXTENSION
                || toolkitDto.getToolSource() == ToolSource.DOWNLOAD_URL
                || toolkitDto.getToolSource() == ToolSource.YUNPAN_URL
        )) {
            String[] arr = toolIcon.split("\\.");
            toolIcon = arr[0] + "_noImage." + arr[1];
        }
        ImageView imageView = getToolIcon(toolIcon);
        imageView.setId("iconImage");

        // The download overlay with id updateProgress starts at height 0 and is stacked above the
        // icon. Binding its max height to its pref height lets updateProgress and resetBtnStyle
        // resize it by setting the pref height alone.
        HBox modelBox = new HBox();
        modelBox.setId("updateProgress");
        modelBox.setPrefSize(50, 0);

        modelBox.maxHeightProperty().bind(modelBox.prefHeightProperty());
        modelBox.getStyleClass().add("updateProgress");
        modelBox.setAlignment(Pos.CENTER);

        StackPane stackPane = new StackPane(imageView, modelBox);
        stackPane.setPrefSize(50, 50);
        stackPane.maxHeightProperty().bind(stackPane.prefHeightProperty());
        stackPane.getStyleClass().add("imgPane");
        stackPane.setAlignment(Pos.TOP_CENTER);

        Label iconLbl = new Label("");
        iconLbl.setGraphic(stackPane);
        iconLbl.setStyle("-fx-background-color:transparent;-fx-padding:0;");
        iconLbl.getStyleClass().add("iconLbl");

        // The action button is shown when the tool is not installed, or when it is installed, the
        // server flags an update, and compareVersion(local, server) returns -1. An installed tool
        // with no newer version gets only the detail button and a spacer.
        boolean showBtn = true;
        JFXButton linkBtn = new JFXButton("");
        if (toolkit != null) {
            showBtn = false;
        }
        if (toolkitDto.getIsUpate() && toolkit != null) {

            String serverVersion = toolkitDto.getVersion();
            String localVersion = toolkit.getVersion();
            if (CompareUtils.compareVersion(localVersion, serverVersion) == -1) {
                showBtn = true;
            }
        }
        HBox btnHbox = getBtnBox(toolkitDto, showBtn, linkBtn);
        Label label = new Label();
        label.getStyleClass().add("toolTitle");
        label.setText(toolkitDto.getToolTitle());
        VBox vBox = new VBox(label, btnHbox);
        vBox.setAlignment(Pos.CENTER_LEFT);
        vBox.setPrefSize(128, 60);
        HBox toolhBox = new HBox(iconLbl, vBox);
        toolhBox.setAlignment(Pos.CENTER_LEFT);
        // The toolItem_ prefix is what lookupToolBox searches for when it climbs up from a button
        // to its tile.
        toolhBox.setId("toolItem_" + toolkitDto.getToolId());
        toolhBox.setPrefSize(200, 78);
        toolhBox.setSpacing(10);
        toolhBox.getStyleClass().add("toolItem");
        toolhBox.setOnMouseEntered(hboxEnter);
        toolhBox.setOnMouseExited(hboxExit);
        switch (toolkitDto.getShowClassified()) {
            case "usualTool":
                usualtoolPane.getChildren().add(toolhBox);
                break;
            case "deviceTool":
                devicetoolPane.getChildren().add(toolhBox);
                break;
            case "inspectTool":
                inspecttoolPane.getChildren().add(toolhBox);
                break;
            case "productTool":
                producttoolPane.getChildren().add(toolhBox);
                break;
        }

        // On a worker, checks whether the package file is already in toolDir. If it is, the button
        // becomes INSTALL so a click installs without downloading again. The lookup finds nothing
        // when no action button was built. Click wiring is posted after that check.
        ThreadUtils.run(
                () -> {
                    //验证本地是否已下载
                    if (validateLocalTool(toolkitDto)) {
                        Platform.runLater(
                                () -> {
                                    Node node = btnHbox.lookup(".doAction");
                                    if (node != null) {
                                        initBtnStyle((JFXButton) node, toolkitDto.getToolId(), BTN_TYPE.INSTALL);
                                    }
                                }
                        );
                    }
                    Platform.runLater(
                            () -> {
                                initToolClickEvent(toolkitDto, toolkit, toolhBox);
                            }
                    );
                }
        );
    }

    /**
     * 按工具来源设置图标的点击事件
     */
    private void initToolClickEvent(ToolkitDto toolkitDto, Toolkit toolkit, HBox toolBox) {
        // Wires the tile icon by tool source. BUILT_IN opens an in-app window or brings an open
        // one to the front, and WEBPAGE opens the DTO's URL. The four download sources start the
        // installed program only when a record exists. Any other source shows the update-client
        // notice when the tile is wired, not when it is clicked.
        Label iconLbl = (Label) toolBox.lookup(".iconLbl");
        switch (toolkitDto.getToolSource()) {
            case BUILT_IN:
                iconLbl.setTooltip(new Tooltip("单击打开"));
                iconLbl.setCursor(Cursor.HAND);
                iconLbl.setOnMouseClicked(
                        event -> {
                            String toolId = toolkitDto.getToolId();
                            // A tracked window whose dialog pane has no scene yet is left as it
                            // is, and no second window is opened.
                            if (buildInToolMap.containsKey(toolId)) {
                                JFXAlert<Void> jfxAlert = buildInToolMap.get(toolId);
                                Scene scene = jfxAlert.getDialogPane().getScene();
                                if (scene != null) {
                                    Stage stage = (Stage) jfxAlert.getDialogPane().getScene().getWindow();
                                    stage.toFront();
                                }
                            } else {
                                showTool(toolId);
                                String auditMsg = MessageFormat.format("用户打开了所有工具中的：{0}", toolkitDto.getToolTitle());
                                String id = "pctool/com.prirarix.pctool.toolkit/all-tool/" + toolkitDto.getToolId();
                                statService.pv(id, auditMsg);
                            }
                        }
                );
                break;
            case WEBPAGE:
                iconLbl.setTooltip(new Tooltip("单击打开"));
                iconLbl.setCursor(Cursor.HAND);
                iconLbl.setOnMouseClicked(
                        event -> {
                            String webUrl = toolkitDto.getWebUrl();
                            openBrowerWithUrl(webUrl);
                            String auditMsg = MessageFormat.format("用户打开了所有工具中的：{0}", toolkitDto.getToolTitle());
                            String id = "pctool/com.prirarix.pctool.toolkit/all-tool/" + toolkitDto.getToolId();
                            statService.pv(id, auditMsg);
                        }
                );
                break;
            case INSTALLPACKAGE:
            case EXTENSION:
            case DOWNLOAD_URL:
            case YUNPAN_URL:
                // With no record, no handler is attached, so clicking the icon of a tool that is
                // not installed does nothing.
                if (toolkit != null) {
                    iconLbl.setTooltip(new Tooltip("单击打开"));
                    iconLbl.setCursor(Cursor.HAND);
                    iconLbl.setOnMouseClicked(
                            event -> {
                                toolBoxService.startProgram(toolkit.getUrl());
                                String auditMsg = MessageFormat.format("用户打开了所有工具中的：{0}", toolkitDto.getToolTitle());
                                String id = "pctool/com.prirarix.pctool.toolkit/all-tool/" + toolkitDto.getToolId();
                                statService.pv(id, auditMsg);
                            }
                    );
                }
                break;
            default:
                DialogUtils.info("请先更新客户端到最新版本，否则部分小工具将无法使用！");
                break;
        }
    }


    public void openBrowerWithUrl(String webUrl) {
        try {
            if (!webUrl.startsWith("http://") && !webUrl.startsWith("https://")) {
                webUrl = "http://" + webUrl;
            }
            String encodeUrl = URLEncoder.DEFAULT.encode(webUrl, Charset.forName("utf-8"));
            DesktopUtils.browse(new URI(encodeUrl));
        } catch (Exception e) {
            LOGGER.error("打开外部网页{}失败", webUrl, e);
        }
    }


    /**
     * 安装完成后更换按钮
     *
     * @param toolBox    工具项
     * @param toolkitDto 工具信息
     */
    private void refreshStyle(HBox toolBox, ToolkitDto toolkitDto) {
        // Finds the action button by its id in either the DOWNLOAD/UPDATE state (bare tool id) or
        // the INSTALL state (_install suffix), removes it from its row, and rewires the icon using
        // the record now stored for the tool. A button in the cancel or continue state matches
        // neither id.
        JFXButton button = (JFXButton) toolBox.lookup("#" + toolkitDto.getToolId());
        if (button == null) {
            button = (JFXButton) toolBox.lookup("#" + toolkitDto.getToolId() + "_install");
        }
        HBox box = (HBox) button.getParent();
        box.getChildren().remove(button);
        Toolkit newTool = toolkitService.selectByToolId(toolkitDto.getToolId());
        initToolClickEvent(toolkitDto, newTool, toolBox);
    }

    /**
     * 弹出框让选择关联的启动程序
     *
     * @param toolkitDto 工具信息
     */
    private void associateTool(ToolkitDto toolkitDto) throws Exception {
        // Opens a file chooser limited to .exe files on primaryStage. A cancelled chooser throws a
        // plain Exception. When the DTO names a launch program, the chosen file name must equal it
        // ignoring case, otherwise a PctoolException is thrown with a message naming the expected
        // program. Only a passing file is recorded through saveSoftInfo.
        Map<String, List<String>> extenTypeMap = FileUtils.getFileTypeMap(new String[]{"*.exe"}, "EXE");
        File file = FileUtils.openFileDialog("", "选择应用程序", extenTypeMap, this.primaryStage);

        if (file == null) {
            throw new Exception("用户取消关联");
        }
        if (StringUtilsExt.isNotBlank(toolkitDto.getExeLaunchName())) {
            if (!file.getName().equalsIgnoreCase(toolkitDto.getExeLaunchName())) {
                throw new PctoolException("请选择" + toolkitDto.getToolId() + "工具安装目录下的启动程序：" + toolkitDto.getExeLaunchName());
            }
        }
        toolBoxService.saveSoftInfo(file, toolkitDto);
    }


    /**
     * 打开内置工具
     *
     * @param toolId 工具id
     */
    private void showTool(String toolId) {
        // Opens a built-in tool by id. subPower and poe check the network first and return quietly
        // when offline. Most cases create a non-modal dialog that is then tracked in
        // buildInToolMap. robot, log_collect and bridge-control open a browser page, a service
        // dialog or an app and leave dialog null, so repeated clicks are not deduplicated. An
        // unknown id shows the update notice and returns.
        JFXAlert<Void> dialog = null;
        switch (toolId) {
            case "subPower":
                if (!NetUtils.verfyOnlineTips()) {
                    return;
                }

                StackPane powerPane = PowerWebViewUtils.showPower();
                dialog = DialogUtils.showWithWebView("交换机功率计算器", powerPane, Modality.NONE);
                dialog.setTitle("交换机功率计算器");
                break;
            case "poe":
                if (!NetUtils.verfyOnlineTips()) {
                    return;
                }
                StackPane poePane = PoeWebViewUtils.showPoe(600, 400);
                dialog = DialogUtils.showWithWebView("Poe计算器", poePane, Modality.NONE);
                dialog.setTitle("Poe计算器");
                break;
            case "subcalc":
                StackPane subNetPane = SubNetUtils.showSubNet(600, 400);
                dialog = DialogUtils.showWithWebView("子网掩码计算器", subNetPane, Modality.NONE);
                dialog.setTitle("子网掩码计算器");
                break;
            case "ipv6":
                StackPane ipv6Pane = Ipv6Utils.showIpv6(600, 400);
                dialog = DialogUtils.showWithWebView("Ipv6计算器", ipv6Pane, Modality.NONE);
                dialog.setTitle("Ipv6计算器");
                break;
            case "robot":
                try {
                    DesktopUtils.browse(new URI("http://robot.example:8888/robot/interface/index.html"));
                } catch (Exception e) {
                    LOGGER.error("", e);
                }
                break;
            case "compare_tool":
                DiffToolkitService diffToolkitService = new DiffToolkitService();
                dialog = diffToolkitService.showCompareTool();
                break;
            case "batch_config_tool":
                try {
                    // If the batch configuration page fails to load, the exception is logged at
                    // info level and dialog stays null, so nothing is tracked.
                    dialog = ConfigPaneUtils.showConfigPane(loader);
                } catch (IOException e) {
                    LOGGER.info("加载批量设备配置页面失败：", e);
                }
                break;
            case "support_device":
                String supportDeviceListFxmlPath = "platform:/plugin/com.prirarix.pctool.basic/fxml/support-device-list.fxml";
                dialog = DialogUtils.openWithFxml(loader, "可巡检设备列表", supportDeviceListFxmlPath);
                dialog.setTitle("可巡检设备列表");
                break;
            case "log_collect":
                logCollectService.showDialog(loader);
                break;
            case "bridge-control":
                bridgeAppService.start();
                statService.func("tool-page/bridge-tool", "工具箱/点击小锐云桥");
                break;
            default:
                DialogUtils.info("请先更新客户端后再使用小工具！");
                return;
        }
        // The dialog is stored before the close handler is attached, so clicks made while the
        // window is open find it and bring it to the front.
        if (dialog != null) {
            buildInToolMap.put(toolId, dialog);
            dialog.setOnCloseRequest(
                    event -> {
                        if ("batch_config_tool".equals(toolId)) {
                            // Closing the batch configuration or log collection window is blocked
                            // by consuming the event while its task dispatcher still holds
                            // packages, and a warning is shown. The map entry is removed only when
                            // a close is allowed to go ahead.
                            if (TaskDispatcher.getInstance().getTaskPackages().size() > 0) {
                                event.consume();
                                ConfigDialogUtils.warn("检测到配置任务正在运行(强制关闭后定时任务会丢失)，请先停止任务后再关闭窗口！");
                            } else {
                                buildInToolMap.remove(toolId);
                            }
                        } else if ("log_collect".equals(toolId)) {
                            if (com.prirarix.pctool.logcollect.misc.TaskDispatcher.getInstance().getTaskPackages().size() > 0) {
                                event.consume();
                                DialogUtils.open(new DialogParam()
                                        .setParentPane(this)
                                        .setTextContent("检测到日志采集任务正在运行(强制关闭后定时任务会丢失)，请先停止任务后再关闭窗口！")
                                        .setType(DialogType.WARN)
                                );
                            } else {
                                buildInToolMap.remove(toolId);
                            }
                        } else {
                            buildInToolMap.remove(toolId);
                        }
                    }
            );
        }
    }

    /**
     * 生成我的工具的ui
     *
     * @param imageView 工具图标
     * @param toolTitle 工具名称
     */
    private HBox createMineToolBox(ImageView imageView, String toolTitle) {
        // Builds a tile for a user-added tool. The caller attaches the open handler and the delete
        // handler, finding the delete button by its delTool id. The detail button here is never
        // made visible.
        StackPane stackPane = new StackPane(imageView);
        stackPane.setPrefSize(50, 50);
        stackPane.maxHeightProperty().bind(stackPane.prefHeightProperty());
        stackPane.getStyleClass().add("imgPane");
        stackPane.setAlignment(Pos.TOP_CENTER);
        stackPane.setCursor(Cursor.HAND);

        JFXButton detail = new JFXButton("\uf00b");
        detail.getStyleClass().add("hoverBtn");
        detail.setPrefWidth(54);
        detail.setVisible(false);

        detail.setOnMouseClicked(event -> {
            try {
                Node node = (Node) event.getSource();
                if (this.getScene().getWidth() - event.getSceneX() <= 400) {
                    detailPopup.show(node, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, 100, 20);
                } else {
                    detailPopup.show(node, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT, -50, 20);
                }
            } catch (Exception e) {
                LOGGER.error("弹出详情出错：toolkitTitle=" + toolTitle
                        + ",  errorMsg=" + e.getMessage());
            }
        });

        JFXButton deleteBtn = new JFXButton("\uf1f8");
        deleteBtn.setTooltip(new Tooltip("删除"));
        deleteBtn.setPrefWidth(20);
        deleteBtn.getStyleClass().add("hoverBtn");
        deleteBtn.setId("delTool");
        HBox btnHbox = new HBox(deleteBtn, detail);
        btnHbox.setAlignment(Pos.BOTTOM_LEFT);
        btnHbox.setPrefSize(128, 34);
        btnHbox.setSpacing(5);
        btnHbox.setOpacity(0);
        btnHbox.getStyleClass().add("btnBox");

        Label label = new Label();
        label.getStyleClass().add("toolTitle");
        label.setText(toolTitle);
        VBox vBox = new VBox(label, btnHbox);
        vBox.setAlignment(Pos.CENTER_LEFT);
        vBox.setPrefSize(128, 60);
        HBox toolhBox = new HBox(stackPane, vBox);
        toolhBox.setAlignment(Pos.CENTER_LEFT);
        toolhBox.setPrefSize(200, 78);
        toolhBox.setSpacing(10);
        toolhBox.getStyleClass().add("toolItem");
        toolhBox.setOnMouseEntered(hboxEnter);
        toolhBox.setOnMouseExited(hboxExit);
        // Inserting at index 0 keeps addMyTool as the last child of the pane. Newer tiles
        // therefore appear first.
        minetoolPane.getChildren().add(0, toolhBox);
        return toolhBox;
    }

    /**
     * 获取工具详情和执行按钮
     *
     * @param toolkitDto 工具信息
     * @param showBtn    是否显示下载/关联按钮
     * @param linkBtn    关联应用按钮
     */
    private HBox getBtnBox(ToolkitDto toolkitDto, boolean showBtn, JFXButton linkBtn) {

        // Builds the row under a tile's title. It always starts with a detail button. For the four
        // download sources with showBtn true it adds the state-driven action button and the link
        // button; otherwise it adds an invisible 54-wide spacer so rows line up. The row id is
        // <toolId>Box, and the hover handlers find the row by its btnBox class.
        JFXButton detail = new JFXButton("\uf00b");
        detail.getStyleClass().add("hoverBtn");
        detail.setPrefWidth(20);
        detail.setTooltip(new Tooltip("详情"));
        detail.setOnMouseClicked(
                event -> {
                    try {
                        ChromeWebView webView = (ChromeWebView) toolDetail.lookup("#detailWebView");

                        webView.getEngine().load("platform:/plugin/com.prirarix.pctool.toolkit/web/html/"
                                + toolkitDto.getToolId() + "-help.html");

                        // When the help page load succeeds with the title Error 404, the general
                        // help page is loaded instead. Every click adds another listener to the
                        // same web view.
                        webView.getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                            @Override
                            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                                if (newValue == Worker.State.SUCCEEDED) {
                                    System.out.println("title = " + webView.getEngine().getTitle());
                                    if ("Error 404".equals(webView.getEngine().getTitle())) {
                                        webView.getEngine().load("platform:/plugin/com.prirarix.pctool.toolkit/web/html/general-help.html");
                                    }
                                }
                            }
                        });

                        Node node = (Node) event.getSource();
                        if (getScene().getWidth() - event.getSceneX() <= 400) {
                            detailPopup.show(node, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, 100, 20);
                        } else {
                            detailPopup.show(node, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT, -50, 20);
                        }
                    } catch (Exception e) {
                        LOGGER.error("弹出详情出错：toolkitTitle=" + toolkitDto.getToolName()
                                + ",  errorMsg=" + e.getMessage());
                    }
                }
        );
        HBox btnHbox = new HBox(detail);
        if (showBtn && (toolkitDto.getToolSource() == ToolSource.INSTALLPACKAGE
                || toolkitDto.getToolSource() == ToolSource.EXTENSION
                || toolkitDto.getToolSource() == ToolSource.DOWNLOAD_URL
                || toolkitDto.getToolSource() == ToolSource.YUNPAN_URL)) {

            JFXButton actionBtn = new JFXButton();
            actionBtn.getStyleClass().addAll("hoverBtn", "doAction");

            // The button starts in UPDATE or DOWNLOAD state according to the DTO's update flag.
            // Both states set the bare tool id, which doAction treats as a new download.
            initBtnStyle(actionBtn, toolkitDto.getToolId(), toolkitDto.getIsUpate() ? BTN_TYPE.UPDATE : BTN_TYPE.DOWNLOAD);

            actionBtn.setCursor(Cursor.HAND);
            btnHbox.getChildren().add(actionBtn);
            actionBtn.setOnMouseClicked(
                    event -> {
                        // Reads the button from the event source when clicked, so doAction sees
                        // the current id even though it changes after every state switch.
                        JFXButton updateBtn = (JFXButton) event.getSource();
                        doAction(toolkitDto, updateBtn, linkBtn);
                    }
            );

            linkBtn.setText("\uf0c1");
            linkBtn.getStyleClass().add("hoverBtn");
            linkBtn.setTooltip(new Tooltip("关联应用"));
            btnHbox.getChildren().add(linkBtn);
            // Linking lets the user pick the installed exe, deletes the downloaded package if it
            // is still in toolDir, reloads the record and switches the tile to launch it. A
            // PctoolException shows its message; any other exception, including a cancelled
            // chooser, is only logged and the tile is left unchanged.
            linkBtn.setOnMouseClicked(
                    event -> {
                        try {
                            associateTool(toolkitDto);
                            File tool = new File(toolDir + File.separator + toolkitDto.getToolName());
                            if (isInToolDir(tool) && tool.exists() && tool.isFile()) {
                                tool.delete();
                            }
                            Toolkit newTool = toolkitService.selectByToolId(toolkitDto.getToolId());
                            getIconBtnAndInit(actionBtn, newTool, toolkitDto, linkBtn);
                            String auditMsg = MessageFormat.format("用户将：{0} 关联应用", toolkitDto.getToolTitle());
                            statService.func("pctool/com.prirarix.pctool.toolkit/all-tool/link-tool", auditMsg);
                        } catch (PctoolException e) {
                            DialogUtils.info(e.getMessage());
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage());
                        }
                    }
            );

        } else {
            // An invisible 54-wide spacer takes the place of the action and link buttons so that
            // rows without them keep the same layout.
            JFXButton placeHolderBtn = new JFXButton("站位");//用来占位
            placeHolderBtn.getStyleClass().add("hoverBtn");
            placeHolderBtn.setPrefWidth(54);
            placeHolderBtn.setVisible(false);
            btnHbox.getChildren().add(placeHolderBtn);
        }
        btnHbox.setAlignment(Pos.BOTTOM_LEFT);
        btnHbox.setPrefSize(128, 34);
        btnHbox.setSpacing(5);
        btnHbox.setOpacity(0);
        btnHbox.getStyleClass().add("btnBox");
        btnHbox.setId(toolkitDto.getToolId() + "Box");

        return btnHbox;
    }


    /**
     * Closes, on the JavaFX thread, the progress dialog that showProgress stored under this tool
     * id. showProgress must have run for the same id first.
     */
    private void closeProgress(String toolId) {
        Platform.runLater(
                () -> {
                    progressMap.get(toolId).close();
                }
        );
    }

    /**
     * Opens a progress dialog with its cancel button hidden, so no cancel is offered while
     * unpacking, and stores it under the tool id. A second install of the same tool replaces the
     * stored dialog.
     */
    private void showProgress(String title, String toolId) {
        JFXAlert<Void> progress = DialogUtils.progress(title, this.loader);
        JFXButton cancleBtn = (JFXButton) progress.getDialogPane().lookup("#cancleBtn");
        cancleBtn.setVisible(false);
        progressMap.put(toolId, progress);
    }


    /**
     * 验证本地是否已下载
     *
     * @param toolkitDto 工具信息
     */
    private boolean validateLocalTool(ToolkitDto toolkitDto) {
        // True only when the DTO's file name resolves inside toolDir and names an existing regular
        // file. createAllToolBox uses this to offer INSTALL instead of a new download.
        File tool = new File(toolDir + File.separator + toolkitDto.getToolName());
        if (isInToolDir(tool) && tool.exists() && tool.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * 判断文件是否位于工具下载目录内
     *
     * @param file 待判断的文件
     */
    private boolean isInToolDir(File file) {
        // Compares canonical paths, which resolve .. segments. Appending the separator makes a
        // sibling such as toolDir-old fail even though its path shares the text prefix, and makes
        // toolDir itself fail too. An IOException while resolving a path counts as outside.
        try {
            String base = toolDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * 7z解压
     *
     * @param downLoadFile 下载的压缩包
     * @param toolId       工具id，作为解压目录名
     */
    private void unZip7z(File downLoadFile, String toolId) throws IOException {
        // Guava's createParentDirs creates only the parent folders of the target, which is toolDir
        // here, not toolDir\\<toolId> itself. SevenZUtils.decompress receives that target
        // directory, and the archive is deleted afterwards.
        File un7zFile = new File(toolDir + "\\" + toolId);
        Files.createParentDirs(un7zFile);
        SevenZUtils.decompress(downLoadFile.getAbsolutePath(), un7zFile);
        downLoadFile.delete();
    }

    /**
     * 初始化按钮样式
     *
     * @param actionBtn 操作按钮
     * @param toolId    工具id
     * @param btnType   按钮类型：下载、更新、取消、安装、继续
     */
    private void initBtnStyle(JFXButton actionBtn, String toolId, BTN_TYPE btnType) {
        // Removes every copy of the updateBtn and canceLBtn classes, then sets the glyph, tooltip
        // and id for the new state. Every state except CONTINUE adds another doAction class, so
        // the class list can hold it several times; lookup(".doAction") still finds the button.
        String btnText = "";
        while (actionBtn.getStyleClass().contains("updateBtn")) {
            actionBtn.getStyleClass().remove("updateBtn");
        }
        while (actionBtn.getStyleClass().contains("canceLBtn")) {
            actionBtn.getStyleClass().remove("canceLBtn");
        }
        switch (btnType) {
            case DOWNLOAD:
                btnText = "\uf0ed";
                actionBtn.getStyleClass().add("doAction");
                actionBtn.setTooltip(new Tooltip("下载"));
                break;
            case UPDATE:
                btnText = "\uf021";
                actionBtn.getStyleClass().add("doAction");
                actionBtn.setTooltip(new Tooltip("更新"));
                break;
            case CANCEL:
                btnText = "\uf00d";
                // The id gets a state suffix, e.g. tool id ping gives ping_cancelLoad here and
                // ping_install in the INSTALL case. doAction matches these suffixes with indexOf.
                toolId += "_cancelLoad";
                actionBtn.getStyleClass().add("doAction");
                actionBtn.setTooltip(new Tooltip("取消"));
                break;
            case INSTALL:
                btnText = "\uf1b2";
                toolId += "_install";
                actionBtn.getStyleClass().add("doAction");
                actionBtn.setTooltip(new Tooltip("安装"));
                break;
            case CONTINUE:
                btnText = "\uf0ed";
                // CONTINUE changes only the glyph and id. The tooltip and style classes keep
                // whatever the previous state set.
                toolId += "_continue";
                break;
            default:
                break;
        }
        actionBtn.setText(btnText);
        actionBtn.setPrefWidth(20);
        // The id is the only place the button's state is stored. doAction and refreshStyle both
        // depend on it, so any new state needs a matching suffix in both.
        actionBtn.setId(toolId);
    }

    /**
     * 获取图标
     *
     * @param toolIcon 图标文件名
     */
    private ImageView getToolIcon(String toolIcon) {
        // Tries the icon bundled at /image/toolIcon/<name> first, then the local icon cache, then
        // downloads the icon from the server into the cache and reads it again. If all three fail,
        // the default icon created first is kept. Whichever view is returned is sized to 50 x 50.
        ImageView imageView = new ImageView("/image/toolIcon/default.png");
        try {
            //jar包中的路径
            imageView = new ImageView("/image/toolIcon/" + toolIcon);
        } catch (Exception e) {
            try {
                imageView = getIconFromLocal(toolIcon);
            } catch (Exception e1) {
                try {
                    toolBoxService.getIconFromServer(toolIcon, toolIconDir);
                    imageView = getIconFromLocal(toolIcon);
                } catch (Exception e2) {
                    LOGGER.error("获取工具图标失败:", e2);

                }
            }
        }
        imageView.setFitHeight(50.0);
        imageView.setFitWidth(50.0);
        return imageView;
    }

    /**
     * Reads <toolIconDir>\\<name>. A missing file throws, which makes getToolIcon fall back to
     * downloading the icon from the server.
     */
    private ImageView getIconFromLocal(String toolIcon) throws Exception {
        File file = new File(toolIconDir + "\\" + toolIcon);
        if (file.exists() && file.isFile()) {

            return new ImageView(new Image(new FileInputStream(file)));
        } else {
            throw new Exception("没找到文件");
        }
    }


    /**
     * 添加监听
     */
    private void initListener() {
        // Loads the detail popup from FXML on the JavaFX thread and wires its close button. If the
        // load fails, toolDetail stays null, and the detail buttons' handlers catch the exception
        // from their lookup and log it.
        Platform.runLater(() -> {
            try {
                toolDetail = FXMLLoader.load(this.getClass().getResource("/fxml/tool-detail.fxml"));
                detailPopup = new JFXPopup(toolDetail);
            } catch (IOException e) {
                LOGGER.error("加载fxml文件失败：", e);
            }

            if (toolDetail != null) {
                Node popCloseBtn = toolDetail.lookup("#closeBtn");
                popCloseBtn.setOnMouseClicked(
                        event -> {
                            if (detailPopup.isShowing()) {
                                detailPopup.hide();
                            }
                        }
                );
            }
        });

        addMyTool.setOnMouseClicked(
                event -> {
                    if (!userService.isLogin()) {
                        LoginDialogUtils.showLoginDialog(primaryStage);
                        return;
                    }
                    statService.pv("pctool/com.prirarix.pctool.toolkit/mine-tool/add", "用户点击我的工具添加按钮");
                    // On confirm, the tab at index 1 is the website form and any other tab is the
                    // local software form. Each early return keeps the dialog open. dialog.close
                    // is reached only after the add attempt, even when that attempt showed an
                    // error.
                    DialogUtils.confirmWithFxmlAndCallback(loader, "添加我的工具", "确认", "platform:/plugin/com.prirarix.pctool.toolkit/fxml/add-tool.fxml", alertObj -> {
                        JFXAlert dialog = (JFXAlert) alertObj;
                        TabPane tabPane = (TabPane) dialog.getDialogPane().lookup("#tabpane");

                        Text canAddToMayTool = (Text) dialog.getDialogPane().lookup("#canAddToMayTool");
                        if (tabPane.getSelectionModel().selectedIndexProperty().getValue().equals(1)) {
                            JFXTextField website = (JFXTextField) dialog.getDialogPane().lookup("#website");
                            JFXTextField websiteName = (JFXTextField) dialog.getDialogPane().lookup("#websiteName");
                            if (!website.validate()) {
                                DialogUtils.info("请先填写网址！");
                                return;
                            }
                            if (!websiteName.validate()) {
                                DialogUtils.info("请先填写网址名称！");
                                return;
                            }
                            // Only the exact text ok in #canAddToMayTool lets the website be
                            // added. Any other value returns silently and leaves the dialog open.
                            if (!"ok".equals(canAddToMayTool.getText())) {
                                return;
                            }
                            if (StringUtils.isNotBlank(website.getText())) {
                                try {
                                    Toolkit toolkit = toolBoxService.addWebsite(website.getText(), websiteName.getText());
                                    this.appendToolBoxToPane(toolkit);
                                } catch (PctoolException e) {
                                    DialogUtils.info(e.getMessage());
                                }
                            }
                            String auditMsg = MessageFormat.format("用户在我的工具中添加网址：{0}", website.getText());
                            String id = "pctool/com.prirarix.pctool.toolkit/mine-tool/add-website";
                            String data = MessageFormat.format("websiteName={0} & website={1}", websiteName.getText(), website.getText());
                            statService.func(id, data, auditMsg);
                        } else {
                            Text fileNameText = (Text) dialog.getDialogPane().lookup("#fileNameText");
                            if (StringUtils.isBlank(fileNameText.getText())) {
                                DialogUtils.info("请先选择应用！");
                                return;
                            }
                            File tool = new File(fileNameText.getText());
                            Text iconNameText = (Text) dialog.getDialogPane().lookup("#iconNameText");
                            File iconFile = new File(iconNameText.getText());
                            // A path that is not an existing regular file skips the add, but the
                            // statistic is still posted and the dialog still closes.
                            if (tool.exists() && tool.isFile()) {
                                try {
                                    Toolkit toolkit = toolBoxService.addSoftware(tool, iconFile);
                                    this.appendToolBoxToPane(toolkit);
                                } catch (IOException e) {
                                    LOGGER.error("添加本地应用失败：", e);
                                } catch (PctoolException e) {
                                    DialogUtils.info(e.getMessage());
                                }
                            }
                            String auditMsg = MessageFormat.format("用户在我的工具中添加本地软件：{0}", fileNameText.getText());
                            String id = "pctool/com.prirarix.pctool.toolkit/mine-tool/add-tool";
                            String data = MessageFormat.format("softwareName={0}", fileNameText.getText());
                            statService.func(id, data, auditMsg);
                        }
                        dialog.close();
                    });
                }
        );

        // Clicking 全部工具 shows every category section except 我的工具. Clicking any other entry hides
        // all sections and then shows only that entry's section. In both cases the previous
        // selection loses its style class and gets its plain icon back, and the clicked entry gets
        // the selected class and the _selected icon.
        List<Node> hBoxs = menuBox.getChildren();
        hBoxs.forEach(
                item -> {
                    HBox toolMenu = (HBox) item;
                    toolMenu.setOnMouseClicked(
                            event -> {
                                boolean isSelectAllTool = "alltoolHBox".equals(toolMenu.getId());
                                hBoxs.forEach(
                                        box -> {
                                            HBox boxIndex = (HBox) box;
                                            if (!"alltoolHBox".equals(box.getId())) {// 全部工具不显示分类标题
                                                if (isSelectAllTool && !"minetoolHBox".equals(box.getId())) {
                                                    refreshBoxStatus(boxIndex, true);
                                                } else {
                                                    refreshBoxStatus(boxIndex, false);
                                                }
                                            }
                                            // The loop runs once for each copy of the selection
                                            // class. Each pass replaces the icon with the plain
                                            // one named from the id, e.g. devicetoolHBox gives
                                            // /image/devicetool.png.
                                            while (boxIndex.getStyleClass().contains("navHBox-selected")) {
                                                boxIndex.getStyleClass().remove("navHBox-selected");
                                                String name = boxIndex.getId().replace("HBox", ".png");
                                                ImageView image = new ImageView("/image/" + name);
                                                image.setFitWidth(15.0);
                                                image.setFitHeight(15.0);
                                                boxIndex.getChildren().set(0, image);
                                            }
                                        }
                                );

                                toolMenu.getStyleClass().add("navHBox-selected");
                                // The selected icon name comes from the id, e.g. alltoolHBox gives
                                // /image/alltool_selected.png. It replaces child 0 of the entry,
                                // which is the icon.
                                String imageName = item.getId().replace("HBox", "_selected.png");
                                ImageView imageView = new ImageView("/image/" + imageName);
                                imageView.setFitWidth(15.0);
                                imageView.setFitHeight(15.0);
                                toolMenu.getChildren().set(0, imageView);
                                if (!isSelectAllTool) {// 全部工具不显示我的工具
                                    refreshBoxStatus(toolMenu, true);
                                }
                            }
                    );
                }
        );

        // Pressing Enter and clicking the search button both search the category and 我的工具 tiles
        // with the lower-cased text.
        driveSearch.setOnAction(
                event -> {
                    String searchText = driveSearch.getText().toLowerCase();
                    searchText(searchText, true, true);
                }
        );

        imgSearch.setOnMouseClicked(
                event -> {
                    String searchText = driveSearch.getText().toLowerCase();
                    searchText(searchText, true, true);
                }
        );
    }

    /**
     * Maps a menu entry id to its section by replacing HBox, e.g. inspecttoolHBox gives the title
     * row inspecttoolBox and the pane inspecttoolPane, both looked up in toolScrollPane. Visible
     * and managed are set together so hidden sections take no space. It is never called for
     * alltoolHBox, which has no matching section.
     */
    private void refreshBoxStatus(HBox boxIndex, boolean visible) {
        String boxName = boxIndex.getId().replace("HBox", "Box");
        String paneName = boxIndex.getId().replace("HBox", "Pane");

        HBox boxTitleBox = (HBox) toolScrollPane.lookup("#" + boxName);

        FlowPane boxContentPane = (FlowPane) toolScrollPane.lookup("#" + paneName);

        boxTitleBox.setVisible(visible);
        boxTitleBox.setManaged(visible);
        boxContentPane.setVisible(visible);
        boxContentPane.setManaged(visible);
    }


    /**
     * Matching is a case-insensitive substring test on trimmed text. Callers lower-case the text,
     * and an empty search shows every item. Only tool items in the category panes and the HBox
     * children of minetoolPane are affected; the product link tiles carry no ".toolTitle" label
     * and the add button is not an HBox, so both stay.
     */
    private void searchText(String searchText, boolean searchAll, boolean searchMine) {
        if (searchAll) {
            List<Node> allList = new ArrayList<>();
            allList.addAll(usualtoolPane.getChildren());
            allList.addAll(devicetoolPane.getChildren());
            allList.addAll(inspecttoolPane.getChildren());
            allList.addAll(producttoolPane.getChildren());
            allList.forEach(
                    node -> {
                        HBox toolBox = (HBox) node;
                        Label titleLbl = (Label) toolBox.lookup(".toolTitle");
                        if (titleLbl == null) {
                            return;
                        }
                        // Each titled tile is hidden first and shown again only on a match. For
                        // example, "Ping Tool" is lower-cased to "ping tool", and the search "
                        // ping " trims to "ping" and matches.
                        toolBox.setVisible(false);
                        toolBox.setManaged(false);

                        String title = titleLbl.getText().toLowerCase();

                        if (title.indexOf(searchText.trim()) >= 0) {
                            toolBox.setVisible(true);
                            toolBox.setManaged(true);
                        }
                    }
            );
        }

        if (searchMine) {
            ObservableList<Node> mineList = minetoolPane.getChildren();
            mineList.forEach(
                    node -> {
                        // Only HBox children are filtered, so addMyTool, an ImageView, always
                        // stays visible.
                        if (node instanceof HBox) {
                            HBox toolBox = (HBox) node;
                            toolBox.setVisible(false);
                            toolBox.setManaged(false);
                            Label titleLbl = (Label) toolBox.lookup(".toolTitle");
                            String title = titleLbl.getText().toLowerCase();
                            if (title.indexOf(searchText.trim()) >= 0) {
                                toolBox.setVisible(true);
                                toolBox.setManaged(true);
                            }
                        }
                    }
            );
        }

    }


    /**
     * Shared hover handlers that every tile builder installs on its tile HBox. They find the
     * button row by its btnBox class and switch its opacity between 0 and 1, so each tile must
     * contain such a row.
     */
    EventHandler<MouseEvent> hboxEnter = event -> {
        Node node = (Node) event.getSource();
        Node btnBox = node.lookup(".btnBox");
        btnBox.setOpacity(1.0);
    };


    EventHandler<MouseEvent> hboxExit = event -> {
        Node node = (Node) event.getSource();
        Node btnBox = node.lookup(".btnBox");
        btnBox.setOpacity(0.0);
    };


    /**
     * 添加至我的工具
     *
     * @param toolkit 要添加的工具
     */
    private void appendToolBoxToPane(Toolkit toolkit) {
        // Adds one tile to 我的工具 according to the record type. A WEBSITE loads the stored icon url
        // as an image URL and opens the site when the icon is clicked. Any other type loads the
        // icon from a file path and starts the program on a click anywhere on the tile. Delete
        // removes the record on a worker and the tile at once, with no confirmation.
        String iconPath = toolkit.getIconUrl();
        String exePath = toolkit.getUrl();
        if (toolkit.getType().equals(ToolkitType.WEBSITE)) {

            Image image = new Image(iconPath);

            ImageView imageView = new ImageView(image);
            imageView.setFitWidth(50.0);
            imageView.setFitHeight(50.0);
            HBox toolBox = this.createMineToolBox(imageView, toolkit.getName() + "-网站");
            imageView.setOnMouseClicked(
                    event -> {
                        try {
                            DesktopUtils.browse(new URI(toolkit.getUrl()));
                        } catch (URISyntaxException e) {
                            LOGGER.error("", e);
                        }
                        String id = "pctool/com.prirarix.pctool.toolkit/mine-tool/open-website";
                        String auditMsg = MessageFormat.format("用户打开我的工具已添加的网站：{0}", toolkit.getName());
                        // Opening a website records both a page view and a function event under
                        // the same id. The function event carries the site name as data.
                        statService.pv(id, "用户打开我的工具已添加的网址");
                        String data = MessageFormat.format("websiteName= {0}", toolkit.getName());
                        statService.func(id, data, auditMsg);
                    }
            );
            JFXButton delTool = (JFXButton) toolBox.lookup("#delTool");
            delTool.setOnMouseClicked(
                    event -> {
                        ThreadUtils.run(
                                () -> {
                                    toolkitService.deleteByPrimaryKey(toolkit.getId());
                                }
                        );
                        minetoolPane.getChildren().remove(toolBox);
                        statService.func("pctool/com.prirarix.pctool.toolkit/mine-tool/delete-website", "用户删除我的工具中的网站");
                    }
            );
        } else {
            HBox toolBox = this.createMineToolBox(this.getImageByIcon(new File(iconPath)), toolkit.getName());
            // The click handler is on the whole tile, so a click on its delete button, a child of
            // the tile, may also reach this handler.
            toolBox.setOnMouseClicked(
                    event -> {
                        this.toolBoxService.startProgram(exePath);
                        String id = "pctool/com.prirarix.pctool.toolkit/mine-tool/open-tool";
                        String auditMsg = MessageFormat.format("用户打开我的工具已添加的本地软件：{0}", toolkit.getName());
                        statService.pv(id, "用户打开我的工具已添加的本地软件");
                        String data = MessageFormat.format("toolName= {0}", toolkit.getName());
                        statService.func(id, data, auditMsg);
                    }
            );
            JFXButton delTool = (JFXButton) toolBox.lookup("#delTool");
            delTool.setOnMouseClicked(
                    event -> {
                        ThreadUtils.run(
                                () -> {
                                    toolkitService.deleteByPrimaryKey(toolkit.getId());
                                }
                        );
                        minetoolPane.getChildren().remove(toolBox);
                        statService.func("pctool/com.prirarix.pctool.toolkit/mine-tool/delete-tool", "用户删除我的工具中的本地软件");
                    }
            );
        }
    }

    /**
     * Rebuilds 我的工具 from the logged-in user's records. checkToolKit runs before each tile is
     * added, and an IOException from it skips only that tool.
     */
    public void refresh() {
        minetoolPane.getChildren().clear();
        minetoolPane.getChildren().add(addMyTool);
        List<Toolkit> list = toolkitService.selectAllWithLoginUser();

        for (int i = 0; i < list.size(); i++) {
            Toolkit toolkit = list.get(i);
            try {
                this.toolBoxService.checkToolKit(toolkit);
                this.appendToolBoxToPane(toolkit);
            } catch (IOException e) {
                LOGGER.error("保存应用图标失败:", e);
            }
        }
    }

    /**
     * A missing icon file is logged and gives an ImageView with a null image, still sized 50 x 50,
     * so the tile is drawn without a picture.
     */
    private ImageView getImageByIcon(File file) {
        Image image = null;
        try {
            image = new Image(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            LOGGER.error("找不到文件：" + file.getAbsolutePath());
        }
        ImageView imageView = new ImageView(image);
        imageView.setFitWidth(50.0);
        imageView.setFitHeight(50.0);
        return imageView;
    }


}
