/*
 * Shows the detail page of one learning map, with a header of map facts and one collapsible pane
 * per milestone whose study items are fetched only when that pane is expanded. The caller's
 * parameter map fills the header and names the map, and `initializeParam` loads the milestone list
 * into `eList` and builds the empty panes. The accordion's expansion listener looks the milestone
 * up by pane id, fetches its items and builds the pane content, reading the milestone intro from
 * `eList`. The back button returns either to the home page, when the page was opened with a `type`
 * parameter, or to the map list.
 */
package com.prirarix.pctool.elearning.ui.controller;

import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.elearning.dto.ElearingMapDetailDto;
import com.prirarix.pctool.elearning.dto.ElearingMapStepDetailDto;
import com.prirarix.pctool.elearning.service.ElearingService;
import com.prirarix.pctool.elearning.util.VideoUtils;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElearningDetailController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElearningDetailController.class);

    @FXML
    private StackPane mainPane;

    @FXML
    private HBox backBtn;

    @FXML
    private Label mapName;

    @FXML
    private Label stepNum;

    @FXML
    private Label lastDays;

    @FXML
    private Label intro;

    @FXML
    private Accordion milestoneAccordion;

    @Inject
    private StackPane contentPane;

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private ElearingService elearingService;
    /**
     * Milestones of the current map, in service order; the pane for index i is built from element
     * i. Left empty when the service call fails, so no panes are built.
     */
    private List<ElearingMapDetailDto> eList = new ArrayList<>();

    private String mapId = "";

    /**
     * Set when the parameter map carries any non-null `type` value; it picks the home page as the
     * back target.
     */
    private boolean isFromBanner = false;

    @Inject
    private StatService statService;

    /**
     * Back target used when the page was not opened with a `type` parameter.
     */
    private String parentFxmlPath =
            "platform:/plugin/com.prirarix.pctool.elearning/fxml/elearning-map.fxml";

    @Override
    public void init(URL location, ResourceBundle resources) {}

    /**
     * Each of the keys mapid, mapname, stepnum, lastdays and intro must map to a non-null value,
     * since each is read with `toString()` and a missing one throws a NullPointerException.
     */
    @Override
    public void initializeParam(Map<String, Object> paramMap) {

        mapId = paramMap.get("mapid").toString();
        mapName.setText(paramMap.get("mapname").toString());
        stepNum.setText(paramMap.get("stepnum").toString());
        lastDays.setText(paramMap.get("lastdays").toString());
        intro.setText(paramMap.get("intro").toString());
        // Only the presence of `type` matters; its value is never read.
        Object originType = paramMap.get("type");
        if (originType != null) {
            parentFxmlPath =
                    "platform:/plugin/com.prirarix.pctool.home/fxml/home-main.fxml";
            isFromBanner = true;
        }
        try {
            // A failure is logged and `eList` keeps its previous value, which is empty on first
            // use.
            eList = elearingService.getMapStepList(mapId);
        } catch (PctoolException e) {
            LOGGER.error("", e);
        }
        if (eList.size() > 0) {
            for (int i = 0; i < eList.size(); i++) {
                // Positions are 1-based and written as Chinese numerals, e.g. the third milestone
                // gets `toChinese("3")`, shown as step 三.
                createMilestoneItem(toChinese(Integer.toString(i + 1)), eList.get(i));
            }
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initListener();
    }

    /**
     * Adds a pane with a header only; its content is filled later, when the pane is expanded. The
     * pane id is the milestone ID, which is how the expansion listener finds the milestone again.
     */
    private void createMilestoneItem(String index,
            ElearingMapDetailDto elearingMapDetailDto) {

        TitledPane titledPane = new TitledPane();
        titledPane.setAnimated(false);
        titledPane.setText("持续天数" + elearingMapDetailDto.getLastDays()
                + "天              关卡名称:" + elearingMapDetailDto.getMileStoneName());

        Label stepNum = new Label("第" + index + "步");
        // Completion is the string "1"; any other value, null included, shows the pending icon.
        Image image = new Image(
                "1".equals(elearingMapDetailDto.getIsCompleted()) ? "/image/complete.png"
                        : "/image/im-time.png");
        final ImageView stepIcon = new ImageView(image);
        stepIcon.setFitHeight(15);
        stepIcon.setFitWidth(15);

        HBox stateBox = new HBox(stepIcon, stepNum);
        stateBox.setAlignment(Pos.CENTER_LEFT);
        stateBox.setPrefSize(165, 19);
        stateBox.setSpacing(5);

        titledPane.setGraphic(stateBox);
        titledPane.setId(elearingMapDetailDto.getMileStoneID());

        // Negative-infinity sizes tell JavaFX to use the computed preferred height, so the
        // accordion grows with its panes.
        milestoneAccordion.setPrefHeight(Double.NEGATIVE_INFINITY);
        milestoneAccordion.setMaxHeight(Double.NEGATIVE_INFINITY);
        milestoneAccordion.getPanes().add(titledPane);

    }

    /**
     * Replaces the content of `titledPane` with an intro row and one row per study item. An empty
     * list shows only a "no details" message in place of the intro.
     */
    private void createStepDetail(TitledPane titledPane, String intro,
            List<ElearingMapStepDetailDto> edList) {

        Label stepintro = new Label();
        if (edList.size() <= 0) {
            stepintro.setText("当前关键任务没有任何学习明细");
        } else {
            stepintro.setText("描述" + intro);
        }

        HBox introBox = new HBox(stepintro);
        introBox.setPadding(new Insets(10));
        introBox.setPrefHeight(27);
        introBox.getStyleClass().add("videoitemBox");
        VBox contentBox = new VBox(introBox);
        contentBox.getStyleClass().add("videocontentBox");
        contentBox.setPrefSize(100.0, 200.0);

        if (edList.size() > 0) {
            for (final ElearingMapStepDetailDto elearingMapStepDetailDto : edList) {
                // Items whose category is not "1" are skipped, so a list holding only other
                // categories shows the intro and no rows.
                if ("1".equals(elearingMapStepDetailDto.getCategory())) {
                    final ImageView playIcon = new ImageView();
                    playIcon.setFitHeight(18);
                    playIcon.setFitWidth(18);

                    final Label name = new Label(
                            elearingMapStepDetailDto.getResourceName());
                    name.setPrefSize(265.0, 18.0);
                    name.setCursor(Cursor.HAND);
                    // Clicking the name opens the video by resource ID, then records a function
                    // event and a page view under the same stat id.
                    name.setOnMouseClicked(event -> {
                        VideoUtils.player(loader,
                                elearingMapStepDetailDto.getResourceID());
                        String auditMsg = MessageFormat
                                .format("用户打开了学习地图里的视频：{0}", name.getText());
                        String id =
                                "pctool/com.prirarix.pctool.elearning/learning-map/map-detail/video-click";
                        String data = "courseName= " + name.getText();
                        statService.func(id, data, "用户点击学习地图关卡里的视频");
                        statService.pv(id, auditMsg);
                    });

                    final Text progressText = new Text();
                    // With a null completion flag the progress text stays empty and the play icon
                    // gets no image.
                    if (elearingMapStepDetailDto.getIsComplete() != null) {
                        progressText
                                .setText("0".equals(elearingMapStepDetailDto.getIsComplete())
                                        ? "未完成" : "已完成      ");
                        name.getStyleClass().add(
                                "0".equals(elearingMapStepDetailDto.getIsComplete()) ? ""
                                        : "begin-color");
                        Image playimage = new Image(
                                "0".equals(elearingMapStepDetailDto.getIsComplete())
                                        ? "/image/play1.png" : "/image/play2.png");
                        playIcon.setImage(playimage);
                        playIcon.setCursor(Cursor.HAND);

                    }

                    final Text statetext = new Text();
                    if (elearingMapStepDetailDto.getCanStudy() != null) {
                        statetext.setText("1".equals(elearingMapStepDetailDto.getCanStudy())
                                ? "可学" : "不可学");
                    } else {
                        statetext.setText("未知");
                    }

                    final Label state = new Label("状态：" + statetext.getText());

                    final Label progress = new Label(
                            "     进度：" + progressText.getText());
                    // Only the exact string "0" selects the in-progress style; any other value,
                    // null included, gets the complete style.
                    progress.getStyleClass()
                            .add("0".equals(elearingMapStepDetailDto.getIsComplete())
                                    ? "inprogress-color" : "complete-color");

                    final HBox detailItem = new HBox(playIcon, name, state, progress);
                    detailItem.setPrefHeight(27);
                    detailItem.getStyleClass().add("videoitemBox");
                    detailItem.setSpacing(10);
                    detailItem.setPadding(new Insets(5, 5, 5, 20));

                    // The completion date is appended as a fifth child only when present.
                    if (elearingMapStepDetailDto.getCompletedDate() != null) {
                        Label completeDate = new Label(
                                elearingMapStepDetailDto.getCompletedDate());
                        detailItem.getChildren().add(completeDate);
                    }

                    contentBox.getChildren().add(detailItem);
                }

            }

        }

        titledPane.setContent(contentBox);

    }

    // Converts a string of decimal digits to Chinese numerals.
    private static String toChinese(String str) {
        String[] digits = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        String[] units = {"十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千"};
        String result = "";
        int n = str.length();
        for (int i = 0; i < n; i++) {
            int num = str.charAt(i) - '0';
            if (i != n - 1 && num != 0) {
                result += digits[num] + units[n - 2 - i];
            } else {
                result += digits[num];
            }
        }
        return result;
    }

    /**
     * Runs on every expansion, so re-opening a pane fetches again and rebuilds its content. A
     * failed fetch leaves the list empty, which shows the "no details" message.
     */
    private void getMapDetailList(String milestoneId, TitledPane titledPane) {

        String intro = "";
        List<ElearingMapStepDetailDto> edList = new ArrayList<>();

        try {
            edList = elearingService.getMapStepDetailList(milestoneId);
        } catch (PctoolException e) {
            LOGGER.error("获取路径图关卡明细错误", e);
        }

        // Takes the intro of the last milestone whose ID matches, or an empty string if none
        // matches.
        for (int i = 0; i < eList.size(); i++) {
            if (eList.get(i).getMileStoneID().equals(milestoneId)) {
                intro = eList.get(i).getIntro();
            }
        }
        createStepDetail(titledPane, intro, edList);

    }

    private void initListener() {
        backBtn.setOnMouseClicked(event -> {
            try {
                // The banner branch loads the home page through the loader's cache; the other
                // branch shows `parentFxmlPath`.
                if (isFromBanner) {
                    StackPane stackPane = FxmlLoaderUtils.loadWithCache(loader,
                            "platform:/plugin/com.prirarix.pctool.home/fxml/home-main.fxml");
                    FxmlLoaderUtils.show(contentPane, stackPane);
                } else {
                    FxmlLoaderUtils.show(loader, contentPane, parentFxmlPath);
                }
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        });

        // Collapsing the open pane reports a null new pane, which is ignored, so content is built
        // only when a pane opens.
        milestoneAccordion.expandedPaneProperty()
                .addListener((observable, oldPane, newPane) -> {
                    if (newPane != null) {
                        getMapDetailList(newPane.getId(), newPane);

                    }
                });

    }

}
