/*
 * Fills a table with one row per customer visible to the logged-in user. Each row carries that
 * customer's AC devices and their count. The customer and device services are queried when the
 * controller initialises, with the columns bound first. The caller reads the chosen row through
 * getSelectItem.
 */
package com.prirarix.pctool.toolkit.medical.ui.controller;

import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.toolkit.medical.vo.ChooseCustomerVo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseCustomerController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChooseCustomerController.class);

    @Inject
    private CustomerService customerService;

    @Inject
    private DeviceService deviceService;

    @FXML
    private TableView<ChooseCustomerVo> tableView;

    @Override
    public void init(URL location, ResourceBundle resources) {

        initTable();
        initTableData();
    }

    private void initTable() {

        ObservableList<TableColumn<ChooseCustomerVo, ?>> observableList = tableView.getColumns();
        for (TableColumn<ChooseCustomerVo, ?> columnItem : observableList) {
            // TableUtils binds each column declared in the FXML before any rows are set.
            TableUtils.bindingProperty(columnItem);
        }
    }

    private void initTableData() {

        try {

            List<ChooseCustomerVo> chooseCustomerVoList = new ArrayList<>();
            List<Customer> customerList = customerService.selectAllWithLoginUser();

            for (Customer customer : customerList) {

                List<Device> deviceList = deviceService.selectByCustomerId(customer.getId());
                ChooseCustomerVo chooseCustomerVo = new ChooseCustomerVo();
                chooseCustomerVo.setCustomerName(customer.getName());

                // Only devices whose software version is non-blank and starts with "AC", ignoring
                // case, are kept. For the versions "ac2.1", "AP3" and blank, only the first is
                // added, and acCount rises by 1.
                for (Device device : deviceList) {

                    if (StringUtils.isNotBlank(device.getSoftwareVersion())
                            && device.getSoftwareVersion().toUpperCase().startsWith("AC")) {

                        chooseCustomerVo.getDeviceList().add(device);
                        chooseCustomerVo.setAcCount(chooseCustomerVo.getAcCount() + 1);
                    }
                }
                // A customer with no matching devices still gets a row, with no devices added.
                chooseCustomerVoList.add(chooseCustomerVo);
            }
            tableView.setItems(FXCollections.observableArrayList(chooseCustomerVoList));

        } catch (Exception exp) {
            // A failure in the queries is only logged, and the table does not receive the new
            // items, because setItems is reached only on success.
            LOGGER.error("查询客户发生错误", exp);
        }

    }

    public ChooseCustomerVo getSelectItem() {

        // Returns null when no row is selected.
        return tableView.getSelectionModel().getSelectedItem();
    }
}
