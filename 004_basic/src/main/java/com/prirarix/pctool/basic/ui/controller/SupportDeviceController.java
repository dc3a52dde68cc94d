/*
 * Lists every device model that the loaded plugins support, together with the owning plugin's id,
 * name and version, and offers a model search and a plugin update action. initDeviceList queues
 * its work with Platform.runLater: it configures the columns and caches the device list in
 * deviceList, which the search listener filters. Each search change and each update click is
 * reported to StatService under an id built from STAT_PAGE. A click on the update label runs the
 * plugin update through PluginService, shows the result in a dialog, then reloads the table.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.prirarix.pctool.basic.service.PluginService;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.crt.template.plugin.domain.Plugin;
import com.prirarix.pctool.crt.template.plugin.domain.SupportedDevice;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

@Singleton
public class SupportDeviceController extends BaseFxController {

    /**
     * Path segment for the stat ids sent by this page, e.g.
     * "pctool/com.prirarix.pctool.basic/support-device/search-model".
     */
    private static final String STAT_PAGE = "support-device/";

    @FXML
    private TextField deviceSearch;
    @FXML
    private ImageView imgSearch;
    @FXML
    private TableView<SupportedDevice> deviceTable;
    @FXML
    private Label versionCheckUpdate;
    @FXML
    private StackPane supportListPane;
    @Inject
    private PluginService pluginService;
    @Inject
    private StatService statService;

    /**
     * Cached full device list. It is set inside the runLater block, so it stays null until that
     * block has run.
     */
    private List<SupportedDevice> deviceList;

    @Override
    public void init(URL location, ResourceBundle resources) {
        // Column setup and data loading are queued rather than run here; the listeners below are
        // attached at once.
        initDeviceList();
        this.pluginCheckUpdate();
        deviceSearch.textProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                    String newValue) {
                // A blank query shows the full cached list again.
                if (StringUtils.isNotBlank(newValue)) {
                    final ObservableList<SupportedDevice> searchList =
                            FXCollections.observableArrayList();
                    deviceList.forEach(device -> {
                        String model = device.getModel();
                        // Case-insensitive substring match done by upper-casing both sides; like
                        // the manual-match page it always scans the full list, not the previous
                        // result.
                        if (model.toUpperCase().indexOf(newValue.toUpperCase()) >= 0) {
                            searchList.add(device);
                        }
                    });
                    deviceTable.setItems(searchList);
                } else {
                    final ObservableList<SupportedDevice> data =
                            FXCollections.observableArrayList(deviceList);
                    deviceTable.setItems(data);
                }
                // An event is sent on every text change, including clearing the field, so typing a
                // word reports one event per keystroke.
                String id = "pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "search-model";
                String auditLog = "用户搜索设备型号";
                statService.func(id, auditLog);
            }
        });
    }

    /**
     * 表格的bingding
     * 
     * @param column
     *        TableColumn
     */
    private void initTableColumn(TableColumn<SupportedDevice, ?> column) {
        // The unchecked cast gives every column String cells. The three plugin columns all take
        // the device model as their cell value.
        TableColumn<SupportedDevice, String> tableColumn =
                (TableColumn<SupportedDevice, String>) column;
        // For the pluginId, pluginName and version columns, updateItem asks the plugin loader for
        // the plugin that supports the model and shows one of its fields. When no plugin is
        // returned, the text is cleared.
        if ("pluginId".equals(column.getId())) {
            tableColumn.setCellFactory(cellColumn -> new TableCell<SupportedDevice, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // The lookup runs on each cell update, so the shown value follows the plugin
                    // loader's state at the time of rendering.
                    final Plugin plugin =
                            PluginLoaderUtils.getPluginLoaderExt().getPluginByModel(item);
                    if (plugin != null) {
                        setText(plugin.getId());
                        setAlignment(Pos.CENTER);
                    } else {
                        setText(null);
                        setStyle("");
                    }
                }
            });
            column.setCellValueFactory(new PropertyValueFactory<>("model"));
        } else if ("pluginName".equals(column.getId())) {
            tableColumn.setCellFactory(cellColumn -> new TableCell<SupportedDevice, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    final Plugin plugin =
                            PluginLoaderUtils.getPluginLoaderExt().getPluginByModel(item);
                    if (plugin != null) {
                        setText(plugin.getName());
                        setAlignment(Pos.CENTER);
                    } else {
                        setText(null);
                        setStyle("");
                    }
                }
            });
            column.setCellValueFactory(new PropertyValueFactory<>("model"));
        } else if ("version".equals(column.getId())) {
            tableColumn.setCellFactory(cellColumn -> new TableCell<SupportedDevice, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    final Plugin plugin =
                            PluginLoaderUtils.getPluginLoaderExt().getPluginByModel(item);
                    if (plugin != null) {
                        // String.valueOf turns whatever type getVersion returns into text.
                        setText(
                                new StringBuilder(String.valueOf(plugin.getVersion())).toString());
                        setAlignment(Pos.CENTER);
                    } else {
                        setText(null);
                        setStyle("");
                    }

                }
            });
            column.setCellValueFactory(new PropertyValueFactory<>("model"));

        } else {
            // Any other column is bound to the SupportedDevice property named by its id; for
            // example, a column with id model shows getModel().
            tableColumn.setCellFactory(cellColumn -> new TableCell<SupportedDevice, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        setText(item);
                        setAlignment(Pos.CENTER);
                    } else {
                        setText(null);
                        setStyle("");
                    }
                }
            });
            column.setCellValueFactory(new PropertyValueFactory<>(column.getId()));
        }
    }

    /**
     * 获取设备列表
     */
    private void initDeviceList() {
        // The work is queued with Platform.runLater. After an update click, the table is rebuilt
        // only after the click handler has returned.
        Platform.runLater(() -> {
            deviceTable.setPlaceholder(new Label("无结果，该设备型号暂不支持巡检。"));
            ObservableList<TableColumn<SupportedDevice, ?>> observableList =
                    deviceTable.getColumns();
            // setCellFactory replaces the previous factory, so calling this again after an update
            // does not stack cell factories.
            observableList.forEach(column -> initTableColumn(column));
            // Reassigning the cache makes later searches use the refreshed list. Text still in the
            // search field is not applied again, so the table shows the full list.
            deviceList = PluginLoaderUtils.getPluginLoaderExt().getSupportDeviceList();
            final ObservableList<SupportedDevice> data =
                    FXCollections.observableArrayList(deviceList);
            deviceTable.setItems(data);
        });
    }

    /**
     * 检查插件更新
     */
    private void pluginCheckUpdate() {
        versionCheckUpdate.setOnMouseClicked(event -> {
            // When verfyOnlineTips returns false, nothing is updated, reloaded or reported.
            if (!NetUtils.verfyOnlineTips()) {
                return;
            }
            try {
                // The update runs inside the click handler on the JavaFX thread, so the window
                // waits until it returns. A count of zero or less shows the "nothing to update"
                // message.
                int updateCount = this.pluginService.update();
                if (updateCount > 0) {
                    DialogUtils.info(
                            new StringBuilder("成功更新").append(updateCount).append("插件到本地")
                                    .toString());
                } else {
                    DialogUtils.info("没有需要更新的插件");
                }
            } catch (Exception e) {
                // Any exception is shown with its message. The list is still reloaded and the stat
                // is still sent afterwards.
                DialogUtils.error(
                        new StringBuilder("插件更新失败，").append(e.getMessage()).toString());
            }
            initDeviceList();
            String id = "pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "check-update";
            String auditLog = "用户在支持巡检设备列表页面点击了检测更新按钮";
            statService.func(id, auditLog);
        });
    }

}
