/*
 * Builds the home page: a banner slideshow and a row of quick-entry tiles on the left, and a
 * column of info boxes from extensions on the right. postAction drives the flow: createBanners
 * shows local or bundled images first and then asks the server for the banner list in the
 * background, initListener subscribes to broker events, and loadDataByAsync fills the tiles and
 * info boxes. Background work goes through ThreadUtils, and node changes are posted back with
 * Platform.runLater. imageList and bannerDtoList are shared by the loaders, initBanner and the
 * click and timer handlers.
 */
package com.prirarix.pctool.home.ui.page;

import com.jfoenix.controls.JFXToggleNode;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.base.BasePage;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.common.util.io.PathUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.home.dto.BannerDto;
import com.prirarix.pctool.home.extensionpoint.BannerActionService;
import com.prirarix.pctool.home.extensionpoint.HomeQuickEntryService;
import com.prirarix.pctool.home.extensionpoint.HomeRightBoxService;
import com.prirarix.pctool.home.extensionpoint.IBannerAction;
import com.prirarix.pctool.home.extensionpoint.IHomeQuickEntry;
import com.prirarix.pctool.home.extensionpoint.IHomeRightBox;
import com.prirarix.pctool.home.service.BannerService;
import com.prirarix.pctool.home.ui.component.SlideShow;
import com.prirarix.pctool.home.util.HomeContants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root node of the home page, extending BasePage. initUi must build the nodes before postAction
 * runs, because every loader here writes into fields that initUi sets.
 */
@Singleton
public class HomeMainPage extends BasePage {

	private GridPane gridPane;
	private ColumnConstraints mainLeftGapColumn;
	private ColumnConstraints mainExpandColumn;
	private ColumnConstraints mainMiddleGapColumn;
	private ColumnConstraints mainRightColumn;
	private ColumnConstraints mainRightGapColumn;
	private RowConstraints mainTopGapRow;
	private RowConstraints mainContentRow;
	private RowConstraints mainBottomGapRow;
	private GridPane rightMainGridPane;
	private ColumnConstraints rightPaneColumn;
	private RowConstraints rightPaneRow1;
	private RowConstraints rightPaneRow2;
	private RowConstraints rightPaneRow3;
	private RowConstraints rightPaneRow4;
	private RowConstraints rightPaneRow5;
	private GridPane leftPane;
	private ColumnConstraints leftPaneColumn;
	private RowConstraints leftPaneRow1;
	private RowConstraints leftPaneRow2;
	private RowConstraints leftPaneRow3;
	private StackPane bannerReferPane;
	private VBox vBox;
	private HBox toolkitHbox;
	private StackPane bannerContainer;
	private GridPane bannerGridPane;
	private ColumnConstraints bannerColumnLeft;
	private ColumnConstraints bannerColumnCenter;
	private ColumnConstraints bannerColumnRight;
	private RowConstraints bannerRow1;
	private RowConstraints bannerRow2;
	private RowConstraints bannerRow3;
	private HBox leftArrowHbox;
	private ImageView imgPre;
	private HBox rightArrowHbox;
	private ImageView imgNext;
	private HBox controlHbox;
	private JFXToggleNode jfxToggleNode;

	private static final Logger LOGGER = LoggerFactory.getLogger(HomeMainPage.class);

	@Inject
	private IEclipseContext context;

	@Inject
	private StackPane contentPane;

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private BannerService bannerService;

	/**
	 * Images the slideshow shows. The local loaders append to this list, and getImageData replaces
	 * it with the server-matched list before initBanner reads it again.
	 */
	private List<Image> imageList = new ArrayList<>();

	/**
	 * Banner metadata; a slide's index picks its entry here on click. It stays empty until
	 * sucCallback stores a non-empty server list, so clicks and auto-advance do nothing with only
	 * local images.
	 */
	private List<BannerDto> bannerDtoList = new ArrayList<>();

	/**
	 * Set once when the class loads; nothing in this class changes it afterwards, so
	 * getFirstClickTime returns that load time.
	 */
	private static long firstClickTime = System.currentTimeMillis();

	@Inject
	private Stage primaryStage;

	@Inject
	private HomeRightBoxService rightBoxService;

	@Inject
	private StatService statService;

	/**
	 * Rebuilt by every initBanner call; the click, arrow and timer handlers read this field when
	 * they fire, so they always act on the newest instance.
	 */
	private SlideShow slideShow = null;

	@Inject
	private HomeQuickEntryService quickEntryService;

	@Inject
	private BannerActionService bannerActionService;
	/**
	 * Splits an info-box text into prefix, the first run of digits or the literal N/A, and suffix;
	 * the lazy first group makes the earliest number win.
	 */
	private static final Pattern RIGHT_MSG_PATTERN = Pattern.compile("(.*?)((?:\\d+)|(?:N/A))(.*)");
	/**
	 * Created only once, on the first initBanner call that has images, so a later re-init does not
	 * start a second auto-advance timer.
	 */
	private Timeline bannerTimeLine = null;


