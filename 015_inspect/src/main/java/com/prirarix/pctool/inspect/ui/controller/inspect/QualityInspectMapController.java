/*
 * Shows a table of quality-inspection tools and lets the user download or refresh each tool file
 * into a per-user folder. It also filters the rows from a search box. init builds the columns,
 * loads the rows from QualityInspectService into inspectMapListProperty, and then wires the
 * buttons and the search field. Clicking a tool cell builds a progress row and passes it to
 * downloadOrUpdate, which queues a DownloadTask with DownloadManager, reacts to its events and
 * records it in taskMap for the cancel button. The bulk buttons run a background Task that fetches
 * matching files one at a time while a progress dialog watches it, and the file states come from
 * the contents of downloadPath().
 */
package com.prirarix.pctool.inspect.ui.controller.inspect;

import com.google.common.eventbus.Subscribe;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXPopup;
import com.jfoenix.controls.JFXProgressBar;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.service.connection.event.AddressMatchPluginFinishedEvent;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.misc.downloader.DownloadManager;
import com.prirarix.pctool.common.misc.downloader.DownloadTask;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadFileCheckedEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadFileCheckedEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEventListener;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.popup.ScrollPopup;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.common.util.io.PathUtils;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.inspect.dto.InspectMapDto;
import com.prirarix.pctool.inspect.service.QualityInspectService;
import com.prirarix.pctool.inspect.util.InspectProperties;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.converter.NumberStringConverter;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title：质量检测地图</p>
 */
public class QualityInspectMapController extends BaseFxController {
    private static final Logger LOGGER = LoggerFactory.getLogger(QualityInspectMapController.class);
    /**
     * Path segment that follows the plugin prefix in each statistic id sent to statService,
     * followed by an action name such as single-download or go-back.
     */
    private static final String STAT_PAGE = "quality-map/";

    @FXML
    private TextField mapSearch;

    @FXML
    private JFXButton backBtn;

    @FXML
    private JFXButton updateAll;

    @FXML
    private JFXButton downloadAll;

    @FXML
    private TableView<InspectMapDto> inspectMapTableView;

    @FXML
    private StackPane qualityInspectMapPane;

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private StackPane contentPane;

    @Inject
    private QualityInspectService QualityInspectService;

    @Inject
    private UserService userService;

    @Inject
    private Stage primaryStage;

    @Inject
    private StatService statService;

    private ListProperty<InspectMapDto> inspectMapListProperty;

    /**
     * Single-file downloads keyed by the tool file name; downloadOrUpdate fills it and the
     * progress row's cancel button reads it, and a second download of the same name replaces the
     * earlier entry.
     */
    private Map<String, DownloadTask> taskMap = new HashMap<>();

    /**
     * Subscriber that initprogressDialog registers on the event bus; only the latest one is held
     * here, and the bulk task unregisters it after its loop ends.
     */
    private Object eventHandle;

    /**
     * Popup shared by all product-type cells; each cell update replaces it, and hovering hides the
     * one currently showing before opening a new one.
     */
    private ScrollPopup popup;


    @Override
    public void init(URL location, ResourceBundle resources) {
        // Cell factories are set before the rows are bound, and the listeners come last because
        // the search filter and the bulk tasks read inspectMapListProperty, which initData
        // creates.
        initInspectMapTable();
        initData();
        initListener();
    }

    private void initInspectMapTable() {
        ObservableList<TableColumn<InspectMapDto, ?>> observableList = inspectMapTableView.getColumns();

        for (TableColumn<InspectMapDto, ?> columnItem : observableList) {
            // Two columns, picked by their FXML id, get custom cells; each remaining column is
            // bound through TableUtils.
            if ("productType".equals(columnItem.getId())) {
                inspectMapTableRemarkBinding(columnItem);
            } else if ("inspectionTool".equals(columnItem.getId())) {
                inspectionToolTableRemarkBinding(columnItem);
            } else {
                TableUtils.bindingProperty(columnItem);
            }
        }

    }

