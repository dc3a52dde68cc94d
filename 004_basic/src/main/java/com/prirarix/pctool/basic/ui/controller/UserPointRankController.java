/*
 * Shows the top-10 points ranking in a table, with the current user's own rank, id and points
 * shown in separate labels. init builds the columns and binds the table's items to listProperty
 * before initData starts a background request, because the request's UI callback adds rows to that
 * list. The rank and total_point columns get custom cell factories that render a medal image or a
 * styled label. Every other column gets the generic TableUtils binding.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.prirarix.pctool.basic.dto.UserPointItemDto;
import com.prirarix.pctool.basic.dto.UserPointRankDto;
import com.prirarix.pctool.basic.service.AppHttpClientService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPointRankController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserPointRankController.class);

    @FXML
    private TableView<UserPointItemDto> tablleView;

    @FXML
    private Label rankLbl;

    @FXML
    private Label userIdLbl;

    @FXML
    private Label pointLbl;

    @FXML
    private StackPane mainPane;

    @Inject
    private AppHttpClientService httpClientService;

    private ListProperty<UserPointItemDto> listProperty;

    @Override
    public void init(URL location, ResourceBundle resources) {
        initTableView();
        initData();
    }

    /**
     * A loading mask covers mainPane while the request runs. It is closed at the end of the
     * success path on the FX thread. On an exception the error is logged and an error dialog is
     * shown.
     */
    private void initData() {

        LoadingUtils.show(mainPane);
        ThreadUtils.run(() -> {
            try {
                // The response is deserialized into UserPointRankDto. getAppPoints() supplies the
                // table rows and getMyPoint() fills the three summary labels.
                String data = httpClientService.appPost("/selectAppPointTop10IncludeMine");
                UserPointRankDto pointRankDto = GsonUtils.getGson().fromJson(data, UserPointRankDto.class);
                // The label changes and the list update must happen on the JavaFX Application
                // Thread, so they are posted with Platform.runLater.
                Platform.runLater(() -> {
                    listProperty.addAll(pointRankDto.getAppPoints());
                    UserPointItemDto userPointItemDto = pointRankDto.getMyPoint();
                    rankLbl.setText(Integer.valueOf(userPointItemDto.getRank()).toString());
                    userIdLbl.setText(userPointItemDto.getUser_id());
                    pointLbl.setText(Integer.valueOf(userPointItemDto.getTotal_point()).toString());
                    pointLbl.getStyleClass().add("de-sai-hei-bold");
                    LoadingUtils.close(mainPane);
                });
            } catch (Exception e) {
                LOGGER.error("", e);
                DialogUtils.error("获取积分排行失败");
            }
        });

    }

    private void initTableView() {

        ObservableList<TableColumn<UserPointItemDto, ?>> observableList =
                tablleView.getColumns();
        for (TableColumn<UserPointItemDto, ?> columnItem : observableList) {
            // Columns are matched by their fx:id: "rank" and "total_point" get custom cells, and
            // all other columns use TableUtils.bindingProperty.
            if ("rank".equals(columnItem.getId())) {
                rankColumnBinding(columnItem);
            } else if (columnItem.getId().equals("total_point")) {
                pointColumnBinding(columnItem);
            } else {
                TableUtils.bindingProperty(columnItem);
            }
        }

        // The table's items property is bound to listProperty, so rows appear when initData adds
        // to the list. Because the property is bound, calling setItems directly on the table would
        // throw.
        ObservableList<UserPointItemDto> historyObservableList = FXCollections.observableArrayList(new ArrayList<>());
        listProperty = new SimpleListProperty(historyObservableList);
        tablleView.itemsProperty().bind(listProperty);

    }



    /**
     * The cell value factory supplies the DTO's rank value, but the cell uses it only as a null or
     * empty signal. The displayed rank is read from the row's item instead.
     */
    private void rankColumnBinding(TableColumn<UserPointItemDto, ?> columnItem) {
        TableColumn<UserPointItemDto, Object> col = (TableColumn<UserPointItemDto, Object>) columnItem;

        col.setCellFactory(column -> new TableCell<UserPointItemDto, Object>() {

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                UserPointItemDto userPointItemDto = getTableRow().getItem();
                // Empty and recycled cells are cleared here so that a reused cell does not keep a
                // previous row's medal or label.
                if (item == null || empty || userPointItemDto == null) {
                    setText(null);
                    setStyle("");
                    setGraphic(null);
                    return;
                }
                // The top three ranks show a medal image instead of a number
                if (userPointItemDto.getRank() <= 3) {
                    ImageView imageView = new ImageView("platform:/plugin/com.prirarix.pctool.basic/image/point/rank"
                            + userPointItemDto.getRank() + ".png");
                    imageView.setFitWidth(35);
                    imageView.setPreserveRatio(true);
                    setGraphic(imageView);
                } else {
                    Label label = new Label(Integer.valueOf(userPointItemDto.getRank()).toString());
                    label.setStyle("-fx-text-fill:#333333");
                    setGraphic(label);
                }

                setAlignment(Pos.CENTER);

                getTableView().refresh();

            }
        });

        // PropertyValueFactory looks up the DTO property named by the column id, here "rank".
        col.setCellValueFactory(new PropertyValueFactory(columnItem.getId()));
    }

    /**
     * Renders the row's total_point as a centered label in #FFC17B with the de-sai-hei-bold style
     * class. The same null, empty and missing-row guard applies as in the rank column.
     */
    private void pointColumnBinding(TableColumn<UserPointItemDto, ?> columnItem) {
        TableColumn<UserPointItemDto, Object> col = (TableColumn<UserPointItemDto, Object>) columnItem;
        col.setCellFactory(column -> new TableCell<UserPointItemDto, Object>() {

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                UserPointItemDto userPointItemDto = getTableRow().getItem();
                if (item == null || empty || userPointItemDto == null) {
                    setText(null);
                    setStyle("");
                    setGraphic(null);
                    return;
                }
                Label label = new Label(Integer.valueOf(userPointItemDto.getTotal_point()).toString());
                label.setStyle("-fx-text-fill: #FFC17B");
                label.getStyleClass().add("de-sai-hei-bold");
                setGraphic(label);
                setAlignment(Pos.CENTER);
                getTableView().refresh();
            }
        });

        // The cell value, looked up by the column id "total_point", is only used as the null check
        // in updateItem.
        col.setCellValueFactory(new PropertyValueFactory(columnItem.getId()));
    }
}
