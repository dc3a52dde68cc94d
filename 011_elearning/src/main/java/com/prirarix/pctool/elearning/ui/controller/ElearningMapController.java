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

/**
 * List page of learning maps. Each map is a card that shows its title and reveals its details on
 * hover.
 */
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

    private Integer pageIndex = 1;

    @Inject
    private StatService statService;

    /**
     * Both handlers rely on the card holding nodes with ids "mapDetail" and "mapTitle". lookup
     * returns null without them, and setOpacity would then throw.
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

    private void initMaplist() {
        // The service call runs off the FX thread. All node changes go through Platform.runLater
        // because the scene graph may only be touched on the FX thread.
        ThreadUtils.run(() -> {
            List<ElearingMapDto> mapList = new ArrayList<>();
            try {
                // Only the first page is requested, since pageIndex stays 1. A failure falls
                // through to an empty list, which shows the "no maps" label.
                mapList = elearingService.getMapList(pageIndex, null);
            } catch (Exception e) {
                LOGGER.error("获取地图列表失败", e);
            }
            // A copy is needed because mapList is reassigned and so cannot be captured by the
            // inner lambda.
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

    private void createMapItem(final ElearingMapDto mapDto) {

        Label label = new Label();
        label.setText(mapDto.getMapName());
        label.setStyle("-fx-font-size: 14;-fx-font-weight:bold;-fx-text-fill:#fff;");

        Label label2 = new Label();
        label2.setStyle("-fx-text-fill:#fff");
        label2.setText(mapDto.getIntro());
        label2.setWrapText(true);
        label2.setPrefHeight(100);
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, which caps the intro at its preferred height
        // of 100.
        label2.setMaxHeight(Double.NEGATIVE_INFINITY);

        Image image1 = new Image("/image/torightwhite.png");
        final ImageView imageView1 = new ImageView(image1);
        imageView1.setFitHeight(23);
        imageView1.setFitWidth(20);

        HBox hBox1 = new HBox(label2, imageView1);
        hBox1.setAlignment(Pos.CENTER_RIGHT);
        hBox1.setId(mapDto.getMapID());
        hBox1.setPrefSize(357, 100);
        hBox1.setSpacing(5);
        hBox1.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        hBox1.setCursor(Cursor.HAND);

        Label label3 = new Label();
        label3.setText("关键任务数：" + mapDto.getStepNum());
        label3.setStyle("-fx-font-size: 14;-fx-font-weight:bold;-fx-text-fill:#fff");

        Label label4 = new Label();
        label4.setText("持续天数：" + mapDto.getLastDays());
        label4.setStyle("-fx-font-size: 14;-fx-font-weight:bold;-fx-text-fill:#fff");

        HBox hBox2 = new HBox(label3, label4);
        hBox2.setAlignment(Pos.CENTER_LEFT);
        hBox2.setPrefSize(320, 46);
        hBox2.setSpacing(20);
        hBox2.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        final VBox vBox1 = new VBox(label, hBox1, hBox2);
        vBox1.setAlignment(Pos.CENTER);
        vBox1.setStyle("-fx-background-color: #00000080");
        vBox1.setId("mapDetail");
        vBox1.setPrefSize(370.0, 210.0);
        vBox1.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        // The detail overlay starts hidden. Opacity 0 keeps it clickable, so a click anywhere on
        // the card opens the map even before hover.
        vBox1.setOpacity(0.0);
        vBox1.setOnMouseClicked(event -> {
            mapDteail(mapDto);
        });

        Image image2 = new Image("/image/mapimg.png");
        ImageView imageView2 = new ImageView(image2);
        imageView2.setFitHeight(215);
        imageView2.setFitWidth(375);

        Label label5 = new Label();
        label5.setText(mapDto.getMapName());
        label5.setStyle("-fx-font-size: 14;-fx-font-weight:bold;-fx-text-fill:#fff");

        HBox hBox3 = new HBox(label5);
        hBox3.setAlignment(Pos.CENTER);
        hBox3.setPrefSize(365.0, 50.0);
        hBox3.setId("mapTitle");
        hBox3.setStyle("-fx-background-color: #00000080");
        hBox3.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        // Stack order matters: the overlay is added last so it sits on top and receives the
        // clicks.
        StackPane stackPane = new StackPane(imageView2, hBox3, vBox1);
        stackPane.setAlignment(Pos.CENTER);
        stackPane.setPrefSize(480, 220);

        VBox vBox2 = new VBox(stackPane);
        vBox2.setAlignment(Pos.CENTER);
        vBox2.setPrefSize(420.0, 233.0);
        vBox2.setSpacing(10);
        // Hover handlers are set on the outer VBox, but lookup searches its subtree, so both ids
        // are found.
        vBox2.setOnMouseEntered(this.vBoxEnter);
        vBox2.setOnMouseExited(this.vBoxExit);

        mapListPane.getChildren().add(vBox2);

    }

    private void mapDteail(ElearingMapDto mapDto) {

        // These keys must match what ElearningDetailController.initializeParam reads. Every value
        // except "type" must be non-null there. "type" is left out, so back returns to the map
        // list.
        Map<String, Object> map = new HashMap<>();
        map.put("mapid", mapDto.getMapID());
        map.put("mapname", mapDto.getMapName());
        map.put("intro", mapDto.getIntro());
        map.put("lastdays", mapDto.getLastDays());
        map.put("stepnum", mapDto.getStepNum());
        StackPane stackPane = FxmlLoaderUtils.load(loader,
                "platform:/plugin/com.prirarix.pctool.elearning/fxml/elearning-detail.fxml",
                map);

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
                // The map page is removed after showing the main page, so it does not stay in
                // contentPane underneath.
                contentPane.getChildren().remove(elearningMapPane);
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        });
    }

}
