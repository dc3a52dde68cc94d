/*
 * Shows the detection results of one task package history entry in a table. The results are read
 * from per-task XML files, and the columns come from ac-field.xml. Double-clicking a row puts that
 * DetectionResultItem into the shared context and opens the item detail dialog, whose controller
 * injects it. The go-back area swaps this page for the main medical view inside the shared content
 * pane. The columns are built before the data is loaded, and the mouse handlers are attached last.
 */
package com.prirarix.pctool.toolkit.medical.ui.controller;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.toolkit.medical.domain.CustomField;
import com.prirarix.pctool.toolkit.medical.domain.CustomFieldItem;
import com.prirarix.pctool.toolkit.medical.domain.DetectionResultItem;
import com.prirarix.pctool.toolkit.medical.domain.DetectionResultTemplate;
import com.prirarix.pctool.toolkit.medical.util.MedicalPathUtils;
import com.prirarix.pctool.toolkit.medical.util.XmlUtils;
import com.prirarix.pctool.toolkit.medical.vo.TaskPackageHistoryVo;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectResultController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(InspectResultController.class);

    @FXML
    private TableView<DetectionResultItem> tableView;

    @FXML
    private VBox gobackVBox;

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private StackPane contentPane;

    @Inject
    private TaskPackageHistoryVo historyVo;

    @Inject
    private IEclipseContext context;

    @FXML
    private StackPane mainPane;

    @Inject
    private StatService statService;

    @Override
    public void init(URL location, ResourceBundle resources) {

        createTableColumn();
        initTableData();
        initListener();

    }

    private void initListener() {

        tableView.setOnMouseClicked((event) -> {

            // Only a double click with the primary button opens the detail; single clicks just
            // select the row.
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {

                try {

                    // The row is stored under the class key, so the dialog's injected
                    // DetectionResultItem resolves to it. It must be set before the dialog is
                    // loaded.
                    context.set(DetectionResultItem.class,
                            tableView.getSelectionModel().getSelectedItem());

                    DialogUtils.openWithFxml(loader, "出现问题AP的信息",
                            "platform:/plugin/com.prirarix.pctool.toolkit.medical/fxml/inspect-item-detail.fxml");

                    String id =
                            "pctool/com.prirarix.pctool.toolkit.medical/task-list/check-result/look-problem";
                    // Records a page view for the detail action. Failures of the dialog or of the
                    // stat call are only logged.
                    statService.pv(id, "用户双击表格内容查看出现问题AP的信息");

                } catch (Exception e) {
                    LOGGER.error("", e);
                }

            }

        });

        gobackVBox.setOnMouseClicked((event) -> {
            StackPane stackPane = FxmlLoaderUtils.load(loader,
                    "platform:/plugin/com.prirarix.pctool.toolkit.medical/fxml/medical-main.fxml");
            // The main view is added and brought to the front before this page's pane is removed,
            // so it replaces the page inside the same content pane.
            contentPane.getChildren().add(stackPane);
            stackPane.toFront();
            contentPane.getChildren().remove(mainPane);

        });

    }

    private void initTableData() {

        List<DetectionResultItem> detectionResultItems = new ArrayList<>();
        try {

            // The history vo is already injected, so its context entry can be removed before the
            // files are read.
            context.remove(TaskPackageHistoryVo.class);
            File tasksDir = MedicalPathUtils.getTasksDir(historyVo.getId());

            // Each child of the task directory is checked for a detection-result.xml. Children
            // without one are skipped, and the items of every file found are appended in listing
            // order.
            for (File file : tasksDir.listFiles()) {

                File medicalResultFile = new File(file + "/detection-result.xml");
                if (medicalResultFile.exists()) {

                    DetectionResultTemplate resultTemplate = (DetectionResultTemplate) XmlUtils
                            .xmlToJava(medicalResultFile, DetectionResultTemplate.class);
                    detectionResultItems.addAll(resultTemplate.getDetectionResultItemList());
                }
            }

        } catch (Exception exp) {
            LOGGER.error("查询检测结果发生错误", exp);
        }

        // setItems runs after the catch, so a failure part-way still shows the items gathered
        // before it, or an empty table.
        tableView.setItems(FXCollections.observableArrayList(detectionResultItems));

    }

    private void createTableColumn() {

        CustomField customField = MedicalPathUtils.getCustomField("ac-field.xml");

        for (CustomFieldItem item : customField.getCustomFieldItemList()) {

            TableColumn<DetectionResultItem, Map> column = new TableColumn<>();
            column.setText(item.getFieldName());
            column.setId(item.getFieldEnName());
            // A field width of 20 gives a minimum width of 20 * 1366 / 100, about 273.
            column.setMinWidth(item.getFieldWidth() * 1366 / 100);

            // Every column receives the item's whole acMap, and the cell factory picks the entry
            // for its own column.
            column.setCellValueFactory(new PropertyValueFactory<>("acMap"));

            column.setCellFactory((tableColumn) -> new TableCell<DetectionResultItem, Map>() {
                @Override
                protected void updateItem(Map item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty or null cells clear their text and style, so reused cells show nothing
                    // stale.
                    if (item == null || empty) {
                        setText(null);
                        setStyle("");
                    } else {

                        setTooltip(new Tooltip("双击查看问题AP"));
                        // The value is the acMap entry keyed by the column id, the field's
                        // fieldEnName. It is shown centred, with a tooltip hint to double-click.
                        setText(item.get(column.getId()).toString());
                        setAlignment(Pos.CENTER);
                    }
                }
            });

            tableView.getColumns().add(column);
        }
    }
}
