/*
 * Hosts three ways to add a device, one per tab, using the sub-controllers injected from the
 * nested FXML. setData stores the customer and group ids and fills the manual-add form at once. A
 * click on the tab pane passes the same ids to the selected tab's controller. Validation and the
 * device object are always taken from the manual-add controller.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.common.ui.controller.BaseFxController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * @Description DeviceAddHeadController
 */
public class DeviceAddHeadController extends BaseFxController {

    @FXML
    private DeviceImportController deviceImportController;

    @FXML
    private DeviceAddController deviceAddController;

    @FXML
    private DeviceAddWithSearchController deviceAddWithSearchController;

    @FXML
    private TabPane addDeviceTabPane;

    private String customerId;

    private String groupId;

    @Override
    public void init(URL paramUrl, ResourceBundle paramResourceBundle) {
        // Any click in the tab pane, not only a tab switch, refills the selected tab. Before
        // setData both ids are null. Tabs with other ids are ignored.
        addDeviceTabPane.setOnMouseClicked(event -> {
            Tab tab = addDeviceTabPane.getSelectionModel().getSelectedItem();
            if ("batchImportTab".equals(tab.getId())) {
                deviceImportController.fillData(customerId, groupId);
            } else if ("addDeviceTab".equals(tab.getId())){
                deviceAddController.fillData(customerId, groupId);
            } else if ("searchIpTab".equals(tab.getId())) {
                // This controller is taken from FXML, so it is the instance behind the tab's view.
                deviceAddWithSearchController.fillData(customerId, groupId);
            }
        });
    }

    /**
     * Only the manual-add form is checked, whichever tab is showing.
     */
    public boolean validateForm() {
        return deviceAddController.validateForm();
    }

    public DeviceVo getDeviceVo() {
        return deviceAddController.getDeviceVo();
    }

    public void setDeviceVo(DeviceVo deviceVo) {
        deviceAddController.setDeviceVo(deviceVo);
    }

    public void setData(String customerId, String groupId) {
        this.customerId = customerId;
        this.groupId = groupId;
        // Only the manual-add tab is filled now. The other tabs get the ids on the next click.
        deviceAddController.fillData(customerId, groupId);
    }

}
