/*
 * Shows the loaded plugins in a table, lets the user filter them by device model, and lists the
 * selected plugin's supported devices in a second table. init attaches the listeners first, then
 * sets up the plugin columns and loads their rows, then binds the device columns. Each change to
 * the search text reloads the full plugin list from PluginLoaderUtils and keeps only plugins that
 * have a supported device whose model contains the text, ignoring case. Selecting a plugin row
 * sets the radio flag on the new and old PluginVo and replaces the device table's items.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.jfoenix.controls.JFXRadioButton;
import com.prirarix.pctool.basic.dto.PluginVo;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.basic.util.VoUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.crt.template.plugin.domain.Plugin;
import com.prirarix.pctool.crt.template.plugin.domain.SupportedDevice;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;

import org.apache.commons.lang.StringUtils;

public class ManualMatchController extends BaseFxController {

    @FXML
    private TextField searchText;
    @FXML
    private TableView<SupportedDevice> deviceTableView;
    @FXML
    private TableView<PluginVo> pluginTableView;

    /**
     * One group is shared by every radio button the radio column creates, so at most one of them
     * is shown selected at a time.
     */
    private ToggleGroup toggleGroup = new ToggleGroup();

    @Override
    public void init(URL location, ResourceBundle resources) {
        initListener();
        initPluginTable();
        initDeviceTable();
    }

    /**
     * 事件监听
     */
    private void initListener() {
        searchText.textProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                    String newValue) {
                // A blank query, empty or whitespace only, restores the full unfiltered list.
                if (StringUtils.isNotBlank(newValue)) {
                    initPluginTableData();
                    List<PluginVo> pluginVoList = new ArrayList<>();
                    // Filters the full list reloaded above, so shortening the query widens the
                    // result again.
                    pluginTableView.getItems().forEach(plugin -> {
                        // Pattern.quote makes characters such as '.' or '+' in the query match
                        // literally, and (?i) makes the match ignore case. For example, typing
                        // "rg-s" keeps a plugin that lists model "RG-S5750".
                        boolean flag = plugin.getSupportedDevices().stream().anyMatch(
                                p -> p.getModel().matches(new StringBuilder("(?i).*")
                                        .append(Pattern.quote(newValue)).append(".*").toString()));
                        if (flag) {
                            pluginVoList.add(plugin);
                        }
                    });
                    pluginTableView.setItems(FXCollections.observableArrayList(pluginVoList));
                } else {
                    initPluginTableData();
                }
            }
        });
        // Keeps the radioBox flags in step with the row selection: the new plugin is marked true
        // and the previous one false. A null new selection leaves the device table showing what it
        // had.
        pluginTableView.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener<PluginVo>) (observable, oldSelection, newSelection) -> {
                    if (newSelection != null) {
                        newSelection.setRadioBox(true);
                        deviceTableView.setItems(FXCollections
                                .observableArrayList(newSelection.getSupportedDevices()));
                    }
                    if (oldSelection != null) {
                        oldSelection.setRadioBox(false);
                    }
                });
    }

    /**
     * 初始化插件列表
     */
    private void initPluginTableData() {
        // Replaces the table items with the complete plugin list, each converted by
        // VoUtils.toPluginVo and sorted by id, so any earlier filter is dropped.
        final List<Plugin> pluginList = PluginLoaderUtils.getPluginLoaderExt().getPluginList();
        List<PluginVo> pluginVoList = new ArrayList<>();
        pluginList.forEach(plugin -> {
            final PluginVo pluginVo = VoUtils.toPluginVo(plugin);
            pluginVoList.add(pluginVo);
        });
        List<PluginVo> pluginVoListSort = pluginVoList.stream()
                .sorted(Comparator.comparing(PluginVo::getId)).collect(Collectors.toList());
        pluginTableView.setItems(FXCollections.observableArrayList(pluginVoListSort));
    }

    /**
     * 初始化插件列表
     */
    private void initPluginTable() {
        final ObservableList<TableColumn<PluginVo, ?>> observabletestPluginList =
                pluginTableView.getColumns();
        for (TableColumn<PluginVo, ?> columnItem : observabletestPluginList) {
            // Only the column whose id is radioBox gets a custom cell; every other column is bound
            // through TableUtils.bindingProperty.
            if ("radioBox".equals(columnItem.getId())) {
                final TableColumn<PluginVo, Boolean> col =
                        (TableColumn<PluginVo, Boolean>) columnItem;
                col.setCellFactory(column -> new TableCell<PluginVo, Boolean>() {
                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        // The value comes from the row's PluginVo rather than from the cell item.
                        // A row with no PluginVo, such as an empty row, clears the graphic.
                        final PluginVo pluginVo = getTableRow().getItem();
                        if (pluginVo == null) {
                            setGraphic(null);
                            setStyle("");
                            return;
                        }
                        item = pluginVo.radioBoxProperty().get();
                        // The cell value factory is set again on every cell update; it binds the
                        // column to the radioBox property by name.
                        col.setCellValueFactory(
                                new PropertyValueFactory<PluginVo, Boolean>("radioBox"));
                        // A new radio button is built on each update and joined to the shared
                        // group. Its selected state follows the flag that the selection listener
                        // maintains.
                        final JFXRadioButton radioButton = new JFXRadioButton();
                        radioButton.setSelected(item);
                        radioButton.setToggleGroup(toggleGroup);
                        radioButton.setStyle(
                                "-jfx-selected-color: #f44336;-jfx-unselected-color: #b71c1c;");
                        setGraphic(radioButton);
                        setAlignment(Pos.CENTER);
                        setEditable(true);
                    }
                });
            } else {
                TableUtils.bindingProperty(columnItem);
            }
        }
        // The rows are loaded last, after the radio column and the bound columns are configured.
        initPluginTableData();
    }

    /**
     * 初始化设备列表
     */
    private void initDeviceTable() {
        final ObservableList<TableColumn<SupportedDevice, ?>> observableList =
                deviceTableView.getColumns();
        for (TableColumn<SupportedDevice, ?> columnItem : observableList) {
            // Every device column is bound the same way; its rows come from the plugin selection
            // listener.
            TableUtils.bindingProperty(columnItem);
        }

    }

}
