package com.prirarix.pctool.basic.ui.controller;

import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.pctool.common.ui.controller.BaseFxController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;

/**
 * 批量修改设备登录信息（device-batch-edit.fxml）：用户名、密码、特权密码，由设备管理页写回勾选的设备
 */
public class DeviceBatchEditController extends BaseFxController {

    @FXML
    private JFXTextField usernameText;

    @FXML
    private JFXPasswordField passwordText;

    @FXML
    private JFXPasswordField superPasswordText;

    @Override
    public void init(URL location, ResourceBundle resources) {
    }

    public String getUsername() {
        return usernameText.getText();
    }

    public String getPassword() {
        return passwordText.getText();
    }

    public String getSuperPassword() {
        return superPasswordText.getText();
    }
}
