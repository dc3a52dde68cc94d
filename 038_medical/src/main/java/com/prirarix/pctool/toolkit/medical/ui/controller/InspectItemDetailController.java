/*
 * Shows the per-AP rows of the DetectionResultItem placed in the context in an editable table, one
 * map per row. The columns come from a custom-field XML named after the item's ap field XML name.
 * Each cell reads its text from the row map by the column id rather than through a cell value
 * factory. init builds the columns before loading the rows.
 */
package com.prirarix.pctool.toolkit.medical.ui.controller;

import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.toolkit.medical.domain.CustomField;
import com.prirarix.pctool.toolkit.medical.domain.CustomFieldItem;
import com.prirarix.pctool.toolkit.medical.domain.DetectionResultItem;
import com.prirarix.pctool.toolkit.medical.util.MedicalPathUtils;
import com.prirarix.pctool.toolkit.medical.vo.TaskPackageHistoryVo;

import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectItemDetailController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(InspectItemDetailController.class);

    @Inject
    private DetectionResultItem detectionResultItem;

    @Inject
    private IEclipseContext context;

    @FXML
    private TableView<Map<String, String>> tableView;

    @Override
    public void init(URL location, ResourceBundle resources) {

        initTable();
        createTableColumn();
        initTableData();

    }

    private void initTable() {

        // Cells can only enter edit mode because the table itself allows editing, in addition to
        // each column being editable.
        tableView.setEditable(true);

    }

    private void initTableData() {

        // Each map in the ap result list becomes one row.
        tableView.setItems(FXCollections.observableArrayList(detectionResultItem.getApResultList()));

    }

    @SuppressWarnings("unchecked")
    private void createTableColumn() {

        context.remove(TaskPackageHistoryVo.class);
        // The file name is the item's ap field XML name with ".xml" appended. Each field item in
        // that file yields one column, in file order.
        CustomField customField = MedicalPathUtils
                .getCustomField(detectionResultItem.getApFieldXmlName() + ".xml");

        for (CustomFieldItem item : customField.getCustomFieldItemList()) {

            TableColumn<Map<String, String>, String> column = new TableColumn<>();
            column.setText(item.getFieldName());
            column.setId(item.getFieldEnName());
            // A field width of 10 gives a minimum width of 10 * 1366 / 100, about 136.
            column.setMinWidth(item.getFieldWidth() * 1366 / 100);

            column.setEditable(true);
            // The converter passes strings through unchanged, so edited text is committed as
            // typed.
            StringConverter<String> converter = new StringConverter<String>() {
                @Override
                public String toString(String object) {
                    return object == null ? null : object;
                }

                @Override
                public String fromString(String string) {
                    return string == null ? null : string;
                }
            };

            column.setCellFactory(tableColumn -> new TextFieldTableCell<Map<String, String>, String>(converter) {

                @Override
                public void updateItem(String item, boolean empty) {

                    // No cell value factory is set, so the value is looked up in the row's map
                    // under the column id, which is the field's fieldEnName.
                    Map<String, String> map = (Map<String, String>) this.getTableRow().getItem();
                    if (Objects.nonNull(map) && map.containsKey(column.getId())) {
                        String text = map.get(column.getId()).toString();
                        // A tooltip with the full text is set only for non-blank values.
                        if (StringUtils.isNotBlank(text)) {
                            setTooltip(new Tooltip(text));
                        }
                        setText(text);
                        super.updateItem(text, empty);
                    } else {
                        // Rows without a map, or maps missing this column's key, render an empty
                        // string.
                        super.updateItem("", empty);
                    }
                }

                @Override
                public void commitEdit(String newValue) {

                    Map<String, String> reslut = (Map<String, String>) this.getTableRow().getItem();
                    // Edits on a cell with no row item are dropped without committing.
                    if (reslut == null) {
                        return;
                    }
                    super.commitEdit(newValue);
                }
            });
            tableView.getColumns().add(column);
        }
    }

}