	/**
	 * createBanners needs the nodes from initUi; the listeners are subscribed before the async
	 * load, so a data-change event can already trigger refresh.
	 */
	@Override
	public void postAction() {
		createBanners();
		initListener();
		loadDataByAsync();
	}

	@Override
	public void initUi() {
		// Builds the node tree: the outer grid has 20px gap columns around an expanding left
		// column and a 32% right column, and 20px gap rows above and below the content row.
		gridPane = new GridPane();
		mainLeftGapColumn = new ColumnConstraints();
		mainExpandColumn = new ColumnConstraints();
		mainMiddleGapColumn = new ColumnConstraints();
		mainRightColumn = new ColumnConstraints();
		mainRightGapColumn = new ColumnConstraints();
		mainTopGapRow = new RowConstraints();
		mainContentRow = new RowConstraints();
		mainBottomGapRow = new RowConstraints();
		rightMainGridPane = new GridPane();
		rightPaneColumn = new ColumnConstraints();
		rightPaneRow1 = new RowConstraints();
		rightPaneRow2 = new RowConstraints();
		rightPaneRow3 = new RowConstraints();
		rightPaneRow4 = new RowConstraints();
		rightPaneRow5  = new RowConstraints();
		leftPane = new GridPane();
		leftPaneColumn = new ColumnConstraints();
		leftPaneRow1 = new RowConstraints();
		leftPaneRow2 = new RowConstraints();
		leftPaneRow3 = new RowConstraints();
		bannerReferPane = new StackPane();
		vBox = new VBox();
		toolkitHbox = new HBox();
		bannerContainer = new StackPane();
		bannerGridPane = new GridPane();
		bannerColumnLeft = new ColumnConstraints();
		bannerColumnCenter = new ColumnConstraints();
		bannerColumnRight = new ColumnConstraints();
		bannerRow1 = new RowConstraints();
		bannerRow2 = new RowConstraints();
		bannerRow3 = new RowConstraints();
		leftArrowHbox = new HBox();
		imgPre = new ImageView();
		rightArrowHbox  = new HBox();
		imgNext = new ImageView();
		controlHbox  = new HBox();
		jfxToggleNode = new JFXToggleNode();
		
		setPrefHeight(701.0);
		setPrefWidth(1170.0);

		getStylesheets().add(HomeMainPage.class.getResource("/css/home-main.css").toExternalForm());

		gridPane.setStyle("-fx-background-color: #faf8f8;");

		mainLeftGapColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
		mainLeftGapColumn.setMaxWidth(20.0);
		mainLeftGapColumn.setMinWidth(20.0);
		mainLeftGapColumn.setPrefWidth(20.0);

		mainExpandColumn.setHgrow(javafx.scene.layout.Priority.ALWAYS);

		mainMiddleGapColumn.setHgrow(javafx.scene.layout.Priority.ALWAYS);
		mainMiddleGapColumn.setMaxWidth(20.0);
		mainMiddleGapColumn.setMinWidth(20.0);
		mainMiddleGapColumn.setPrefWidth(20.0);

		mainRightColumn.setHgrow(javafx.scene.layout.Priority.ALWAYS);
		mainRightColumn.setPercentWidth(32.0);

		mainRightGapColumn.setHgrow(javafx.scene.layout.Priority.ALWAYS);
		mainRightGapColumn.setMaxWidth(20.0);
		mainRightGapColumn.setMinWidth(20.0);
		mainRightGapColumn.setPrefWidth(20.0);

		mainTopGapRow.setMaxHeight(20.0);
		mainTopGapRow.setMinHeight(20.0);
		mainTopGapRow.setPrefHeight(20.0);
		mainTopGapRow.setVgrow(javafx.scene.layout.Priority.ALWAYS);

		mainContentRow.setVgrow(javafx.scene.layout.Priority.ALWAYS);

		mainBottomGapRow.setMaxHeight(20.0);
		mainBottomGapRow.setMinHeight(20.0);
		mainBottomGapRow.setPrefHeight(20.0);
		mainBottomGapRow.setVgrow(javafx.scene.layout.Priority.ALWAYS);

		// The info boxes go in outer column 3, row 1; the left pane goes in column 1, between the
		// gap columns.
		GridPane.setColumnIndex(rightMainGridPane, 3);
		GridPane.setRowIndex(rightMainGridPane, 1);
		GridPane.setVgrow(rightMainGridPane, javafx.scene.layout.Priority.ALWAYS);
		rightMainGridPane.setId("right-pane");
		rightMainGridPane.getStyleClass().add("right-pane");

		rightPaneColumn.setHalignment(javafx.geometry.HPos.CENTER);
		rightPaneColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
		rightPaneColumn.setMinWidth(10.0);
		rightPaneColumn.setPrefWidth(100.0);

		// Five rows: refresh places boxes in rows 0, 2 and 4, so rows 1 and 3, fixed at 20px, act
		// as spacing between boxes.
		rightPaneRow1.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		rightPaneRow2.setMaxHeight(20.0);
		rightPaneRow2.setMinHeight(20.0);
		rightPaneRow2.setPrefHeight(20.0);
		rightPaneRow2.setValignment(javafx.geometry.VPos.CENTER);
		rightPaneRow2.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		rightPaneRow3.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		rightPaneRow4.setMaxHeight(20.0);
		rightPaneRow4.setMinHeight(20.0);
		rightPaneRow4.setPrefHeight(20.0);
		rightPaneRow4.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		rightPaneRow5.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

		GridPane.setColumnIndex(leftPane, 1);
		GridPane.setRowIndex(leftPane, 1);
		GridPane.setVgrow(leftPane, javafx.scene.layout.Priority.ALWAYS);
		leftPane.getStyleClass().add("left-pane");

		leftPaneColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
		leftPaneColumn.setMinWidth(10.0);
		leftPaneColumn.setPrefWidth(100.0);

		// Left pane rows: row 0 holds the banner, row 1 is a 20px gap, and row 2 holds the
		// quick-entry bar at 21.6% of the height.
		leftPaneRow1.setMinHeight(0.0);
		leftPaneRow1.setVgrow(javafx.scene.layout.Priority.ALWAYS);

		leftPaneRow2.setMaxHeight(20.0);
		leftPaneRow2.setMinHeight(20.0);
		leftPaneRow2.setPrefHeight(20.0);
		leftPaneRow2.setVgrow(javafx.scene.layout.Priority.ALWAYS);

		leftPaneRow3.setMaxHeight(Double.MAX_VALUE);
		leftPaneRow3.setMinHeight(10.0);
		leftPaneRow3.setPercentHeight(21.6);
		leftPaneRow3.setPrefHeight(30.0);
		leftPaneRow3.setVgrow(javafx.scene.layout.Priority.ALWAYS);

		// bannerReferPane and bannerContainer both default to row 0, column 0, so they overlap.
		// SlideShow gets both, and sucCallback polls this pane's width.
		GridPane.setVgrow(bannerReferPane, javafx.scene.layout.Priority.ALWAYS);
		bannerReferPane.setMinHeight(0.0);
		bannerReferPane.setPrefHeight(150.0);
		bannerReferPane.setPrefWidth(200.0);

		GridPane.setRowIndex(vBox, 2);
		GridPane.setVgrow(vBox, javafx.scene.layout.Priority.ALWAYS);
		vBox.setPrefWidth(100.0);
		vBox.setStyle("-fx-background-color: transparent;");

		VBox.setVgrow(toolkitHbox, javafx.scene.layout.Priority.ALWAYS);
		toolkitHbox.setPrefHeight(100.0);
		toolkitHbox.setPrefWidth(200.0);
		toolkitHbox.getStyleClass().add("toolkit");

		GridPane.setVgrow(bannerContainer, javafx.scene.layout.Priority.ALWAYS);
		bannerContainer.setAlignment(javafx.geometry.Pos.TOP_CENTER);
		bannerContainer.setAlignment(javafx.geometry.Pos.TOP_CENTER);
		bannerContainer.setMinHeight(0.0);
		bannerContainer.setPrefHeight(453.0);
		bannerContainer.setPrefWidth(858.0);
		bannerContainer.setStyle("-fx-background-color: #FFF;");

		// Banner overlay grid: a 10/80/10 column split, with arrows in the outer columns and the
		// dot toggles in the 10% bottom row.
		bannerGridPane.setPrefHeight(500.0);
		bannerGridPane.getStyleClass().add("banner-root");
		bannerGridPane.getStylesheets().add(HomeMainPage.class.getResource("/css/slide-show.css").toExternalForm());

		bannerColumnLeft.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
		bannerColumnLeft.setMinWidth(10.0);
		bannerColumnLeft.setPercentWidth(10.0);
		bannerColumnLeft.setPrefWidth(100.0);

		bannerColumnCenter.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
		bannerColumnCenter.setMinWidth(10.0);
		bannerColumnCenter.setPercentWidth(80.0);
		bannerColumnCenter.setPrefWidth(100.0);

		bannerColumnRight.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
		bannerColumnRight.setMinWidth(10.0);
		bannerColumnRight.setPercentWidth(10.0);
		bannerColumnRight.setPrefWidth(100.0);

		bannerRow1.setMinHeight(10.0);
		bannerRow1.setPrefHeight(30.0);
		bannerRow1.setVgrow(javafx.scene.layout.Priority.ALWAYS);

		bannerRow2.setMinHeight(10.0);
		bannerRow2.setPrefHeight(30.0);
		bannerRow2.setVgrow(javafx.scene.layout.Priority.ALWAYS);

		bannerRow3.setMinHeight(10.0);
		bannerRow3.setPercentHeight(10.0);
		bannerRow3.setPrefHeight(30.0);
		bannerRow3.setVgrow(javafx.scene.layout.Priority.ALWAYS);

		// Each arrow box spans all three rows of its column, so the whole side strip takes clicks,
		// not just the small image.
		GridPane.setRowSpan(leftArrowHbox, 3);
		GridPane.setVgrow(leftArrowHbox, javafx.scene.layout.Priority.ALWAYS);
		leftArrowHbox.setAlignment(javafx.geometry.Pos.CENTER);
		leftArrowHbox.setPrefHeight(100.0);
		leftArrowHbox.setPrefWidth(200.0);
		leftArrowHbox.getStyleClass().add("left-arrow-box");

		imgPre.setFitHeight(51.0);
		imgPre.setFitWidth(21.0);
		imgPre.setOpacity(0.6);
		imgPre.setPickOnBounds(true);
		imgPre.setPreserveRatio(true);
		imgPre.getStyleClass().add("left-arrow-img");
		imgPre.setImage(new Image(getClass().getResource("/image/prev.png").toExternalForm()));
		imgPre.setCursor(Cursor.HAND);

		GridPane.setColumnIndex(rightArrowHbox, 2);
		GridPane.setRowSpan(rightArrowHbox, 3);
		GridPane.setVgrow(rightArrowHbox, javafx.scene.layout.Priority.ALWAYS);
		rightArrowHbox.setAlignment(javafx.geometry.Pos.CENTER);
		rightArrowHbox.setPrefHeight(100.0);
		rightArrowHbox.setPrefWidth(200.0);
		rightArrowHbox.getStyleClass().add("right-arrow-box");

		imgNext.setFitHeight(51.0);
		imgNext.setFitWidth(21.0);
		imgNext.setOpacity(0.6);
		imgNext.setPickOnBounds(true);
		imgNext.setPreserveRatio(true);
		imgNext.getStyleClass().add("right-arrow-img");
		imgNext.setImage(new Image(getClass().getResource("/image/next.png").toExternalForm()));
		imgNext.setCursor(Cursor.HAND);

		// Spans the three columns of the bottom row; initBanner clears it and has SlideShow add
		// one toggle per image.
		GridPane.setColumnSpan(controlHbox, 3);
		GridPane.setRowIndex(controlHbox, 2);
		GridPane.setVgrow(controlHbox, javafx.scene.layout.Priority.ALWAYS);
		controlHbox.setAlignment(javafx.geometry.Pos.CENTER);
		controlHbox.setPrefHeight(100.0);
		controlHbox.setPrefWidth(200.0);
		controlHbox.getStyleClass().add("control-box");

		jfxToggleNode.getStyleClass().add("toggle-node");

		gridPane.getColumnConstraints().add(mainLeftGapColumn);
		gridPane.getColumnConstraints().add(mainExpandColumn);
		gridPane.getColumnConstraints().add(mainMiddleGapColumn);
		gridPane.getColumnConstraints().add(mainRightColumn);
		gridPane.getColumnConstraints().add(mainRightGapColumn);
		gridPane.getRowConstraints().add(mainTopGapRow);
		gridPane.getRowConstraints().add(mainContentRow);
		gridPane.getRowConstraints().add(mainBottomGapRow);
		rightMainGridPane.getColumnConstraints().add(rightPaneColumn);
		rightMainGridPane.getRowConstraints().add(rightPaneRow1);
		rightMainGridPane.getRowConstraints().add(rightPaneRow2);
		rightMainGridPane.getRowConstraints().add(rightPaneRow3);
		rightMainGridPane.getRowConstraints().add(rightPaneRow4);
		rightMainGridPane.getRowConstraints().add(rightPaneRow5);
		gridPane.getChildren().add(rightMainGridPane);
		leftPane.getColumnConstraints().add(leftPaneColumn);
		leftPane.getRowConstraints().add(leftPaneRow1);
		leftPane.getRowConstraints().add(leftPaneRow2);
		leftPane.getRowConstraints().add(leftPaneRow3);
		leftPane.getChildren().add(bannerReferPane);

		vBox.getChildren().add(toolkitHbox);
		leftPane.getChildren().add(vBox);
		bannerGridPane.getColumnConstraints().add(bannerColumnLeft);
		bannerGridPane.getColumnConstraints().add(bannerColumnCenter);
		bannerGridPane.getColumnConstraints().add(bannerColumnRight);
		bannerGridPane.getRowConstraints().add(bannerRow1);
		bannerGridPane.getRowConstraints().add(bannerRow2);
		bannerGridPane.getRowConstraints().add(bannerRow3);
		leftArrowHbox.getChildren().add(imgPre);
		bannerGridPane.getChildren().add(leftArrowHbox);
		rightArrowHbox.getChildren().add(imgNext);
		bannerGridPane.getChildren().add(rightArrowHbox);

		controlHbox.getChildren().add(jfxToggleNode);

		bannerGridPane.getChildren().add(controlHbox);
		bannerContainer.getChildren().add(bannerGridPane);
		leftPane.getChildren().add(bannerContainer);
		gridPane.getChildren().add(leftPane);

		getChildren().add(gridPane);
	}

