/*
 * Controller for a view whose FXML initialization needs no setup at all.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import java.net.URL;
import java.util.ResourceBundle;

public class Demo extends BaseController {

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }
}
