/*
 * Extends the connect landing page with a device table: after the base init wires the buttons, it
 * builds a DeviceTableView for the bean's customer name and places it in devicePane.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;

import javafx.fxml.FXML;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class ConnectMainWithCustomerController extends ConnectMainController {
    @FXML
    private StackPane devicePane;

    @Inject
    private IEclipseContext context;

    @Override
    public void init(ConnectBean connectBean) {
        super.init(connectBean);

        String customerName = connectBean.getCustomerName();

        DeviceTableView deviceTableView = new DeviceTableView(customerName, connectBean, context);
        devicePane.getChildren().add(deviceTableView);
    }

}
