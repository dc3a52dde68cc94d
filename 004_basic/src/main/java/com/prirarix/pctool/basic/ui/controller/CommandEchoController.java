/*
 * Shows command output in a scrollable text node, keeps the view at the bottom while auto-scroll
 * is ticked, and copies the whole text to the system clipboard. bindEcho attaches the live source
 * and needs the FXML fields already injected.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.prirarix.pctool.common.ui.component.notification.NotificationUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

/**
 * @Description 命令回显Controller
 */
public class CommandEchoController extends BaseFxController {

    @FXML
    private StackPane mainPane;

    @FXML
    private Text echoText;

    @FXML
    private JFXCheckBox autoScrollCheckBox;

    @FXML
    private ScrollPane srollPane;

    @FXML
    private JFXButton copyBtn;

    @Override
    public void init(URL location, ResourceBundle resources) {

        // Ticking the box jumps to the bottom at once. Unticking leaves the position alone. A
        // Vvalue of 1 is the bottom while vmax keeps its default of 1.
        autoScrollCheckBox.selectedProperty().addListener(event -> {
            if (autoScrollCheckBox.isSelected()) {
                srollPane.setVvalue(1);
            }
        });
        // The scroll is posted with runLater so it is applied after the new text is laid out. Done
        // at once, the pane would still measure the old height.
        echoText.textProperty().addListener((InvalidationListener) event -> {
            if (autoScrollCheckBox.isSelected()) {

                // 短暂延时后再滚动到底部
                Platform.runLater(() -> srollPane.setVvalue(1));
            }
        });

        // Copies the text as it stands at click time.
        copyBtn.setOnAction(event -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            // 创建剪贴板内容容器
            ClipboardContent content = new ClipboardContent();
            // 往剪贴板内容容器添加内容
            content.putString(echoText.getText());
            // 将内容容器的内容放入系统剪贴板
            clipboard.setContent(content);
            NotificationUtils.notification(mainPane,"复制成功");
        });

    }

    /**
     * One-way binding: the text node follows the given property, and a later call switches it to
     * the new source.
     */
    public void bindEcho(StringProperty stringProperty) {
        echoText.textProperty().bind(stringProperty);
    }
}
