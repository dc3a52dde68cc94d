/*
 * Builds and drives a JavaFX page that lists e-learning courses as a wrapping grid of video cells,
 * with a search box, completion-status and product-line filters, three sortable columns, a
 * learning-map entry and infinite scrolling. initUi assembles the node tree, and postAction then
 * runs initData, which resets to the first page, attaches the input listeners and starts a load,
 * followed by initEvent, which reloads on login-bus events and on network reconnect. Every load
 * goes through updateCourseList: it cancels the previous background task and, on a worker thread,
 * fills the shared request object in getCourseList, queries the service, and hands the list to
 * renderCourseList, which posts each cell to the FX thread. The filter, sort and search handlers
 * only change that request object and the static selection names, reset pageIndex to 1 and reload.
 * The scroll listener raises pageIndex and uses canload to allow one next-page load at a time.
 */
package com.prirarix.pctool.elearning.ui.page;

import com.prirarix.pctool.framework.util.net.NetStatusEvent;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.base.BasePage;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.lang.SystemExt;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.elearning.dto.ElearingCourseDto;
import com.prirarix.pctool.elearning.dto.ElearingRequestVo;
import com.prirarix.pctool.elearning.service.ElearingService;
import com.prirarix.pctool.elearning.util.VideoUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class ElearningMainPage extends BasePage {

    private VBox rootBox;
    private HBox searchBox;
    private HBox searchFieldBox;
    private TextField courseSearch;
    private ImageView searchBtn;
    private HBox filterBox;
    private VBox filterLabelsBox;
    private HBox completeRow;
    private Label completeLabel;
    private HBox completeStateBox;
    private Label stateunlimitLbl;
    private Label stateuncompleteLbl;
    private Label statecompleteLbl;
    private HBox productRow;
    private Label productLabel;
    private HBox productBox;
    private Label unlimitLbl;
    private Label exchangeLbl;
    private Label routerLbl;
    private Label wirelessLbl;
    private Label gatewayLbl;
    private Label securityLbl;
    private Label applicationLbl;
    private Label desktopLbl;
    private Label ruiyiLbl;
    private Label solutionLbl;
    private Label industryKnowLbl;
    private Label profQaLbl;
    private Label wisdomRoomLbl;
    private HBox mapBox;
    private HBox learningMap;
    private ImageView mapIcon;
    private Label mapLabel;
    private ImageView mapArrowIcon;
    private HBox sortRow;
    private HBox sortBox;
    private HBox begintime;
    private Label beginTimeLabel;
    private HBox completetime;
    private Label completeTimeLabel;
    private HBox progress;
    private Label progressLabel;
    private HBox courseCountBox;
    private Label courseCountLabel;
    private Label couseTotal;
    private ScrollPane videoScrollPane;
    private VBox videoContainer;
    /**
     * Grid that receives every course cell. initUi assigns a new FlowPane here, and rendering,
     * clearing and the empty placeholder all target whichever pane was assigned last.
     */
    private static FlowPane videoListPane;

    private static final Logger LOGGER = LoggerFactory.getLogger(ElearningMainPage.class);
    /**
     * Loader handed to VideoUtils.player when a video opens and to FxmlLoaderUtils.load when the
     * learning map opens.
     */
    @Inject
    @LocalInstance
    private FXMLLoader loader;
    /**
     * Host pane where the learning-map view is shown, and from which the map and detail views are
     * removed on login-bus events.
     */
    @Inject
    private StackPane contentPane;
    @Inject
    private Stage primaryStage;
    @Inject
    private ElearingService elearingService;
    /**
     * Single request object reused for every query. The filter and sort handlers write catalog id,
     * status, order and sort into it, and getCourseList adds the page index and search text just
     * before each call, so the chosen filters stay in force while further pages load.
     */
    private ElearingRequestVo elearingRequestVo = new ElearingRequestVo();

    /**
     * Written on the FX thread by the handlers and the scroll listener, and read on the worker
     * thread in getCourseList and inside clearCourse's posted runnable, hence volatile. The value
     * 1 is what makes a render replace the grid rather than append to it.
     */
    private volatile Integer pageIndex = 1;

    /**
     * Last page index the scroll listener may still step past; it is recomputed from the server
     * total after every fetch.
     */
    private Integer pageMax;
    /**
     * Id of the selected product label. changeProduct compares a click against it and maps it to a
     * catalog id.
     */
    private static String productlabelName = "unlimit";
    /**
     * Id of the selected completion-status label, used in the same way by changeCompleteState.
     */
    private static String statelabelName = "unlimit";
    /**
     * Id of the sort column last clicked. A click on a different column restarts the sort cycle
     * for that column.
     */
    private static String sortlabelName = "";
    /**
     * Current sort direction as sent to the server: "-1" when unsorted, "1" after the first click
     * on a column and "0" after the second.
     */
    private static String sortType = "-1";
    /**
     * Gate for the scroll listener. It is set false when a next-page load starts and back to true
     * in renderCourseList's finally block, so repeated scroll events during one load do not queue
     * more pages.
     */
    private static Boolean canload = true;

    /**
     * Serializes renderCourseList between worker tasks whose runs overlap, so one task's
     * clear-and-fill sequence is not interleaved with another's.
     */
    private Lock lock = new ReentrantLock();

    @Inject
    private IEventBroker eventBroker;

    @Inject
    private StatService statService;

    /**
     * Runs after initUi has built the nodes, because initData attaches listeners to them and reads
     * the search field. initEvent then wires the external triggers that call back into the same
     * loading path.
     */
    @Override
    public void postAction() {
        initData();
        initEvent();
    }

    /**
     * Creates every node, applies sizes and styles, and assembles the tree top to bottom: search
     * row, filter rows with the learning-map button, sort-and-count row, then the scrolling grid.
     * The ids given to the filter labels and sort columns are the keys the click handlers switch
     * on and look up, and the style class actived marks the current selection.
     */
    @Override
    public void initUi() {
        this.rootBox = new VBox();
        this.searchBox = new HBox();
        this.searchFieldBox = new HBox();
        this.courseSearch = new TextField();
        this.searchBtn = new ImageView();
        this.filterBox = new HBox();
        this.filterLabelsBox = new VBox();
        this.completeRow = new HBox();
        this.completeLabel = new Label();
        this.completeStateBox = new HBox();
        this.stateunlimitLbl = new Label();
        this.stateuncompleteLbl = new Label();
        this.statecompleteLbl = new Label();
        this.productRow = new HBox();
        this.productLabel = new Label();
        this.productBox = new HBox();
        this.unlimitLbl = new Label();
        this.exchangeLbl = new Label();
        this.routerLbl = new Label();
        this.wirelessLbl = new Label();
        this.gatewayLbl = new Label();
        this.securityLbl = new Label();
        this.applicationLbl = new Label();
        this.desktopLbl = new Label();
        this.ruiyiLbl = new Label();
        this.solutionLbl = new Label();
        this.industryKnowLbl = new Label();
        this.profQaLbl = new Label();
        this.wisdomRoomLbl = new Label();
        this.mapBox = new HBox();
        this.learningMap = new HBox();
        this.mapIcon = new ImageView();
        this.mapLabel = new Label();
        this.mapArrowIcon = new ImageView();
        this.sortRow = new HBox();
        this.sortBox = new HBox();
        this.begintime = new HBox();
        this.beginTimeLabel = new Label();
        this.completetime = new HBox();
        this.completeTimeLabel = new Label();
        this.progress = new HBox();
        this.progressLabel = new Label();
        this.courseCountBox = new HBox();
        this.courseCountLabel = new Label();
        this.couseTotal = new Label();
        this.videoScrollPane = new ScrollPane();
        this.videoContainer = new VBox();
        videoListPane = new FlowPane();

        this.setId("elearningPane");
        this.setPrefHeight(733.0);
        this.setPrefWidth(1366.0);
        this.setStyle("-fx-background-color: #faf8f8;");
        this.getStyleClass().add("mainPane");

        this.rootBox.setPrefHeight(200.0);
        this.rootBox.setPrefWidth(70.0);

        this.searchBox.setPrefHeight(32.0);
        this.searchBox.setPrefWidth(1326.0);

        this.searchFieldBox.setAlignment(Pos.CENTER);
        this.searchFieldBox.setMaxHeight(32.0);
        this.searchFieldBox.setMaxWidth(480.0);
        this.searchFieldBox.setMinWidth(200.0);
        this.searchFieldBox.setPrefHeight(28.0);
        this.searchFieldBox.setPrefWidth(480.0);
        this.searchFieldBox
                .setStyle("-fx-border-color: #ddd; -fx-border-radius: 5; -fx-background-color: #fff; -fx-background-radius: 5;");

        this.courseSearch.setPrefHeight(26.0);
        this.courseSearch.setPrefWidth(443.0);
        this.courseSearch.setPromptText("搜索视频主题");
        this.courseSearch.setStyle("-fx-border-width: 0; -fx-background-color: transparent; -fx-border-radius: 3;");
        this.courseSearch.getStyleClass().add("de-sai-hei");

        this.searchBtn.setFitHeight(18.0);
        this.searchBtn.setFitWidth(18.0);
        this.searchBtn.setPickOnBounds(true);
        this.searchBtn.setPreserveRatio(true);
        this.searchBtn.setStyle("-fx-cursor: hand;");
        this.searchBtn.getStyleClass().add("deviceButton");
        // Class.getResource returns null for a missing resource, so an absent icon file makes
        // initUi fail with a NullPointerException here; the same holds for the map icons and the
        // stylesheet.
        this.searchBtn
                .setImage(new Image(this.getClass().getResource("/image/searchIcon.png").toExternalForm()));
        HBox.setMargin(this.searchBtn, new Insets(0.0, 0.0, 0.0, 5.0));

        this.filterBox.setMaxHeight(Control.USE_PREF_SIZE);
        this.filterBox.setPrefHeight(80.0);
        this.filterBox.setPrefWidth(200.0);

        this.filterLabelsBox.setAlignment(Pos.CENTER_LEFT);
        this.filterLabelsBox.setPrefHeight(80.0);
        this.filterLabelsBox.setPrefWidth(1342.0);
        this.filterLabelsBox.getStyleClass().add("pctool-font-14");

        this.completeRow.setAlignment(Pos.CENTER_LEFT);
        this.completeRow.setPrefHeight(35.0);
        this.completeRow.setPrefWidth(1121.0);

        this.completeLabel.setPrefWidth(90.0);
        this.completeLabel.getStyleClass().add("de-sai-hei-bold");
        this.completeLabel.setText("完成情况：");
        this.completeLabel.setTextFill(Color.valueOf("#333333"));

        HBox.setHgrow(this.completeStateBox, Priority.ALWAYS);
        this.completeStateBox.setId("completeStateBox");
        this.completeStateBox.setAlignment(Pos.CENTER_LEFT);

        // The status labels carry the ids stateunlimit, stateuncomplete and statecomplete, which
        // changeCompleteState maps to the status values -1, 0 and 1. Only this label starts with
        // actived.
        this.stateunlimitLbl.setText("不限");
        this.stateunlimitLbl.setId("stateunlimit");
        this.stateunlimitLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.stateunlimitLbl.setCursor(Cursor.HAND);
        this.stateunlimitLbl.getStyleClass().add("actived");

        this.stateuncompleteLbl.getStyleClass().add("de-sai-hei");
        this.stateuncompleteLbl.setText("未完成");
        this.stateuncompleteLbl.setId("stateuncomplete");
        this.stateuncompleteLbl.setTextFill(Color.valueOf("#333333"));
        this.stateuncompleteLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.stateuncompleteLbl.setCursor(Cursor.HAND);

        this.statecompleteLbl.getStyleClass().add("de-sai-hei");
        this.statecompleteLbl.setText("已完成");
        this.statecompleteLbl.setId("statecomplete");
        this.statecompleteLbl.setTextFill(Color.valueOf("#333333"));
        this.statecompleteLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.statecompleteLbl.setCursor(Cursor.HAND);

        this.productRow.setAlignment(Pos.CENTER_LEFT);
        this.productRow.setPrefHeight(35.0);
        this.productRow.setPrefWidth(1121.0);

        this.productLabel.setPrefWidth(90.0);
        this.productLabel.getStyleClass().add("de-sai-hei-bold");
        this.productLabel.setText("产品线：");
        this.productLabel.setTextFill(Color.valueOf("#333333"));

        HBox.setHgrow(this.productBox, Priority.ALWAYS);
        this.productBox.setId("productBox");
        this.productBox.setAlignment(Pos.CENTER_LEFT);

        // Each product label's id, starting with unlimit here, is the key changeProduct switches
        // on to pick a catalog id. This label starts marked actived.
        this.unlimitLbl.setText("不限");
        this.unlimitLbl.setId("unlimit");
        this.unlimitLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.unlimitLbl.setCursor(Cursor.HAND);
        this.unlimitLbl.getStyleClass().add("actived");

        this.exchangeLbl.getStyleClass().add("de-sai-hei");
        this.exchangeLbl.setText("交换产品");
        this.exchangeLbl.setId("exchange");
        this.exchangeLbl.setTextFill(Color.valueOf("#333333"));
        this.exchangeLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.exchangeLbl.setCursor(Cursor.HAND);

        this.routerLbl.getStyleClass().add("de-sai-hei");
        this.routerLbl.setText("路由产品");
        this.routerLbl.setId("router");
        this.routerLbl.setTextFill(Color.valueOf("#333333"));
        this.routerLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.routerLbl.setCursor(Cursor.HAND);

        this.wirelessLbl.getStyleClass().add("de-sai-hei");
        this.wirelessLbl.setText("无线产品");
        this.wirelessLbl.setId("wireless");
        this.wirelessLbl.setTextFill(Color.valueOf("#333333"));
        this.wirelessLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.wirelessLbl.setCursor(Cursor.HAND);

        this.gatewayLbl.getStyleClass().add("de-sai-hei");
        this.gatewayLbl.setText("网关产品");
        this.gatewayLbl.setId("gateway");
        this.gatewayLbl.setTextFill(Color.valueOf("#333333"));
        this.gatewayLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.gatewayLbl.setCursor(Cursor.HAND);

        this.securityLbl.getStyleClass().add("de-sai-hei");
        this.securityLbl.setText("安全产品");
        this.securityLbl.setId("security");
        this.securityLbl.setTextFill(Color.valueOf("#333333"));
        this.securityLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.securityLbl.setCursor(Cursor.HAND);

        this.applicationLbl.getStyleClass().add("de-sai-hei");
        this.applicationLbl.setText("业务软件");
        this.applicationLbl.setId("application");
        this.applicationLbl.setTextFill(Color.valueOf("#333333"));
        this.applicationLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.applicationLbl.setCursor(Cursor.HAND);

        this.desktopLbl.getStyleClass().add("de-sai-hei");
        this.desktopLbl.setText("云桌面");
        this.desktopLbl.setId("desktop");
        this.desktopLbl.setTextFill(Color.valueOf("#333333"));
        this.desktopLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.desktopLbl.setCursor(Cursor.HAND);

        this.ruiyiLbl.getStyleClass().add("de-sai-hei");
        this.ruiyiLbl.setText("睿易产品");
        this.ruiyiLbl.setId("ruiyi");
        this.ruiyiLbl.setTextFill(Color.valueOf("#333333"));
        this.ruiyiLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.ruiyiLbl.setCursor(Cursor.HAND);

        this.solutionLbl.getStyleClass().add("de-sai-hei");
        this.solutionLbl.setText("解决方案");
        this.solutionLbl.setId("solution");
        this.solutionLbl.setTextFill(Color.valueOf("#333333"));
        this.solutionLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.solutionLbl.setCursor(Cursor.HAND);

        this.industryKnowLbl.getStyleClass().add("de-sai-hei");
        this.industryKnowLbl.setText("行业知识");
        this.industryKnowLbl.setId("industryKnow");
        this.industryKnowLbl.setTextFill(Color.valueOf("#333333"));
        this.industryKnowLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.industryKnowLbl.setCursor(Cursor.HAND);

        this.profQaLbl.getStyleClass().add("de-sai-hei");
        this.profQaLbl.setText("职业技能");
        this.profQaLbl.setId("profQa");
        this.profQaLbl.setTextFill(Color.valueOf("#333333"));
        this.profQaLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.profQaLbl.setCursor(Cursor.HAND);

        this.wisdomRoomLbl.getStyleClass().add("de-sai-hei");
        this.wisdomRoomLbl.setText("智慧教室");
        this.wisdomRoomLbl.setId("wisdomRoom");
        this.wisdomRoomLbl.setTextFill(Color.valueOf("#333333"));
        this.wisdomRoomLbl.setPadding(new Insets(0.0, 20.0, 0.0, 0.0));
        this.wisdomRoomLbl.setCursor(Cursor.HAND);

        this.filterLabelsBox.setPadding(new Insets(0.0, 0.0, 0.0, 20.0));

        HBox.setHgrow(this.mapBox, Priority.ALWAYS);
        this.mapBox.setAlignment(Pos.CENTER_RIGHT);
        this.mapBox.setPrefHeight(80.0);
        this.mapBox.setPrefWidth(387.0);

        // Clicking this box, which is wired in initListener, opens the learning-map view in
        // contentPane.
        this.learningMap.setId("learningMap");
        this.learningMap.setAlignment(Pos.CENTER);
        this.learningMap.setMaxHeight(Control.USE_PREF_SIZE);
        this.learningMap.setMaxWidth(Control.USE_PREF_SIZE);
        this.learningMap.setPrefHeight(60.0);
        this.learningMap.setPrefWidth(180.0);
        this.learningMap.setSpacing(10.0);
        this.learningMap.getStyleClass().add("learing-map");

        this.mapIcon.setFitHeight(17.0);
        this.mapIcon.setFitWidth(17.0);
        this.mapIcon.setPickOnBounds(true);
        this.mapIcon.setPreserveRatio(true);
        this.mapIcon.setImage(new Image(this.getClass().getResource("/image/map.png").toExternalForm()));

        this.mapLabel.getStyleClass().add("de-sai-hei");
        this.mapLabel.setText("学习地图");
        this.mapLabel.setTextFill(Color.valueOf("#fff"));
        this.mapLabel.setFont(new Font(15.0));

        this.mapArrowIcon.setFitHeight(17.0);
        this.mapArrowIcon.setFitWidth(17.0);
        this.mapArrowIcon.setPickOnBounds(true);
        this.mapArrowIcon.setPreserveRatio(true);
        this.mapArrowIcon
                .setImage(new Image(this.getClass().getResource("/image/torightwhite.png").toExternalForm()));
        this.learningMap.setCursor(Cursor.HAND);

        this.sortRow.setPrefHeight(30.0);
        this.sortRow.setPrefWidth(500.0);
        this.sortRow.setStyle("-fx-background-color: #fff;");

        this.sortBox.setId("sortBox");
        this.sortBox.setMaxWidth(Control.USE_PREF_SIZE);
        this.sortBox.setPrefHeight(30.0);
        this.sortBox.setPrefWidth(436.0);
        this.sortBox.setStyle("-fx-background-color: #fff;");

        // Each sort column is an HBox whose id changeSort both switches on and finds again by
        // looking up "#" plus the id. Its first child is the label, and a direction icon, when
        // shown, is added as the second child.
        this.begintime.setId("begintime");
        this.begintime.setAlignment(Pos.CENTER);
        this.begintime.setPrefHeight(100.0);
        this.begintime.setPrefWidth(200.0);
        this.begintime.setSpacing(10.0);

        this.beginTimeLabel.getStyleClass().add("de-sai-hei");
        this.beginTimeLabel.setText("开始学习时间");
        this.beginTimeLabel.setTextFill(Color.valueOf("#333333"));
        this.beginTimeLabel.setCursor(Cursor.HAND);
        HBox.setMargin(this.begintime, new Insets(0.0));
        this.begintime.setCursor(Cursor.HAND);

        this.completetime.setId("completetime");
        this.completetime.setAlignment(Pos.CENTER);
        this.completetime.setPrefHeight(100.0);
        this.completetime.setPrefWidth(200.0);
        this.completetime.setSpacing(10.0);

        this.completeTimeLabel.getStyleClass().add("de-sai-hei");
        this.completeTimeLabel.setText("课程完成时间");
        this.completeTimeLabel.setTextFill(Color.valueOf("#333333"));
        this.completeTimeLabel.setCursor(Cursor.HAND);
        this.completetime.setCursor(Cursor.HAND);

        this.progress.setId("progress");
        this.progress.setAlignment(Pos.CENTER);
        this.progress.setPrefHeight(100.0);
        this.progress.setPrefWidth(200.0);
        this.progress.setSpacing(10.0);

        this.progressLabel.getStyleClass().add("de-sai-hei");
        this.progressLabel.setText("进度");
        this.progressLabel.setTextFill(Color.valueOf("#333333"));
        this.progress.setCursor(Cursor.HAND);

        this.courseCountBox.setAlignment(Pos.CENTER_LEFT);
        this.courseCountBox.setPrefHeight(100.0);
        this.courseCountBox.setPrefWidth(218.0);

        this.courseCountLabel.setPrefHeight(28.0);
        this.courseCountLabel.setPrefWidth(65.0);
        this.courseCountLabel.getStyleClass().add("de-sai-hei");
        this.courseCountLabel.setText("课程数：");
        this.courseCountLabel.setTextFill(Color.valueOf("#333333"));
        HBox.setMargin(this.courseCountLabel, new Insets(0.0));

        // Filled with the server's total course count after each fetch in getCourseList.
        this.couseTotal.setId("couseTotal");
        this.couseTotal.setPrefWidth(50.0);
        this.couseTotal.getStyleClass().add("de-sai-hei");
        this.couseTotal.setTextFill(Color.valueOf("#333333"));
        this.courseCountBox.setOpaqueInsets(new Insets(0.0));
        HBox.setMargin(this.courseCountBox, new Insets(0.0));
        this.courseCountBox.setPadding(new Insets(0.0, 0.0, 0.0, 25.0));

        VBox.setVgrow(this.videoScrollPane, Priority.ALWAYS);
        this.videoScrollPane.setId("videoScrollPane");
        // Fitting to width lets the FlowPane inside wrap cells into rows. Scrolling this pane's
        // vertical value past 0.7 triggers the next page load.
        this.videoScrollPane.setFitToWidth(true);
        this.videoScrollPane.setStyle("-fx-background-color: #faf8f8;");
        VBox.setMargin(this.videoScrollPane, new Insets(20.0, 0.0, 0.0, 0.0));

        this.videoContainer.setAlignment(Pos.TOP_CENTER);
        this.videoContainer.setPrefHeight(200.0);
        this.videoContainer.setPrefWidth(100.0);

        videoListPane.setId("videoListPane");
        videoListPane.setMaxWidth(Control.USE_PREF_SIZE);
        videoListPane.setPrefHeight(200.0);
        videoListPane.setPrefWidth(1300.0);
        videoListPane.setStyle("-fx-background-color: #faf8f8;");

        // The scroll pane shows videoContainer, which centres the fixed-width grid horizontally at
        // the top.
        this.videoScrollPane.setContent(this.videoContainer);

        this.rootBox.setPadding(new Insets(20.0));

        getStylesheets().add(ElearningMainPage.class.getResource("/css/elearning-main.css").toExternalForm());

        this.searchFieldBox.getChildren().add(this.courseSearch);
        this.searchFieldBox.getChildren().add(this.searchBtn);
        this.searchBox.getChildren().add(this.searchFieldBox);
        this.rootBox.getChildren().add(this.searchBox);
        this.completeRow.getChildren().add(this.completeLabel);
        this.completeStateBox.getChildren().add(this.stateunlimitLbl);
        this.completeStateBox.getChildren().add(this.stateuncompleteLbl);
        this.completeStateBox.getChildren().add(this.statecompleteLbl);
        this.completeRow.getChildren().add(this.completeStateBox);
        this.filterLabelsBox.getChildren().add(this.completeRow);
        this.productRow.getChildren().add(this.productLabel);
        this.productBox.getChildren().add(this.unlimitLbl);
        this.productBox.getChildren().add(this.exchangeLbl);
        this.productBox.getChildren().add(this.routerLbl);
        this.productBox.getChildren().add(this.wirelessLbl);
        this.productBox.getChildren().add(this.gatewayLbl);
        this.productBox.getChildren().add(this.securityLbl);
        this.productBox.getChildren().add(this.applicationLbl);
        this.productBox.getChildren().add(this.desktopLbl);
        this.productBox.getChildren().add(this.ruiyiLbl);
        this.productBox.getChildren().add(this.solutionLbl);
        this.productBox.getChildren().add(this.industryKnowLbl);
        this.productBox.getChildren().add(this.profQaLbl);
        this.productBox.getChildren().add(this.wisdomRoomLbl);
        this.productRow.getChildren().add(this.productBox);
        this.filterLabelsBox.getChildren().add(this.productRow);
        this.filterBox.getChildren().add(this.filterLabelsBox);
        this.learningMap.getChildren().add(this.mapIcon);
        this.learningMap.getChildren().add(this.mapLabel);
        this.learningMap.getChildren().add(this.mapArrowIcon);
        this.mapBox.getChildren().add(this.learningMap);
        this.filterBox.getChildren().add(this.mapBox);
        this.rootBox.getChildren().add(this.filterBox);
        this.begintime.getChildren().add(this.beginTimeLabel);
        this.sortBox.getChildren().add(this.begintime);
        this.completetime.getChildren().add(this.completeTimeLabel);
        this.sortBox.getChildren().add(this.completetime);
        this.progress.getChildren().add(this.progressLabel);
        this.sortBox.getChildren().add(this.progress);
        this.sortRow.getChildren().add(this.sortBox);
        this.courseCountBox.getChildren().add(this.courseCountLabel);
        this.courseCountBox.getChildren().add(this.couseTotal);
        this.sortRow.getChildren().add(this.courseCountBox);
        this.rootBox.getChildren().add(this.sortRow);
        this.videoContainer.getChildren().add(videoListPane);
        this.rootBox.getChildren().add(this.videoScrollPane);
        // Adding rootBox last attaches the finished tree to this page in one step.
        this.getChildren().add(this.rootBox);
    }

    private void initEvent() {
        // On each login-bus event, the cached map and detail views are dropped from contentPane
        // and the list is reloaded from page 1, so the shown content follows the new user.
        org.osgi.service.event.EventHandler userLoginHandler = new org.osgi.service.event.EventHandler() {
            @Override
            public void handleEvent(org.osgi.service.event.Event event) {
                StackPane mapPane = FxmlLoaderUtils
                        .remove("platform:/plugin/com.prirarix.pctool.elearning/fxml/elearning-map.fxml");

                contentPane.getChildren().remove(mapPane);

                StackPane mapDetailPane = FxmlLoaderUtils
                        .remove("platform:/plugin/com.prirarix.pctool.elearning/fxml/elearning-detail.fxml");

                contentPane.getChildren().remove(mapDetailPane);
                initData();
                // The event's data value marks a logout. Only then is the text of the focused
                // bottom-menu label checked to decide whether to show the login dialog.
                if (event.getProperty("org.eclipse.e4.data").equals("userLoginOutSuccess")) {
                    Label nameLbl = (Label) primaryStage.getScene()
                            .lookup(".bottom-menu-focus > .label");
                    if (nameLbl.getText() == "学习平台") {
                        LoginDialogUtils.showLoginDialog(primaryStage);
                    }
                }

            }
        };
        this.eventBroker.subscribe("eventbus/userLogin", userLoginHandler);

        // A regained connection calls refresh, which reloads with the current filters and page
        // index. A lost connection does nothing here.
        NetStatusEvent.registerNetStatusEvent(isConnected -> {
            if (isConnected) {
                this.refresh();
            }
        });
    }


    /**
     * Closes any loading mask left open and reloads without resetting pageIndex. When pageIndex is
     * above 1, the fetched page is appended to the cells already shown rather than replacing them.
     */
    public void refresh() {
        LoadingUtils.close(this);
        updateCourseList();
    }

    /**
     * Resets to the first page, attaches the click, scroll and search listeners through
     * initListener, and starts a load. The login handler also calls it.
     */
    private void initData() {
        this.pageIndex = 1;
        initListener();
        updateCourseList();
    }

    /**
     * Handle of the most recent load task, kept so that the next call to updateCourseList can
     * cancel it.
     */
    private Future<?> courseFuture;

    /**
     * Only the latest load should render. Cancelling with interruption lets renderCourseList
     * notice the interrupt between cells and stop adding stale ones.
     */
    private void updateCourseList() {
        if (courseFuture != null) {
            courseFuture.cancel(true);
        }
        this.courseFuture = ThreadUtils.run(() -> {
            // Without a connection the task ends before the mask is shown, so no request and no
            // render take place.
            if (!NetUtils.verfyOnlineTips()) {
                return;
            }
            // The loading mask covers only the network call. It is closed before rendering, so it
            // does not stay up while cells are posted.
            LoadingUtils.show(this);
            List<ElearingCourseDto> courseList = getCourseList();
            LoadingUtils.close(this);
            renderCourseList(courseList);
        });
    }

    /**
     * Runs on the worker thread. It copies the current pageIndex and the search field text into
     * the shared request, asks the service for that page, then publishes the total and recomputes
     * pageMax. A PctoolException is logged and the empty list is returned, which renderCourseList
     * treats as no results.
     */
    public List<ElearingCourseDto> getCourseList() {
        List<ElearingCourseDto> courseList = new ArrayList<ElearingCourseDto>();
        ElearingRequestVo param = this.elearingRequestVo;
        param.setPageIndex(this.pageIndex);
        String searchText = this.courseSearch.getText();
        param.setCourseName(searchText);

        try {
            long start = System.currentTimeMillis();
            // The elapsed time of the service call is logged in milliseconds.
            courseList = this.elearingService.getCourseList(this.elearingRequestVo);
            LOGGER.info("获取课程列表消耗时间：" + (System.currentTimeMillis() - start));
        } catch (PctoolException e) {
            LOGGER.error("", e);
        }
        // Label text must be changed on the FX thread, so the total is posted with runLater.
        Platform.runLater(() -> couseTotal.setText(elearingService.getCourseListTotal().toString()));
        // pageMax uses integer division of the server's total minus one by PAGE_SIZE. For example,
        // a total of 45 with a page size of 20 gives 2, and the scroll listener then allows loading
        // while pageIndex is 2 or less.
        pageMax = (this.elearingService.getCourseListTotal().intValue() - 1) / ElearingService.PAGE_SIZE.intValue();
        return courseList;
    }

    /**
     * Runs on the worker thread under the lock. It clears the grid when on page 1, then builds one
     * cell per course and posts each to the FX thread; with an empty list it posts a centred
     * placeholder label instead. The finally block releases the lock and sets canload to reopen
     * paging, even when the loop stopped on an interrupt.
     */
    private void renderCourseList(List<ElearingCourseDto> courseList) {
        this.lock.lock();
        try {
            System.out.println("开始渲染课程列表");
            clearCourse();
            if (courseList.size() > 0) {
                // The empty placeholder switches the grid to centre alignment, so non-empty
                // results set it back to top left.
                Platform.runLater(() -> videoListPane.setAlignment(Pos.TOP_LEFT));
                for (ElearingCourseDto courseDto : courseList) {
                    // isInterrupted leaves the flag set. A cancelled task clears what it posted
                    // and returns before finishing the list.
                    if (Thread.currentThread().isInterrupted()) {
                        clearCourse();
                        return;
                    }
                    createVideoList(courseDto);
                }
                return;
            }
            Platform.runLater(() -> {
                Label emptyLabel = new Label("暂无课程");
                videoListPane.setAlignment(Pos.CENTER);
                videoListPane.getChildren().add(emptyLabel);
            });
        } finally {
            this.lock.unlock();
            SystemExt.gc();
            canload = true;
        }

    }

    /**
     * The pageIndex test runs later on the FX thread, so it sees the value at that moment. Any
     * page above 1 leaves the existing cells in place, so new ones append.
     */
    private void clearCourse() {
        Platform.runLater(() -> {
            if (pageIndex == 1) {
                videoListPane.getChildren().clear();
            }
        });
    }

    /**
     * Builds one course cell: a 240 by 150 cover with a duration strip and a play overlay stacked
     * on it, then the name and learner count beneath. The overlay starts fully transparent, and
     * the shared hover handlers swap its opacity with the duration strip's. A click records
     * statistics and, when online, opens the player for the course id. Only the final attach is
     * posted to the FX thread.
     */
    private void createVideoList(ElearingCourseDto courseDto) {
        // The cover is loaded from the course photo URL on the worker thread that builds the cell.
        Image coverImage = new Image(courseDto.getCoursePhoto());
        ImageView coverView = new ImageView(coverImage);
        coverView.setFitHeight(150.0);
        coverView.setFitWidth(240.0);

        Label timeLabel = new Label();
        // A null course time leaves the strip text empty, while zero or a negative time is shown
        // as 00:00 by secToTime.
        if (courseDto.getCourseTime() != null) {
            timeLabel.setText(secToTime(courseDto.getCourseTime()));
        } else {
            timeLabel.setText("");
        }
        HBox timeBox = new HBox(timeLabel);
        timeBox.getStyleClass().add("video-time");
        timeBox.setPrefSize(258.0, 35.0);
        timeBox.setAlignment(Pos.CENTER_RIGHT);
        timeBox.setMaxSize(Control.USE_PREF_SIZE, Control.USE_PREF_SIZE);

        // JavaFX resolves an Image URL without a scheme as a classpath resource.
        Image playImage = new Image("/image/videoplay.png");
        ImageView playIconView = new ImageView(playImage);
        playIconView.setFitHeight(60.0);
        playIconView.setFitWidth(60.0);
        HBox playOverlay = new HBox(playIconView);
        playOverlay.setStyle("-fx-background-color: #00000060");
        playOverlay.setPrefSize(240.0, 150.0);
        playOverlay.getStyleClass().add("play-video");
        playOverlay.setAlignment(Pos.CENTER);
        playOverlay.setMaxSize(Control.USE_PREF_SIZE, Control.USE_PREF_SIZE);
        playOverlay.setOpacity(0.0);
        playOverlay.setCursor(Cursor.HAND);
        // Statistics are recorded before the online check, so a click made while offline is still
        // counted.
        playOverlay.setOnMouseClicked(event -> {
            String auditMsg = MessageFormat.format("用户打开了学习平台的学习视频：{0}", courseDto.getCourseName());
            String data = "courseName= " + courseDto.getCourseName();
            statService.func("pctool/com.prirarix.pctool.elearning/video-click", data, auditMsg);
            statService.pv("pctool/com.prirarix.pctool.elearning/video-click", "用户从学习平台进入视频播放界面");
            if (!NetUtils.verfyOnlineTips()) {
                return;
            }
            Platform.runLater(() -> VideoUtils.player(loader, courseDto.getCourseID()));
        });
        // StackPane stacks its children in order, so the play overlay sits on top and receives
        // clicks. BOTTOM_CENTER places the duration strip along the bottom edge of the cover.
        StackPane stackPane = new StackPane(coverView, timeBox, playOverlay);
        stackPane.setPrefSize(240.0, 150.0);
        stackPane.setMaxSize(Control.USE_PREF_SIZE, Control.USE_PREF_SIZE);
        stackPane.setAlignment(Pos.BOTTOM_CENTER);

        // The same two handler instances serve every cell; each acts on whichever cell is the
        // event source.
        stackPane.setOnMouseEntered(stackPaneEnter);

        stackPane.setOnMouseExited(stackPaneExit);

        Label nameLabel = new Label();
        nameLabel.setText(courseDto.getCourseName());
        nameLabel.setStyle("-fx-text-fill:#000;" + "-fx-font-size: 14");
        Label learnCountLabel = new Label();
        learnCountLabel.setText(String.valueOf(courseDto.getLearningCount()) + "人在学");

        VBox infoBox = new VBox(new Node[]{nameLabel, learnCountLabel});
        infoBox.setPrefSize(240.0, 50.0);
        infoBox.setSpacing(5.0);
        infoBox.setAlignment(Pos.CENTER_LEFT);

        VBox cellBox = new VBox(new Node[]{stackPane, infoBox});
        cellBox.setPrefSize(255.0, 220.0);
        cellBox.setAlignment(Pos.TOP_CENTER);
        cellBox.setMaxSize(Control.USE_PREF_SIZE, Control.USE_PREF_SIZE);
        // The cell is built off the FX thread while it is unattached. Only adding it to the live
        // grid is posted with runLater.
        Platform.runLater(() -> videoListPane.getChildren().add(cellBox));
    }

    /**
     * Formats a duration in seconds as mm:ss below one hour and hh:mm:ss otherwise. For example,
     * 75 gives minute 1 and second 15, so "01:15". 3725 gives 62 minutes, which becomes hour 1,
     * minute 2 and second 3725 - 3600 - 120 = 5, so "01:02:05". Zero or negative input returns
     * "00:00", and 360000 seconds or more (hour 100 and up) is capped at "99:59:59".
     */
    public static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        int limitMinute = 60;
        int limitHour = 99;
        if (time <= 0) {
            return "00:00";
        } else {
            // 3599 seconds stays in this branch as 59 minutes and 59 seconds, which gives "59:59".
            minute = time / limitMinute;
            if (minute < limitMinute) {
                second = time % limitMinute;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / limitMinute;
                if (hour > limitHour) {
                    return "99:59:59";
                }
                minute %= limitMinute;
                second = time - hour * 3600 - minute * limitMinute;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * Hovering over a cell hides the duration strip and reveals the play overlay. Both are found
     * by their style classes within the hovered stack pane.
     */
    EventHandler<MouseEvent> stackPaneEnter = t -> {
        Node node = ((Node) t.getSource());
        node.lookup(".video-time").setOpacity(0);
        node.lookup(".play-video").setOpacity(1);
        node.setCursor(Cursor.HAND);

    };
    /**
     * Leaving the cell restores the duration strip and hides the overlay again.
     */
    EventHandler<MouseEvent> stackPaneExit = t -> {
        Node node = ((Node) t.getSource());
        node.lookup(".video-time").setOpacity(1);
        node.lookup(".play-video").setOpacity(0);
    };

    /**
     * Pads 0 to 9 with a leading zero, so 5 gives "05". Values of 10 and above, and negative
     * values, are returned unpadded.
     */
    public static String unitFormat(int i) {
        String retStr = null;
        int limitSecond = 10;
        if (i >= 0 && i < limitSecond) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    /**
     * A new search resets the page, catalog, status, order and sort on the request, and the
     * highlighted filter and sort labels are reset to match. The search text itself is read later,
     * in getCourseList.
     */
    private void searchCouse() {
        // The label-name fields are reset along with the request, so the next filter or sort click
        // is compared against these defaults.
        this.pageIndex = 1;
        this.elearingRequestVo.setCatalogId("");
        this.elearingRequestVo.setStatus("-1");
        this.elearingRequestVo.setSort("1");
        this.elearingRequestVo.setOrderBy("");
        productlabelName = "unlimit";
        statelabelName = "stateunlimit";
        sortlabelName = "";
        sortType = "-1";
        // Every product and status label loses actived, and only the two no-limit labels regain
        // it, matching the cleared catalog id and status -1.
        for (Node btn : this.productBox.getChildren()) {
            btn.getStyleClass().remove("actived");
        }
        this.unlimitLbl.getStyleClass().add("actived");
        for (Node btn : this.completeStateBox.getChildren()) {
            btn.getStyleClass().remove("actived");
        }
        this.stateunlimitLbl.getStyleClass().add("actived");
        // Each sort column loses its active label style, its sortup or sortdown class and its
        // icon, so no column shows a direction after a search.
        for (Node btn : this.sortBox.getChildren()) {
            HBox sortColumn = (HBox) btn;
            sortColumn.lookup(".label").getStyleClass().remove("actived");
            sortColumn.getStyleClass().removeAll("sortup", "sortdown");
            if (sortColumn.getChildren().size() > 1) {
                sortColumn.getChildren().remove(1);
            }
        }
        // The statistics record is written after the load has been started on its worker thread.
        updateCourseList();
        statService.func("pctool/com.prirarix.pctool.elearning/search-course", "用户在学习平台搜索课程视频");
    }


    /**
     * Handles a click in the status row. The event target is often the text node inside a label,
     * so the walk up finds the label that carries the id. A click on the row's own background has
     * an HBox target and is ignored, and when the stored name is the clicked id the method returns
     * without reloading. Otherwise it restyles the labels, records statistics, sets the status
     * value, scrolls to the top and reloads page 1.
     */
    private void changeCompleteState(Node node) {
        Node o = node;
        if (o instanceof HBox) {
            return;
        }
        // Walk up to the nearest node that carries an id
        while (o.getId() == null) {
            o = o.getParent();
        }
        if (statelabelName == o.getId())
            return;
        // Each label's style classes are cleared completely, not just actived, before actived is
        // added back to the clicked one.
        for (Node btn : this.completeStateBox.getChildren()) {
            btn.getStyleClass().clear();
            if (o.getId().equals(btn.getId())) {
                btn.getStyleClass().add("actived");
            } else {
                btn.getStyleClass().remove("actived");
            }
        }
        statelabelName = o.getId();
        Label stateLabel = (Label) o;

        String auditMsg = MessageFormat.format("用户在学习平台处选择完成情况中的 {0} 来筛选学习视频", stateLabel.getText());
        String id = "pctool/com.prirarix.pctool.elearning/complete-state/" + statelabelName;
        statService.func(id, auditMsg);

        // The ids map to the status values sent to the server; an id outside these three sends an
        // empty status.
        switch (statelabelName) {
            case "stateunlimit":
                this.elearingRequestVo.setStatus("-1");
                break;
            case "statecomplete":
                this.elearingRequestVo.setStatus("1");
                break;
            case "stateuncomplete":
                this.elearingRequestVo.setStatus("0");
                break;
            default:
                this.elearingRequestVo.setStatus("");
                break;
        }
        // Scrolling to the top first means the vvalue listener sees 0.0, below its threshold, so
        // it does not request another page of the old list.
        videoScrollPane.setVvalue(0.0);
        this.pageIndex = 1;
        updateCourseList();
    }

    /**
     * Handles a click in the product row the same way as changeCompleteState, but maps the chosen
     * label's id to a catalog id.
     */
    private void changeProduct(Node node) {
        Node o = node;
        if (o instanceof HBox) {
            return;
        }

        while (o.getId() == null) {
            o = o.getParent();
        }

        if (productlabelName == o.getId())
            return;
        for (Node btn : this.productBox.getChildren()) {
            btn.getStyleClass().clear();
            if (o.getId().equals(btn.getId())) {
                btn.getStyleClass().add("actived");
            } else {
                btn.getStyleClass().remove("actived");
            }
        }

        productlabelName = o.getId();
        Label selectedLabel = (Label) o;

        String auditMsg = MessageFormat.format("用户在学习平台处选择产品线中的 {0} 来筛选学习视频", selectedLabel.getText());
        String id = "pctool/com.prirarix.pctool.elearning/product/" + productlabelName;
        statService.func(id, auditMsg);

        // Each product id maps to a fixed catalog id string; unlimit and any unknown id send an
        // empty catalog id.
        switch (productlabelName) {
            case "unlimit":
                this.elearingRequestVo.setCatalogId("");
                break;
            case "exchange":
                this.elearingRequestVo.setCatalogId("4576");
                break;
            case "router":
                this.elearingRequestVo.setCatalogId("4577");
                break;
            case "wireless":
                this.elearingRequestVo.setCatalogId("4578");
                break;
            case "gateway":
                this.elearingRequestVo.setCatalogId("4579");
                break;
            case "security":
                this.elearingRequestVo.setCatalogId("4580");
                break;
            case "application":
                this.elearingRequestVo.setCatalogId("4582");
                break;
            case "desktop":
                this.elearingRequestVo.setCatalogId("4584");
                break;
            case "ruiyi":
                this.elearingRequestVo.setCatalogId("4583");
                break;
            case "solution":
                this.elearingRequestVo.setCatalogId("4608");
                break;
            case "industryKnow":
                this.elearingRequestVo.setCatalogId("4586");
                break;
            case "profQa":
                this.elearingRequestVo.setCatalogId("4585");
                break;
            case "wisdomRoom":
                this.elearingRequestVo.setCatalogId("4999");
                break;
            default:
                this.elearingRequestVo.setCatalogId("");
                break;
        }
        videoScrollPane.setVvalue(0.0);
        this.pageIndex = 1;
        updateCourseList();
    }

    /**
     * Handles a click in the sort row. A column's label or icon has no id, so the walk up stops at
     * the column HBox. A click whose target is itself an HBox, whether a column's background or
     * the row, returns early. o is therefore always a column here, which the later casts rely on.
     */
    private void changeSort(Node node) {
        Node o = node;
        if (o instanceof HBox)
            return;
        while (o.getId() == null) {
            o = o.getParent();
        }
        // Switching to another column restarts the cycle at "-1", so the first click on that
        // column always gives "1" with the down icon.
        if (sortlabelName != o.getId()) {
            sortType = "-1";
        }

        // Icons and label highlights are removed from all columns before the chosen one is
        // redrawn, so at most one column shows an icon.
        for (Node btn : this.sortBox.getChildren()) {
            HBox sortColumn = (HBox) btn;
            sortColumn.lookup(".label").getStyleClass().remove("actived");
            if (sortColumn.getChildren().size() > 1) {
                sortColumn.getChildren().remove(1);
            }
        }
        sortlabelName = o.getId();
        ImageView sortIcon = new ImageView();
        sortIcon.setFitWidth(15.0);
        sortIcon.setFitHeight(15.0);
        HBox sortBtn = (HBox) sortBox.lookup("#" + sortlabelName);
        // Cycles descending -> ascending -> unsorted
        String sortup = "0", sortdown = "1", noSort = "-1";
        // Worked cycle for one column: "-1" becomes "1" with the sortdown icon, "1" becomes "0"
        // with the sortup icon, and "0" becomes "-1" with no icon and the label left
        // unhighlighted.
        if (sortType == sortdown) {
            sortType = "0";
            sortBtn.lookup(".label").getStyleClass().add("actived");
            sortBtn.getStyleClass().remove("sortdown");
            sortBtn.getStyleClass().add("sortup");
            Image image = new Image("/image/sortup.png");
            sortIcon.setImage(image);
            sortBtn.getChildren().add(sortIcon);
        } else if (sortType == sortup) {
            sortType = "-1";
            sortBtn.getStyleClass().remove("sortup");
            sortBtn.getStyleClass().remove("sortdown");
        } else if (sortType == noSort) {
            sortType = "1";
            sortBtn.lookup(".label").getStyleClass().add("actived");
            sortBtn.getStyleClass().remove("sortup");
            sortBtn.getStyleClass().add("sortdown");
            Image image = new Image("/image/sortdown.png");
            sortIcon.setImage(image);
            sortBtn.getChildren().add(sortIcon);
        }

        HBox sortColumnBox = (HBox) o;
        Label sortColumnLabel = (Label) sortColumnBox.getChildren().get(0);

        String auditMsg = MessageFormat.format("用户在学习平台处选择以 {0} 对学习视频进行排序", sortColumnLabel.getText());
        String id = "pctool/com.prirarix.pctool.elearning/video/" + sortlabelName;
        statService.func(id, auditMsg);

        // Each column id selects the order field sent to the server. The request's sort value is
        // then set from sortType after the cycle step, so "-1" is sent once the column returns to
        // unsorted.
        switch (sortlabelName) {
            case "begintime":
                this.elearingRequestVo.setOrderBy("1");
                break;
            case "completetime":
                this.elearingRequestVo.setOrderBy("2");
                break;
            case "progress":
                this.elearingRequestVo.setOrderBy("3");
                break;
            default:
                this.elearingRequestVo.setOrderBy("");
                break;
        }
        videoScrollPane.setVvalue(0.0);
        this.elearingRequestVo.setSort(sortType);
        this.pageIndex = 1;
        updateCourseList();
    }

    private void initListener() {
        // Opens the learning-map view from its FXML file in contentPane. The login handler later
        // removes this view by the same path.
        this.learningMap.setOnMouseClicked(event -> {
            StackPane stackPane = FxmlLoaderUtils.load(this.loader,
                    "platform:/plugin/com.prirarix.pctool.elearning/fxml/elearning-map.fxml");
            FxmlLoaderUtils.show(this.contentPane, stackPane);
            statService.pv("pctool/com.prirarix.pctool.elearning/learning-map", "用户进入学习地图");
        });

        // Load the next page once the list is scrolled past 70%
        this.videoScrollPane.vvalueProperty().addListener((observable, oldValue, newValue) -> {
            // With the ScrollPane's default bounds, the vertical value runs from 0.0 at the top to
            // 1.0 at the bottom.
            double limitValue = 0.7;
            if (newValue.doubleValue() > limitValue) {
                if (!canload)
                    return;
                // Stop paging once the page index passes pageMax. For example, with a total of 45
                // and a page size of 20, pageMax is (45 - 1) / 20 = 2, so pages 1 to 3 load and then the
                // loading stops.
                if (pageIndex <= pageMax) {
                    // canload is cleared before the increment, so further scroll events during
                    // this load return early until renderCourseList sets it back.
                    canload = false;
                    pageIndex = pageIndex + 1;
                    updateCourseList();
                }
            }

        });
        // The event target is the deepest node clicked, which changeProduct walks up to the node
        // carrying an id.
        this.productBox.setOnMouseClicked(event -> {
            Node node = (Node) event.getTarget();
            changeProduct(node);
        });
        this.completeStateBox.setOnMouseClicked(event -> {
            Node node = (Node) event.getTarget();
            changeCompleteState(node);
        });
        this.sortBox.setOnMouseClicked(event -> {
            Node node = (Node) event.getTarget();
            changeSort(node);
        });
        // A search starts either on Enter in the text field, which fires its action event, or on a
        // click of the search icon.
        this.courseSearch.setOnAction(event -> searchCouse());
        this.searchBtn.setOnMouseClicked(event -> searchCouse());
    }
}
