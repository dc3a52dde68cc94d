/*
 * Lists the IP addresses of the AC devices held by an injected ChooseCustomerVo in a combo box,
 * and reports which one the user picked.
 */
package com.prirarix.pctool.toolkit.medical.ui.controller;

import com.jfoenix.controls.JFXComboBox;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.toolkit.medical.vo.ChooseCustomerVo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class ChooseAcController extends BaseFxController {

    @FXML
    private JFXComboBox<Label> chooseAcComboBox;

    @Inject
    private ChooseCustomerVo chooseCustomerVo;

    @Inject
    private IEclipseContext context;

    @Override
    public void init(URL location, ResourceBundle resources) {

        for (Device device : chooseCustomerVo.getDeviceList()) {

            chooseAcComboBox.getItems().add(new Label(device.getIp()));
        }
        // The shared context entry is dropped once its devices are copied, so this dialog uses the
        // value only once.
        context.remove("chooseCustomerVo");
    }

    public String getInnerAcIp() {

        // Returns the label text, which init set to the device IP.
        return chooseAcComboBox.getSelectionModel().getSelectedItem().getText();
    }
}