    /**
     * 产品型号列：最多显示三项，鼠标悬浮时弹出完整内容
     */
    private void inspectMapTableRemarkBinding(TableColumn<InspectMapDto, ?> columnItem) {
        // The cell value holds all product types as one string, separated by blank lines. The
        // label shows at most the first three, one per line, and a hover popup shows them all: for
        // "A\n\nB\n\nC\n\nD" the label reads A, B, C and the popup lists A to D.
        TableColumn<InspectMapDto, String> col = (TableColumn<InspectMapDto, String>) columnItem;
        col.setCellFactory(column -> new TableCell<InspectMapDto, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    String[] productTypes = item.split("\n\n");
                    Label overviewLbl = new Label();
                    overviewLbl.setStyle("-fx-text-fill:#333;");
                    for (int i = 0; i < productTypes.length; i++) {
                        overviewLbl.setText(overviewLbl.getText() + productTypes[i] + "\n");
                        // Breaking after index 2 limits the label to three entries.
                        if (i == 2) {
                            break;
                        }
                    }
                    // Each update of any product-type cell resets the shared popup field.
                    popup = new ScrollPopup("");
                    overviewLbl.setOnMouseEntered(e -> {
                        if (popup != null && popup.isShowing()) {
                            popup.hide();
                        }
                        // For the popup text, blank-line separators collapse to single line
                        // breaks.
                        popup = new ScrollPopup(item.replaceAll("\n\n", "\n"));
                        popup.show(overviewLbl, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT, e.getX(), e.getY());
                    });
                    setGraphic(overviewLbl);
                    setAlignment(Pos.CENTER);
                } else {
                    // Empty or reused cells drop their graphic so no stale label or mouse handler
                    // stays on screen.
                    setText(null);
                    setStyle("");
                    setGraphic(null);
                }
            }
        });
        col.setCellValueFactory(new PropertyValueFactory<InspectMapDto, String>(columnItem.getId()));

    }

    /**
     * 质检工具表格更新按钮设置已有文件的绑定
     */
    private void inspectionToolTableRemarkBinding(TableColumn<InspectMapDto, ?> columnItem) {
        // The tool cell is built from the whole row rather than from the cell value, because it
        // needs the tool type and the row id. Type 1 tools take one of three states from the
        // download folder: missing (download icon), present under another version (update icon),
        // or present under the exact name (a click reveals the file). Other types show as grey
        // text with no action.
        TableColumn<InspectMapDto, Object> col = (TableColumn<InspectMapDto, Object>) columnItem;
        col.setCellFactory(column -> new TableCell<InspectMapDto, Object>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // getTableRow().getItem() can be null while a cell is recycled, so the row is
                // checked together with item and empty.
                InspectMapDto inspectMapDto = (InspectMapDto) getTableRow().getItem();
                if (item != null && !empty && inspectMapDto != null) {
                    Label label = new Label();
                    label.setStyle("-fx-text-fill:#f25555");
                    if (inspectMapDto.getInspectionToolType() == 1) {
                        String[] strArr = inspectMapDto.getInspectionTool().toString().split("\\.");
                        // The last extension is stripped for display, so "ToolV2.xlsx" shows as
                        // "ToolV2".
                        String fileName = inspectMapDto.getInspectionTool().toString().replace("." + strArr[strArr.length - 1], "");
                        label.setText(fileName);
                        // When isDownload is true and isNeedUpdate is false, a file with the same
                        // prefix exists but not under this exact name, and the cell offers an
                        // update. For example, the folder holds ToolV1.xlsx while the row lists
                        // ToolV2.xlsx.
                        if (isDownload(inspectMapDto.getInspectionTool())) {
                            if (!isNeedUpdate(inspectMapDto.getInspectionTool())) {
                                Image image = new Image("/image/update2.png");
                                ImageView icon = new ImageView(image);
                                icon.setFitHeight(13);
                                icon.setFitWidth(13);
                                label.setGraphic(icon);
                                // The click replaces the cell graphic with the label above a new
                                // progress row and then starts the download; downloadOrUpdate
                                // reads back this label-then-row order by index.
                                label.setOnMouseClicked(event -> {
                                    HBox hBox = createInspectMapTableProgressCell(inspectMapDto);
                                    VBox vBox = new VBox(label, hBox);
                                    vBox.setSpacing(5);
                                    vBox.setAlignment(Pos.CENTER);
                                    setGraphic(vBox);
                                    downloadOrUpdate(vBox, inspectMapDto);
                                });
                            } else {
                                // Because the exact file is already on disk, the click only opens
                                // its folder with the file selected.
                                label.setOnMouseClicked(event -> {
                                    File destDir = new File(downloadPath() + inspectMapDto.getInspectionTool());
                                    RuntimeUtils.openDirAndSelect(destDir);
                                });
                            }
                        } else {
                            Image image = new Image("/image/clouddownloadl.png");
                            ImageView icon = new ImageView(image);
                            icon.setFitHeight(13);
                            icon.setFitWidth(13);
                            label.setGraphic(icon);
                            label.setOnMouseClicked(event -> {
                                HBox hBox = createInspectMapTableProgressCell(inspectMapDto);
                                VBox vBox = new VBox(label, hBox);
                                vBox.setSpacing(5);
                                vBox.setAlignment(Pos.CENTER);
                                setGraphic(vBox);
                                downloadOrUpdate(vBox, inspectMapDto);

                            });
                        }
                        // Only type 1 labels get the hand cursor, which marks them as clickable.
                        label.setCursor(Cursor.HAND);
                    } else {
                        label.setText(inspectMapDto.getInspectionTool().toString());
                        label.setStyle("-fx-text-fill:#b1b1b1");
                    }
                    // The tooltip repeats the label text for columns too narrow to show it.
                    label.setTooltip(new Tooltip(label.getText()));
                    setGraphic(label);
                    setAlignment(Pos.CENTER);
                } else {
                    setText(null);
                    setStyle("");
                    setGraphic(null);
                }
            }
        });
        col.setCellValueFactory(new PropertyValueFactory<InspectMapDto, Object>(columnItem.getId()));

    }

    /**
     * 判断文件是否已经下载存在
     */
    private boolean isDownload(String inspectinTool) {
        // A tool counts as downloaded when any regular file in the download folder contains the
        // part of the tool name before its first "V". For "ToolV2.xlsx" the prefix is "Tool", so
        // either ToolV1.xlsx or ToolV2.xlsx matches. A missing folder (listFiles gives null) or an
        // empty one returns false, and subdirectories are skipped.
        File file = new File(downloadPath());
        String similarString = inspectinTool.split("V")[0];
        boolean isExist = false;
        File[] files = file.listFiles();
        if (files == null) {
            return false;
        } else if (files.length == 0) {
            return false;
        } else {
            for (File f : files) {
                if (f.isFile() && f.getName().indexOf(similarString) >= 0) {
                    isExist = true;
                }
            }
        }
        return isExist;
    }

    /**
     * 判断文件是否已经存在需要更新
     */
    private boolean isNeedUpdate(String inspectinTool) {
        // Returns true only when a file with exactly this name exists in the download folder;
        // callers treat true as already current.
        File file = new File(downloadPath() + inspectinTool);
        return file.exists();
    }

    /**
     * 文件下载更新事件
     */
    private void downloadOrUpdate(VBox fileBox, InspectMapDto inspectMapDto) {
        // The controls are read back by position. Child 0 of fileBox is the tool label and child 1
        // is the row from createInspectMapTableProgressCell, whose children are the percent label,
        // the bar and the cancel button in that order. Changing either layout breaks these casts.
        HBox progressBox = (HBox) fileBox.getChildren().get(1);
        JFXProgressBar progressBar = (JFXProgressBar) progressBox.getChildren().get(1);
        Label fileLabel = (Label) fileBox.getChildren().get(0);
        Label progressLabel = (Label) progressBox.getChildren().get(0);
        // Names containing a path separator, and the names "." or "..", are logged and refused,
        // which keeps the target a direct child of the download folder.
        if (!isPlainFileName(inspectMapDto.getInspectionTool())) {
            LOGGER.warn("invalid inspection tool file name: {}", inspectMapDto.getInspectionTool());
            return;
        }
        File fiflePath = new File(downloadPath() + inspectMapDto.getInspectionTool());
        // The per-user folder is created on first use; mkdirs also creates any missing parent
        // folders.
        if (!new File(downloadPath()).exists()) {
            new File(downloadPath()).mkdirs();
        }
        // The server file is requested by the row id, while the local file name comes from the
        // tool name.
        DownloadTask riipDownLoad = new DownloadTask(InspectProperties.INS_BASE_URL + "/quality/download2/v2/" + inspectMapDto.getId(), fiflePath);
        // A cancelled or failed download is deleted and its progress row cleared.
        Runnable discardDownload = () -> {
            // Removing the partial file means the refreshed cell sees the same disk state it had
            // before the click.
            if (fiflePath.exists()) {
                fiflePath.delete();
            }
            // The cleanup runs through Platform.runLater so the controls change on the FX
            // application thread; refresh rebuilds the cell from what is now on disk.
            Platform.runLater(() -> {
                progressBox.getChildren().clear();  //移除进度条
                fileLabel.setOnMouseClicked(null);
                inspectMapTableView.refresh();
            });
        };
        riipDownLoad.addDownloadProgressEventListener(new DownloadProgressEventListener() {
            @Override
            public void handle(DownloadProgressEvent event) {
                // Progress arrives as an integer percent: 42 becomes the text "42%" and a bar
                // fraction of 0.42.
                Platform.runLater(() -> {
                    int progress = event.getProgress();
                    progressLabel.setText(progress + "%");
                    progressBar.setProgress((double) progress / 100);
                });
            }
        });
        riipDownLoad.addDownloadFileCheckedEventListener(new DownloadFileCheckedEventListener() {
            @Override
            public void handle(DownloadFileCheckedEvent event) {
                // Completion UI and the statistic are recorded only when the file check reports an
                // integral file; a failed check removes the file and clears the progress row.
                if (event.isIntegral()) {
                    // The refresh re-checks the disk, so the cell switches to its open-folder
                    // state once the exact file exists.
                    Platform.runLater(() -> {
                        progressBox.getChildren().clear();  //移除进度条
                        fileLabel.setGraphic(null);//移除下载图标
                        fileLabel.setOnMouseClicked(null);//取消文字点击事件
                        inspectMapTableView.refresh();
                        DialogUtils.confirmWithCallback("提示", "下载完成", "打开文件位置", (alert) -> {
                            RuntimeUtils.openDirAndSelect(fiflePath);
                            alert.close();
                        });
                    });
                    // The result is an id such as
                    // "pctool/com.prirarix.pctool.inspect/quality-map/single-download".
                    String id = "pctool/com.prirarix.pctool.inspect/" + STAT_PAGE + "single-download";
                    String content = "excelName= " + inspectMapDto.getInspectionTool() + "-下载";
                    String auditLog = MessageFormat.format("用户在实施质量检查地图页面点击 {0}-下载", inspectMapDto.getInspectionTool());
                    statService.func(id, content, auditLog);
                } else {
                    discardDownload.run();
                }
            }
        });
        riipDownLoad.addDownloadCancelledEventListener(new DownloadCancelledEventListener() {
            @Override
            public void handle(DownloadCancelledEvent event) {
                // Cancelling discards the file as a failure does, and also records a statistic
                // whose id ends in "/cancel".
                discardDownload.run();
                String id = "pctool/com.prirarix.pctool.inspect/" + STAT_PAGE + "single-download" + "/cancel";
                String content = "excelName= " + inspectMapDto.getInspectionTool() + "-取消下载";
                String auditLog = MessageFormat.format("用户在实施质量检查地图页面点击 {0}-取消下载", inspectMapDto.getInspectionTool());
                statService.func(id, content, auditLog);
            }
        });
        riipDownLoad.addDownloadExceptionEventListener(new DownloadExceptionEventListener() {
            @Override
            public void handle(DownloadExceptionEvent event) {
                // A download that fails partway is handled like a cancelled one.
                discardDownload.run();
            }
        });
        // The task is queued before it is stored in taskMap; the cancel button looks it up by tool
        // name only when pressed, so that order is enough.
        DownloadManager.getInstance().addTask(riipDownLoad);
        taskMap.put(inspectMapDto.getInspectionTool(), riipDownLoad);

    }

    /**
     * 下载的进度条
     */
    private HBox createInspectMapTableProgressCell(InspectMapDto inspectMapDto) {
        // Builds the progress row: a percent label, an 80-pixel bar starting at 0, and a cancel
        // button that removes this row's task from DownloadManager. downloadOrUpdate depends on
        // this child order. A null row returns null.
        if (Objects.isNull(inspectMapDto)) {
            return null;
        }
        HBox hBox = new HBox();
        Label progressLbl = new Label();
        NumberStringConverter converter = new NumberStringConverter();
        progressLbl.setStyle("-fx-text-fill:#5599f4");
        JFXProgressBar jfxBar = new JFXProgressBar();
        jfxBar.setPrefWidth(80);
        jfxBar.setPrefHeight(5);
        jfxBar.setProgress(0);
        jfxBar.getStyleClass().add("blue-bar");
        // The button text is a glyph drawn by the font-awesome style class.
        JFXButton cancleBtn = new JFXButton("\uf00d");
        cancleBtn.getStyleClass().addAll("font-awesome");
        cancleBtn.setStyle("-fx-text-fill:#f25555");
        cancleBtn.setOnMouseClicked(e -> {
            // The task is looked up at click time because downloadOrUpdate stores it only after
            // this row is built.
            DownloadManager.getInstance().removeTask(taskMap.get(inspectMapDto.getInspectionTool()));
        });
        hBox.getChildren().addAll(progressLbl, jfxBar, cancleBtn);
        hBox.setSpacing(5);
        hBox.setAlignment(Pos.CENTER);
        return hBox;
    }


    /**
     * A PctoolException from the service is logged and leaves the table empty. The table items are
     * bound to inspectMapListProperty, and the search listener later rebinds them.
     */
    private void initData() {
        List<InspectMapDto> qualityDtoList = new ArrayList<>();
        try {
            qualityDtoList = QualityInspectService.getQualityInspectList();
        } catch (PctoolException e) {
            LOGGER.error("", e);
        }
        ObservableList<InspectMapDto> inspectMapObservableList = FXCollections.observableArrayList(qualityDtoList);
        inspectMapListProperty = new SimpleListProperty<>(inspectMapObservableList);
        inspectMapTableView.itemsProperty().bind(inspectMapListProperty);
    }


    /**
     * Returns an unstarted Task that downloads the type 1 tools needing action. "download" selects
     * tools that isDownload finds missing; any other value selects tools present under a different
     * name only. The files are fetched one after another on the task's thread.
     */
    private Task<Void> downloadAll(String type) {
        Task<Void> task = new Task<Void>() {
            // Set by each download's callback and polled in call; it is also set when the task is
            // cancelled, before the loop exits.
            boolean isComplete = false;
            // Count of selected tools; succeeded reads it to tell whether there was anything to
            // do.
            Integer toolListLenght = 0;

            @Override
            protected Void call() throws Exception {
                List<InspectMapDto> mapDtoList = new ArrayList<>();
                if (type == "download") {
                    inspectMapListProperty.forEach(mapitem -> {
                        String productTool = mapitem.getInspectionTool();
                        Integer inspectionToolType = mapitem.getInspectionToolType();
                        if (inspectionToolType == 1 && !isDownload(productTool)) {
                            mapDtoList.add(mapitem);
                        }
                    });

                } else {
                    inspectMapListProperty.forEach(mapitem -> {
                        String productTool = mapitem.getInspectionTool();
                        Integer inspectionToolType = mapitem.getInspectionToolType();
                        if (inspectionToolType == 1 && isDownload(productTool) && !isNeedUpdate(productTool)) {
                            mapDtoList.add(mapitem);
                        }
                    });
                }
                // The selection is taken once, so later list changes do not affect a running pass.
                int total = mapDtoList.size();
                toolListLenght = total;
                updateProgress(0, mapDtoList.size());
                // The loop is 1-based and reports i-1 after each file. With three files the bar
                // shows 0, 1 and 2 of 3, and reaches 3 of 3 only after the loop.
                for (int i = 1; i <= total; i++) {
                    // Cancellation is checked once per file, so a file already in progress is
                    // waited for.
                    if (isCancelled()) {
                        isComplete = true;
                        break;
                    }
                    InspectMapDto mapDto = mapDtoList.get(i - 1);
                    updateMessage("正在下载文件：" + mapDto.getInspectionTool());

                    try {
                        // An invalid name throws into the catch below, which logs it and moves on
                        // to the next file.
                        if (!isPlainFileName(mapDto.getInspectionTool())) {
                            throw new IllegalArgumentException("invalid inspection tool file name: " + mapDto.getInspectionTool());
                        }
                        File fiflePath = new File(downloadPath() + mapDto.getInspectionTool());
                        if (!new File(downloadPath()).exists()) {
                            new File(downloadPath()).mkdirs();
                        }
                        DownloadTask fileDownLoad = new DownloadTask(InspectProperties.INS_BASE_URL + "/quality/download2/v2/" + mapDto.getId(), fiflePath);
                        isComplete = false;
                        // ThreadUtils runs the DownloadTask and its callback sets isComplete.
                        // Resetting the flag just before keeps the previous file's value from
                        // ending this wait early.
                        ThreadUtils.runWithCallBack(fileDownLoad, (e) -> {
                            isComplete = true;
                        });
                        // Polls every 500 ms until the callback fires, so call handles one file at
                        // a time.
                        do {
                            Thread.sleep(500);
                        } while (!isComplete);
                        updateProgress(i - 1, mapDtoList.size());
                    } catch (Exception e) {
                        LOGGER.error("", e);
                    }
                }
                updateProgress(total, total);
                // Unregisters the dialog-closing subscriber last stored by initprogressDialog.
                if (Objects.nonNull(eventHandle)) {
                    EventBusUtils.getEventBus().unregister(eventHandle);
                }
                return null;
            }

            @Override
            protected void succeeded() {
                // When nothing was selected, only an info dialog appears. Otherwise the table
                // refreshes, a completion dialog offers to open the folder, and an all-download or
                // all-update statistic is sent.
                if (toolListLenght != 0) {
                    super.succeeded();
                    inspectMapTableView.refresh();
                    updateMessage(type == "download" ? "下载完成！" : "更新完成！");
                    DialogUtils.confirmWithCallback("提示", type == "download" ? "下载完成！" : "更新完成！", "打开文件位置", (alert) -> {
                        RuntimeUtils.openDir(new File(downloadPath()));
                        alert.close();
                    });
                    if (type == "download") {
                        String id = "pctool/com.prirarix.pctool.inspect/" + STAT_PAGE + "all-download";
                        String auditLog = "用户在实施质量检查地图页面点击全部下载按钮";
                        statService.func(id, auditLog);
                    } else {
                        String id = "pctool/com.prirarix.pctool.inspect/" + STAT_PAGE + "all-update";
                        String auditLog = "用户在实施质量检查地图页面点击全部更新按钮";
                        statService.func(id, auditLog);
                    }
                    inspectMapTableView.refresh();
                } else {
                    DialogUtils.info(type == "download" ? "暂无需要下载的文件" : "暂无需要更新的文件");
                }
            }

            @Override
            protected void cancelled() {
                // The cancel statistic uses the all-download id for both kinds of pass.
                super.cancelled();
                updateMessage("取消中...");
                String id = "pctool/com.prirarix.pctool.inspect/" + STAT_PAGE + "all-download" + "/cancel";
                String auditLog = "用户在实施质量检查地图页面取消全部下载";
                statService.func(id, auditLog);
            }

            @Override
            protected void failed() {
                // Reached when call throws outside the per-file catch, for example while building
                // the selection; the message and dialog follow the pass type.
                super.failed();
                updateMessage(type == "download" ? "下载失败！" : "更新失败！");
                DialogUtils.info(type == "download" ? "下载失败！" : "更新失败！");
            }
        };
        return task;
    }


    /**
     * 判断质检工具名是否为下载目录下的单个文件名
     */
    private boolean isPlainFileName(String name) {
        // Accepts only non-empty names with no "/" or "\" that are not "." or "..". So
        // "ToolV2.xlsx" passes, while "a/b.xlsx" and ".." fail.
        return StringUtils.isNotEmpty(name) && !name.contains("/") && !name.contains("\\")
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Builds a per-user path with a trailing separator, so callers append
     * a bare file name; a blank user name uses the guest folder.
     */
    public String downloadPath() {
        // Computed on each call, so it follows whoever is logged in at that moment; for a user
        // named u1 it gives the workspace path plus "/u1/download/inspect-map/".
        User user = userService.getLoginUserOrDefault();
        String destDir = null;
        File workspaceDir = PathUtils.getWorkspaceDir();
        if (StringUtils.isBlank(user.getUserName())) {
            destDir = workspaceDir + "/游客/download/inspect-map/";
        } else {
            destDir = workspaceDir + "/" + user.getUserName() + "/download/inspect-map/";
        }
        return destDir;

    }


    private void initListener() {
        backBtn.setOnMouseClicked(e -> {
            try {
                // The text of the focused bottom-menu label decides whether back returns to the
                // inspect main view or to the home view.
                Label bottomLbl = (Label) primaryStage.getScene().lookup(".bottom-menu-focus>.label");
                StackPane stackPane = null;
                if ("健康体检".equals(bottomLbl.getText())) {
                    stackPane = FxmlLoaderUtils.loadWithCache(loader, "platform:/plugin/com.prirarix.pctool.inspect/fxml/inspect-main.fxml");
                } else {
                    stackPane = FxmlLoaderUtils.loadWithCache(loader, "platform:/plugin/com.prirarix.pctool.home/fxml/home-main.fxml");
                }
                // The new view is shown in contentPane first, and then this page's pane is removed
                // from it.
                FxmlLoaderUtils.show(contentPane, stackPane);
                contentPane.getChildren().remove(qualityInspectMapPane);
                String id = "pctool/com.prirarix.pctool.inspect/" + STAT_PAGE + "go-back";
                String content = "用户点击了实施质量检查地图页面的返回按钮";
                statService.pv(id, content);
            } catch (IOException e1) {
                LOGGER.error("无法连接网络", e1);
            }
        });

        updateAll.setOnMouseClicked(e -> {

            Task<Void> task = downloadAll("update");
            // The dialog is bound to the task and the close subscriber is registered before the
            // task starts, so both are in place when progress and the finish event arrive.
            JFXAlert<Void> progressDialog = DialogUtils.progress("更新全部质检表", loader, task);
            initprogressDialog(progressDialog);
            ThreadUtils.run(task);


        });

        downloadAll.setOnMouseClicked(e -> {

            Task<Void> task = downloadAll("download");
            JFXAlert progressDialog = DialogUtils.progress("下载全部质检表", loader, task);
            initprogressDialog(progressDialog);
            ThreadUtils.run(task);

        });

        //按产品型号、产品线、质检工具搜索
        mapSearch.textProperty().addListener(new ChangeListener<String>() {
            // Holds the most recent filtered list while the table is bound to it.
            ListProperty<InspectMapDto> searchListProperty;

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Each change filters the full list, not the previous result, with a
                // case-insensitive substring match on product type, product line and tool name, so
                // "ab" matches "XAB-1". Blank text rebinds the table to the full list.
                if (StringUtils.isNotBlank(newValue)) {
                    ObservableList<InspectMapDto> searchList = FXCollections.observableArrayList();
                    inspectMapListProperty.forEach(mapitem -> {
                        String productType = mapitem.getProductType();
                        String productLine = mapitem.getProductLine();
                        String productTool = mapitem.getInspectionTool();
                        if (productType.toUpperCase().indexOf(newValue.toUpperCase()) >= 0 || productLine.toUpperCase().indexOf(newValue.toUpperCase()) >= 0 || productTool.toUpperCase().indexOf(newValue.toUpperCase()) >= 0) {
                            searchList.add(mapitem);
                        }
                    });
                    searchListProperty = new SimpleListProperty<>(searchList);
                    inspectMapTableView.itemsProperty().bind(searchListProperty);
                } else {
                    inspectMapTableView.itemsProperty().bind(inspectMapListProperty);
                }
                // A statistic is sent on every text change, including clearing the field.
                String id = "pctool/com.prirarix.pctool.inspect/" + STAT_PAGE + "search-tabel";
                statService.func(id, "用户在实施质量检查地图页面搜索表格内容");
            }
        });

    }

    private void initprogressDialog(JFXAlert<Void> progressDialog) {
        //地址匹配插件完成后自动关闭进度弹窗
        eventHandle = new Object() {
            @Subscribe
            public void addressMatchPluginFinishedEventHandle(AddressMatchPluginFinishedEvent event) {
                Platform.runLater(() -> {
                    progressDialog.close();
                });
            }
        };
        EventBusUtils.getEventBus().register(eventHandle);
    }

}