	private void initQuickEntry() {
		// Reads the quick-entry extensions in the background and skips any whose validate() is
		// false. The remaining entries become tiles, each an icon and a label, in the order the
		// service lists them.
		ThreadUtils.run(() -> {
			List<IHomeQuickEntry> quickEntrieList = quickEntryService.getExtensionList();
			for (IHomeQuickEntry quickEntry : quickEntrieList) {
				if (!quickEntry.validate()) {
					continue;
				}
				VBox vBox = new VBox();
				vBox.setMinWidth(90.0);
				vBox.setPrefHeight(122.0);

				Image image = new Image(quickEntry.getIcon());
				ImageView imageView = new ImageView(image);
				imageView.setFitWidth(50.0);
				imageView.setFitHeight(50.0);

				Label label = new Label(quickEntry.getName());
				vBox.getChildren().addAll(imageView, label);
				// Names longer than six characters get a tooltip with the full name; the tooltip
				// delay is changed by hackTooltipStartTiming.
				if (quickEntry.getName().length() > 6) {
					Tooltip.install(vBox, new Tooltip(quickEntry.getName()));
				}

				vBox.setOnMouseClicked(event -> {
					quickEntry.open(contentPane, context);
				});

				// The tile is built off the FX thread, but it is added to the live toolkit bar
				// only through runLater.
				Platform.runLater(() -> {
					toolkitHbox.getChildren().add(vBox);
				});
			}
		});
	}

