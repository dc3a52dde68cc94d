/*
 * Opens the device batch-configuration dialog as a non-modal alert built from a bundle FXML, then
 * hands that dialog's #configPane stack pane to ConfigDialogUtils as the parent pane.
 */
package com.prirarix.pctool.toolkit.config.util;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.toolkit.config.ui.component.dialog.ConfigDialogUtils;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

/**
 * 批量配置Pane工具
 */
public class ConfigPaneUtils {

    /**
     * 打开设备配置面板
     * @param nodeLoader 批量配置-采集Tab loader
     */
    public static JFXAlert<Void> showConfigPane(FXMLLoader nodeLoader) throws IOException {
        JFXAlert<Void> alert = ConfigDialogUtils.openWithFxmlAndBtns(nodeLoader, "设备批量配置",
                "platform:/plugin/com.prirarix.pctool.toolkit.config/fxml/config-collect-main.fxml", null,
                Modality.NONE);

        // Runs after the call above has loaded the FXML; a #configPane that is not a StackPane
        // makes this cast throw ClassCastException.
        StackPane configPane = (StackPane) alert.getDialogPane().lookup("#configPane");
        ConfigDialogUtils.setParentPane(configPane);

        alert.setTitle("设备批量配置");
        return alert;
    }


}
