/*
 * Connection-history page for the logged-in user. initialize sets up the columns, then initData
 * runs on a background thread: it deletes overdue records together with their log files and loads
 * the remaining history into the table. The search button queries by agent id and optional date on
 * the FX thread and replaces the table items. The operate column shows a label that opens the
 * record's log file, or a disabled label when that file is gone.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDatePicker;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.ui.component.textfield.MaskTextField;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.toolkit.bridge.dao.RemoteHistoryDao;
import com.prirarix.pctool.toolkit.bridge.entity.RemoteHistory;
import com.prirarix.pctool.toolkit.bridge.util.BridgePathUtils;

import java.io.File;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接历史记录页面
 */
public class RemoteHistoryController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteHistoryController.class);

    @FXML
    private StackPane mainPane;
    @FXML
    private TableView<RemoteHistory> tableView;
    @FXML
    private MaskTextField agentMaskTxt;
    @FXML
    private JFXDatePicker dateDatePicker;
    @FXML
    private JFXButton searchBtn;

    @Inject
    private RemoteHistoryDao remoteHistoryDao;

    @Inject
    private UserService userService;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initUi();
        initData();
        initListener();
    }

    /**
     * 在后台清理过期记录，并加载当前用户的连接历史记录到表格
     */
    public void initData() {
        ThreadUtils.run(() -> {
            // Overdue records are removed before the select, so the table does not list entries
            // this pass has just deleted.
            deleteOldLog();
            List<RemoteHistory> historyList =
                    remoteHistoryDao.selectAllWithUserId(userService.getLoginUserOrDefault().getId());
            ObservableList<RemoteHistory> observableList =
                    FXCollections.observableArrayList(historyList);
            // The items are handed to the table through Platform.runLater because the query runs
            // off the FX thread.
            Platform.runLater(() -> tableView.setItems(observableList));
        });
    }

    @Override
    protected void initUi() {
        ObservableList<TableColumn<RemoteHistory, ?>> columns = tableView.getColumns();
        for (TableColumn<RemoteHistory, ?> columnItem : columns) {
            // Only the column with fx:id operate gets a custom cell; every other column is bound
            // through TableUtils.
            if ("operate".equals(columnItem.getId())) {
                TableColumn<RemoteHistory, String> tableColumn =
                        (TableColumn<RemoteHistory, String>) columnItem;
                tableColumn.setCellValueFactory(
                        new PropertyValueFactory<RemoteHistory, String>(columnItem.getId()));
                operateColumn(tableColumn);
            } else {
                TableUtils.bindingProperty(columnItem);
            }
        }
    }


    @Override
    protected void initListener() {
        searchBtn.setOnAction(value -> {
            User user = userService.getLoginUserOrDefault();
            String agentId = agentMaskTxt.getPlainText();
            // With no date chosen an empty string is passed; a picked date is sent as text with a
            // four-digit year, a two-digit month and a two-digit day joined by hyphens.
            String date = "";
            if (dateDatePicker.getValue() != null) {
                date = dateDatePicker.getValue()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
            // This query runs directly on the FX thread, unlike the initial load, and its result
            // replaces whatever the table showed.
            List<RemoteHistory> historieList =
                    remoteHistoryDao.select(user.getId(), agentId, date);
            tableView.setItems(FXCollections.observableArrayList(historieList));
        });
    }

    /**
     * For each overdue record the database row is deleted first, and then the file named by its
     * log name in the bridge log directory is removed if it exists.
     */
    private void deleteOldLog() {
        List<RemoteHistory> oldHistoryList =
                remoteHistoryDao.selectWithOverdue(userService.getLoginUserOrDefault().getId());
        for (RemoteHistory item : oldHistoryList) {
            remoteHistoryDao.deleteByPrimaryKey(item.getId());
            File logFile =
                    new File(BridgePathUtils.getBridgeLogDir() + File.separator + item.getLogName());
            if (logFile.exists()) {
                logFile.delete();
            }
        }
    }

    private void operateColumn(TableColumn<RemoteHistory, String> tableColumn) {
        tableColumn.setCellFactory(column -> new TableCell<RemoteHistory, String>() {
            /**
             * {@inheritDoc}
             */
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // The cell reads the whole RemoteHistory from its row; when the row has no item,
                // the cell is cleared.
                RemoteHistory history = (RemoteHistory) getTableRow().getItem();
                if (history == null) {
                    setText(null);
                    setStyle("");
                    setGraphic(null);
                } else {
                    // The log path is rebuilt on each update, so the label reflects whether the
                    // file exists at the time the cell is drawn.
                    File logFile =
                            new File(BridgePathUtils.getBridgeLogDir() + File.separator
                                    + history.getLogName());

                    Label label = new Label("查看操作记录");
                    label.setCursor(Cursor.HAND);
                    label.setTextFill(Paint.valueOf("#F28888"));

                    label.setOnMouseClicked(event -> {
                        statService.hints("connect-history-page/check-log-btn",
                                "历史连接记录页/查看操作记录");
                        // A click records a statistics hint and passes the log file to
                        // RuntimeUtils.openDir.
                        RuntimeUtils.openDir(logFile);
                    });
                    // When the file is missing the text changes and the label is disabled, so the
                    // click handler set above cannot fire, because disabled nodes receive no mouse
                    // events.
                    if (!logFile.exists()) {
                        label.setText("无操作记录日志");
                        label.setDisable(true);
                    }

                    setGraphic(label);
                    setAlignment(Pos.CENTER);
                }
            }
        });
    }

}