	/**
	 * 异步加载各个入口数据
	 */
	private void loadDataByAsync() {
		// Runs the four loaders one after another on one background task. initQuickEntry and
		// refresh queue work of their own, so their results can appear after the permission check
		// has started.
		ThreadUtils.run(() -> {
			initQuickEntry();
			refresh();
			hackTooltipStartTiming(new Tooltip());
			checkFilePermission();
		});
	}

	/**
	 * 检测当前登录用户是否具备操作文件权限
	 */
	private void checkFilePermission() {
		try {
			// Probes workspace read/write access with test.txt: it deletes any old copy, then
			// creates, writes, reads back and deletes the file. Any exception along the way leads
			// to the log entry and the info dialog.
			File file = new File(PathUtils.getWorkspaceDir() + "\\test.txt");
			if (file.exists() && file.isFile()) {
				file.delete();
			}
			file.createNewFile();

			// 等待文件创建
			while (!file.exists()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			// Reached only after the wait loop has seen the file, so this check throws only if the
			// file vanished in between.
			if (!file.exists()) {
				throw new Exception("未成功创建txt文件");
			}

			// 文件写入操作
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write("我会写入文件啦\r\n");
			out.flush();
			out.close();

			// 读取操作
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String txt = reader.readLine();
			reader.close();
			// An empty or whitespace-only first line counts as a failed read, the same as an I/O
			// exception.
			if (StringUtils.isBlank(txt)) {
				throw new Exception("读取文件内容失败");
			}

			file.delete();
		} catch (Exception e) {
			LOGGER.error("检测操作文件权限失败：", e);
			DialogUtils.info("检测到当前登录系统用户无操作文件读写权限，可能导致部分功能不能使用，请更换登录系统用户或修改权限！");

		}
	}

	public void refresh() {
		// Rebuilds the right column from the current info-box extensions. The extension list is
		// fetched in the background; the nodes are built on the FX thread.
		ThreadUtils.run(() -> {
			List<IHomeRightBox> extensionList = rightBoxService.getExtensionList();
			// The nested runLater defers the rebuild by one more pass of the FX event queue after
			// the outer posted task runs.
			Platform.runLater(() -> Platform.runLater(() -> {
				// Clearing first lets repeated refresh calls, such as one per login or sync event,
				// replace the boxes instead of stacking them.
				rightMainGridPane.getChildren().clear();
				int index = 0;
				for (IHomeRightBox extension : extensionList) {
					// 创建子面板
					GridPane childGridPane = createChidGridPane();
					rightMainGridPane.add(childGridPane, 0, index);

					// 左侧图标部分
					GridPane leftGridPane = createLeftGridPane(extension);
					childGridPane.add(leftGridPane, 0, 0);

					// 右侧文字部分
					GridPane rightGridPane = createRightGridPane(extension);
					childGridPane.add(rightGridPane, 2, 0);
					// Steps by two so the boxes land in rows 0, 2, 4 and skip the fixed 20px gap
					// rows; with three extensions that fills all five declared rows.
					index += 2;
				}
			}));
		});
	}

	private GridPane createRightGridPane(IHomeRightBox extension) {
		GridPane rightGridPane = new GridPane();
		// top
		RowConstraints topRowConstraints = new RowConstraints();
		topRowConstraints.setPercentHeight(55);
		topRowConstraints.setMinHeight(10);
		topRowConstraints.setPrefHeight(30);
		// down
		RowConstraints bottomRowConstraints = new RowConstraints();
		bottomRowConstraints.setPercentHeight(45);
		bottomRowConstraints.setMinHeight(10);
		bottomRowConstraints.setPrefHeight(30);

		rightGridPane.getRowConstraints().addAll(topRowConstraints, bottomRowConstraints);

		ColumnConstraints fullColumnConstraints = new ColumnConstraints();
		fullColumnConstraints.setPercentWidth(100);
		rightGridPane.getColumnConstraints().addAll(fullColumnConstraints);

		HBox hBox = new HBox();
		hBox.getStyleClass().add("splitLine");
		hBox.setAlignment(Pos.BOTTOM_LEFT);

		// Example: "Pending 12 tasks" gives prefix "Pending ", number "12" and suffix " tasks";
		// "N/A items" gives "", "N/A", " items"; "v2 has 15" gives "v", "2", " has 15". If the
		// text has no digit and no N/A, find fails and the top row stays an empty box.
		Matcher matcher = RIGHT_MSG_PATTERN.matcher(extension.getText());
		if (matcher.find()) {
			// 第一个分组
			String prefix = matcher.group(1);
			Label prefixLbl = new Label(prefix);
			prefixLbl.getStyleClass().add("unit");
			// 第二个分组
			String number = matcher.group(2);
			Label numberLbl = new Label(number);
			numberLbl.getStyleClass().add("count");
			// 第三个分组
			String suffix = matcher.group(3);
			Label suffixLbl = new Label(suffix);
			suffixLbl.getStyleClass().add("unit");

			hBox.getChildren().addAll(prefixLbl, numberLbl, suffixLbl);
		}

		GridPane.setHalignment(hBox, HPos.LEFT);
		GridPane.setValignment(hBox, VPos.CENTER);
		rightGridPane.add(hBox, 0, 0);

		// The bottom 45% row holds only an empty VBox.
		VBox vBox = new VBox();
		rightGridPane.add(vBox, 0, 1);
		return rightGridPane;
	}

	private GridPane createLeftGridPane(IHomeRightBox extension) {
		GridPane leftGridPane = new GridPane();
		leftGridPane.setAlignment(Pos.TOP_LEFT);
		leftGridPane.setPrefWidth(165);
		leftGridPane.setPrefHeight(170);

		RowConstraints fullRowConstraints = new RowConstraints();
		fullRowConstraints.setPercentHeight(100);
		leftGridPane.getRowConstraints().addAll(fullRowConstraints);

		ColumnConstraints fullColumnConstraints = new ColumnConstraints();
		fullColumnConstraints.setPercentWidth(100);
		leftGridPane.getColumnConstraints().addAll(fullColumnConstraints);

		// The icon is scaled into a 120×120 box and pinned to the right edge of the left cell,
		// next to the split column.
		Image image = new Image(extension.getImageIcon());
		ImageView imageView = new ImageView(image);
		imageView.setFitWidth(120);
		imageView.setFitHeight(120);

		GridPane.setHalignment(imageView, HPos.RIGHT);
		GridPane.setValignment(imageView, VPos.CENTER);
		leftGridPane.add(imageView, 0, 0);
		return leftGridPane;
	}

	private GridPane createChidGridPane() {
		GridPane childGridPane = new GridPane();
		childGridPane.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

		RowConstraints childRow = new RowConstraints();
		childRow.setPercentHeight(100.0);
		childGridPane.getRowConstraints().addAll(childRow);

		ColumnConstraints childLeftColumn = new ColumnConstraints();
		childLeftColumn.setPercentWidth(40.0);

		ColumnConstraints childSplitColumn = new ColumnConstraints();
		// A negative percent tells JavaFX to ignore percentage sizing, so this middle column is
		// sized from its 10–30px min/pref/max while the outer columns take 40% and 55%.
		childSplitColumn.setPercentWidth(-1.0);
		childSplitColumn.setMinWidth(10.0);
		childSplitColumn.setPrefWidth(20.0);
		childSplitColumn.setMaxWidth(30.0);

		ColumnConstraints childRightColumn = new ColumnConstraints();
		childRightColumn.setPercentWidth(55.0);

		childGridPane.getColumnConstraints().addAll(childLeftColumn, childSplitColumn, childRightColumn);
		return childGridPane;
	}

	private void initListener() {
		// A data-sync change or a user login both rebuild the info boxes; the quick-entry tiles
		// and banners are not reloaded.
		eventBroker.subscribe("com/prirarix/pctool/basic/sync/data-change", new EventHandler() {
			@Override
			public void handleEvent(org.osgi.service.event.Event event) {
				refresh();
			}
		});
		eventBroker.subscribe("eventbus/userLogin", new EventHandler() {
			@Override
			public void handleEvent(org.osgi.service.event.Event event) {
				refresh();
			}
		});
	}

	private void createBanners() {
		// Local images are shown at once. The server list is then fetched through runWithCallBack;
		// success goes to sucCallback, and any failure only reaches exceptionCallback's log.
		getLocalImageData();
		initBanner();
		ThreadUtils.runWithCallBack(() -> getImageData(), result -> sucCallback((List<BannerDto>) result),
				exception -> exceptionCallback(exception));
	}


	// 首页轮播图
	private List<BannerDto> getImageData() throws PctoolException, FileNotFoundException {
		// The server list decides which cached files are used: imageList becomes the files under
		// imageDir named by each banner's imgUrl. bannerService.getImageData then receives both
		// lists, and the server list is returned even when it is empty.
		List<BannerDto> serverBannerDtoList = bannerService.getBannerList();
		if (serverBannerDtoList.size() > 0) {
			imageList = getImageDataByLocal(serverBannerDtoList);
			bannerService.getImageData(serverBannerDtoList, imageList);
		}
		return serverBannerDtoList;
	}

	public List<BannerDto> getLocalImageData() {
		List<BannerDto> serverBannerDtoList = new ArrayList<>();
		File bannerDir = FileUtils.imageDir;
		try {
			// A missing or empty image directory falls back to the bundled default images. An
			// exception stops the loop, is logged, and the banners collected so far are returned.
			if (bannerDir.exists() && bannerDir.listFiles().length > 0) {
				for (File f : bannerDir.listFiles()) {
					serverBannerDtoList.add(getBannerDto(f));
				}
			} else {
				return loadBannerFromResource();
			}
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		return serverBannerDtoList;
	}

	/**
	 * 读取jar包内部的默认banner图片
	 */
	private List<BannerDto> loadBannerFromResource() throws IOException {
		List<BannerDto> serverBannerDtoList = new ArrayList<>();
		// Builds classpath paths such as /image/banner/<name> for each name in
		// HomeContants.defaultBannerList.
		for (String name : HomeContants.defaultBannerList) {
			serverBannerDtoList.add(getBannerDto("/image/banner/" + name));
		}
		return serverBannerDtoList;
	}

	private BannerDto getBannerDto(String jarBannerPath) throws IOException {
		// The id is the current time in milliseconds as text, so banners created within the same
		// millisecond share an id. The destination URL is left empty.
		String id = "" + System.currentTimeMillis();
		BannerDto bannerDto = new BannerDto();
		bannerDto.setDestinationPageUrl("");
		bannerDto.setId(id);
		InputStream inputStream = HomeMainPage.class.getResourceAsStream(jarBannerPath);
		imageList.add(new Image(inputStream));
		inputStream.close();
		return bannerDto;
	}

	private BannerDto getBannerDto(File bannerFile) throws IOException {
		String id = "" + System.currentTimeMillis();
		BannerDto bannerDto = new BannerDto();
		bannerDto.setDestinationPageUrl("");
		bannerDto.setId(id);
		InputStream inputStream = new FileInputStream(bannerFile);
		imageList.add(new Image(inputStream));
		inputStream.close();
		return bannerDto;
	}

	private void sucCallback(List<BannerDto> dtoList) {
		// An empty server list keeps the local slideshow and leaves bannerDtoList empty. Otherwise
		// the method waits, in 50ms steps, until the reference pane reports a width other than -1.
		if (dtoList.size() == 0) {
			return;
		}
		bannerDtoList = dtoList;
		// 确保bannerReferPane宽度已经初始化
		while (bannerReferPane.getWidth() == -1) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		// Re-running initBanner rebuilds the slideshow from the imageList that getImageData set
		// and the new metadata.
		initBanner();
	}

	private void exceptionCallback(Throwable exception) {
		// FileNotFoundException is logged without its stack trace; the other two branches pass the
		// exception to the logger.
		if (exception instanceof PctoolException) {
			LOGGER.error("从服务器下载图片失败", exception);
		} else if (exception instanceof FileNotFoundException)
			LOGGER.error("获取本地默认文件失败");
		else {
			LOGGER.error("初始化banner失败", exception);
		}
	}

	private List<Image> getImageDataByLocal(List<BannerDto> bannerList) {
		List<Image> list = new ArrayList<>();
		bannerList.forEach(banner -> {
			String imgName = banner.getImgUrl();
			// Server banners whose cached file is missing or unreadable are skipped, so the result
			// can be shorter than bannerList and its positions need not match the banner indices.
			File file = new File(FileUtils.imageDir + "\\" + imgName);
			if (file.exists()) {
				try {
					FileInputStream fileInputStream = new FileInputStream(file);
					Image image = new Image(fileInputStream);
					fileInputStream.close();
					list.add(image);
				} catch (Exception e) {
					LOGGER.error("本地获取banner失败,banner_id=" + banner.getId());
				}
			}
		});

		return list;
	}

	public static long getFirstClickTime() {
		return firstClickTime;
	}

	private void initBanner() {
		// 先清除先前创建的imageView
		bannerContainer.getChildren().removeAll(bannerContainer.lookupAll("ImageView"));
		slideShow = new SlideShow(bannerReferPane, bannerContainer);
		slideShow.setPrimaryStage(primaryStage);
		slideShow.setBnnners(imageList);
		slideShow.initStyle(bannerDtoList);

		// 点击轮播图
		bannerContainer.setOnMouseClicked(event -> {
			int currentIndex = slideShow.getCurrentIndex();
			// Ignores the click when there is no metadata or when the current slide has no
			// matching entry, as happens while only local images are shown.
			if (bannerDtoList.size() == 0 || (currentIndex >= bannerDtoList.size())) {
				return;
			}
			BannerDto bannerDto = bannerDtoList.get(currentIndex);
			ThreadUtils.run(() -> {
				// Without a connection no banner action runs; the actions themselves run on the FX
				// thread in extension-list order.
				if (!NetUtils.verfyOnlineTips()) {
					return;
				}
				List<IBannerAction> extensionList = bannerActionService.getExtensionList();
				Platform.runLater(() -> {
					for (IBannerAction extension : extensionList) {
						extension.action(bannerDto);
					}
				});
			});
			// 埋点记录
			String id = "pctool/com.prirarix.pctool.home/banner/" + bannerDto.getImgUrl();
			String auditLog = "用户点击了首页轮播图中的：" + bannerDto.getImgUrl();
			// The page-view record is sent for every in-range click, including when the online
			// check later stops the actions.
			statService.pv(id, auditLog);
		});

		// With no images the old toggles, arrow handlers and timer are left as they are. Otherwise
		// one toggle is created per image, so the toggles follow imageList.size(), not the number
		// of metadata entries.
		if (imageList.size() != 0) {
			controlHbox.getChildren().clear();
			slideShow.setToggleNodes(controlHbox, imageList.size());
			// 上一张
			leftArrowHbox.setOnMouseClicked(event -> {
				slideShow.pre();
				event.consume();
			});

			// 下一张
			rightArrowHbox.setOnMouseClicked(event -> {
				slideShow.next();
				event.consume();
			});

			if (Objects.isNull(bannerTimeLine)) {
				// 自动轮播
				bannerTimeLine = new Timeline();
				bannerTimeLine.setCycleCount(Animation.INDEFINITE);
				bannerTimeLine.setAutoReverse(true);

				Duration duration = new Duration(2000);
				// Fires every 2000ms, but it advances only once server metadata exists, so
				// local-only banners stay still until the user clicks an arrow.
				javafx.event.EventHandler<ActionEvent> onFinished = actionEvent -> {
					if (bannerDtoList.size() > 0) {
						slideShow.next();
					}
				};
				KeyFrame keyFrame = new KeyFrame(duration, onFinished);
				bannerTimeLine.getKeyFrames().add(keyFrame);
				bannerTimeLine.play();
			}
		}
	}

	public void hackTooltipStartTiming(Tooltip tooltip) {
		try {
			// Uses reflection on the private BEHAVIOR field and its activationTimer, then replaces
			// the timer's key frames with a single 100ms frame so tooltips open after 100ms. A
			// throwaway Tooltip is passed in, so the change reaches other tooltips only if that
			// behaviour object is shared between them. Any reflection failure is logged and the
			// default timing stays.
			Field fieldBehavior = tooltip.getClass().getDeclaredField("BEHAVIOR");
			fieldBehavior.setAccessible(true);
			Object objBehavior = fieldBehavior.get(tooltip);

			Field fieldTimer = objBehavior.getClass().getDeclaredField("activationTimer");
			fieldTimer.setAccessible(true);
			Timeline objTimer = (Timeline) fieldTimer.get(objBehavior);

			objTimer.getKeyFrames().clear();
			objTimer.getKeyFrames().add(new KeyFrame(new Duration(100)));
		} catch (Exception e) {
			LOGGER.error("", e);
		}
	}
}
