/*
 * Lists the learning maps as hover cards in a flow pane and opens the detail page of the card the
 * user clicks. The list is fetched through `ThreadUtils.run` and the cards are built inside
 * `Platform.runLater`, which puts that work on the JavaFX application thread. Each card stacks a
 * cover image, a title bar and a details overlay, and the two shared mouse handlers swap their
 * opacity by looking the bars up by id. Clicking the overlay passes the map's fields to the detail
 * page as a parameter map and records usage statistics. The back button shows the learning main
 * page and drops this page from the content pane.
 */
package com.prirarix.pctool.elearning.ui.controller;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.elearning.dto.ElearingMapDto;
import com.prirarix.pctool.elearning.service.ElearingService;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElearningMapController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ElearningMapController.class);

    @FXML
    private FlowPane mapListPane;

    @FXML
    private ScrollPane mapscrollpane;

    @FXML
    private HBox backBtn;

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @FXML
    private StackPane elearningMapPane;

    @Inject
    private StackPane contentPane;// 主页面

    @Inject
    private ElearingService elearingService;

    /**
     * Always 1, so only the first page of maps is requested.
     */
    private Integer pageIndex = 1;

    @Inject
    private StatService statService;

    /**
     * Shared by every card; it looks both bars up by the ids set in `createMapItem`, so renaming
     * either id there makes `lookup` return null and throws here.
     */
    EventHandler<MouseEvent> vBoxEnter = event -> {
        Node node = (Node) event.getSource();
        node.lookup("#mapDetail").setOpacity(1.0);
        node.lookup("#mapTitle").setOpacity(0.0);
    };

    EventHandler<MouseEvent> vBoxExit = event -> {
        Node node = (Node) event.getSource();
        node.lookup("#mapDetail").setOpacity(0.0);
        node.lookup("#mapTitle").setOpacity(1.0);

    };

    @Override
    public void init(URL location, ResourceBundle resources) {
        initData();

    }

    private void initData() {
        initListener();
        initMaplist();
    }

    /**
     * The fetch variable is reassigned in the catch path, so it is copied into the effectively
     * final `mapFinalList` before the lambda captures it. A failed fetch ends up as an empty list,
     * which shows the "no maps" label centred rather than any cards.
     */
    private void initMaplist() {
        ThreadUtils.run(() -> {
            List<ElearingMapDto> mapList = new ArrayList<>();
            try {
                mapList = elearingService.getMapList(pageIndex, null);
            } catch (Exception e) {
                LOGGER.error("获取地图列表失败", e);
            }
            List<ElearingMapDto> mapFinalList = mapList;
            Platform.runLater(() -> {
                if (mapFinalList.size() > 0) {
                    mapListPane.setAlignment(Pos.TOP_LEFT);
                    for (ElearingMapDto mapDto : mapFinalList) {
                        createMapItem(mapDto);
                    }
                } else {
                    Label label = new Label("暂无学习地图");
                    mapListPane.setAlignment(Pos.CENTER);
                    mapListPane.getChildren().add(label);
                }
            });


        });
    }

    /**
     * Builds one card and appends it to `mapListPane`; this must run on the FX application thread,
     * as `initMaplist` ensures.
     */
    private void createMapItem(final ElearingMapDto mapDto) {

        Label nameLabel = new Label();
        nameLabel.setText(mapDto.getMapName());
        nameLabel.setStyle("-fx-font-size: 14;-fx-font-weight:bold;-fx-text-fill:#fff;");

        Label introLabel = new Label();
        introLabel.setStyle("-fx-text-fill:#fff");
        introLabel.setText(mapDto.getIntro());
        introLabel.setWrapText(true);
        introLabel.setPrefHeight(100);
        // Negative-infinity max sizes make these nodes use their preferred size rather than
        // stretch in the stack.
        introLabel.setMaxHeight(Double.NEGATIVE_INFINITY);

        Image arrowImage = new Image("/image/torightwhite.png");
        final ImageView arrowView = new ImageView(arrowImage);
        arrowView.setFitHeight(23);
        arrowView.setFitWidth(20);

        HBox introBox = new HBox(introLabel, arrowView);
        introBox.setAlignment(Pos.CENTER_RIGHT);
        introBox.setId(mapDto.getMapID());
        introBox.setPrefSize(357, 100);
        introBox.setSpacing(5);
        introBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        introBox.setCursor(Cursor.HAND);

        Label stepNumLabel = new Label();
        stepNumLabel.setText("关键任务数：" + mapDto.getStepNum());
        stepNumLabel.setStyle("-fx-font-size: 14;-fx-font-weight:bold;-fx-text-fill:#fff");

        Label lastDaysLabel = new Label();
        lastDaysLabel.setText("持续天数：" + mapDto.getLastDays());
        lastDaysLabel.setStyle("-fx-font-size: 14;-fx-font-weight:bold;-fx-text-fill:#fff");

        HBox statsBox = new HBox(stepNumLabel, lastDaysLabel);
        statsBox.setAlignment(Pos.CENTER_LEFT);
        statsBox.setPrefSize(320, 46);
        statsBox.setSpacing(20);
        statsBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        final VBox detailBox = new VBox(nameLabel, introBox, statsBox);
        detailBox.setAlignment(Pos.CENTER);
        detailBox.setStyle("-fx-background-color: #00000080");
        detailBox.setId("mapDetail");
        detailBox.setPrefSize(370.0, 210.0);
        detailBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        // The overlay starts transparent but sits topmost in the stack, and a transparent node
        // still receives mouse events, so a click anywhere on the card opens the detail page.
        detailBox.setOpacity(0.0);
        detailBox.setOnMouseClicked(event -> {
            mapDteail(mapDto);
        });

        Image coverImage = new Image("/image/mapimg.png");
        ImageView coverView = new ImageView(coverImage);
        coverView.setFitHeight(215);
        coverView.setFitWidth(375);

        Label titleLabel = new Label();
        titleLabel.setText(mapDto.getMapName());
        titleLabel.setStyle("-fx-font-size: 14;-fx-font-weight:bold;-fx-text-fill:#fff");

        HBox titleBox = new HBox(titleLabel);
        titleBox.setAlignment(Pos.CENTER);
        titleBox.setPrefSize(365.0, 50.0);
        titleBox.setId("mapTitle");
        titleBox.setStyle("-fx-background-color: #00000080");
        titleBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        // Child order sets stacking: cover at the bottom, then title bar, then details overlay on
        // top.
        StackPane stackPane = new StackPane(coverView, titleBox, detailBox);
        stackPane.setAlignment(Pos.CENTER);
        stackPane.setPrefSize(480, 220);

        VBox cardBox = new VBox(stackPane);
        cardBox.setAlignment(Pos.CENTER);
        cardBox.setPrefSize(420.0, 233.0);
        cardBox.setSpacing(10);
        cardBox.setOnMouseEntered(this.vBoxEnter);
        cardBox.setOnMouseExited(this.vBoxExit);

        mapListPane.getChildren().add(cardBox);

    }

    /**
     * The keys must match those read by the detail controller's `initializeParam`. No `type` key
     * is set, so that page's back button returns to the map list rather than home.
     */
    private void mapDteail(ElearingMapDto mapDto) {

        Map<String, Object> map = new HashMap<>();
        map.put("mapid", mapDto.getMapID());
        map.put("mapname", mapDto.getMapName());
        map.put("intro", mapDto.getIntro());
        map.put("lastdays", mapDto.getLastDays());
        map.put("stepnum", mapDto.getStepNum());
        StackPane stackPane = FxmlLoaderUtils.load(loader,
                "platform:/plugin/com.prirarix.pctool.elearning/fxml/elearning-detail.fxml",
                map);

        // The same stat id is used for the function event and the page view.
        String id = "pctool/com.prirarix.pctool.elearning/learning-map/map-detail";
        String data = "mapName= " + mapDto.getMapName();
        String auditMsg = MessageFormat.format("用户点击地图：{0}", mapDto.getMapName());
        statService.func(id, data, auditMsg);
        statService.pv(id, "进入学习视频关卡界面");
        FxmlLoaderUtils.show(contentPane, stackPane);

    }

    private void initListener() {
        backBtn.setOnMouseClicked(event -> {
            statService.pv("pctool/com.prirarix.pctool.elearning/learning-map/go-back",
                    "用户从学习地图页面返回学习平台");
            try {
                FxmlLoaderUtils.show(loader, contentPane,
                        "platform:/plugin/com.prirarix.pctool.elearning/fxml/elearning-main.fxml");
                // Removes this page after the main page is shown, so going back does not leave the
                // map list in the content pane.
                contentPane.getChildren().remove(elearningMapPane);
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        });
    }

}
