/*
 * Ping page. Once the form validates, the start button runs a continuous ping of the entered
 * address on a background thread and streams its output into a ConsolePane. The stop button sets a
 * volatile flag, which is handed to the ping call through isStop as its stop check.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.pctool.common.ui.component.console.ConsolePane;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.util.fx.ValidatorUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.PingUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PING 标签控制器
 *
 */
public class PingTabController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PingTabController.class);
    private ConsolePane consolePane;
    /**
     * Written on the FX thread by the stop button and read from the ping thread, hence volatile.
     */
    private volatile boolean isStop = false;

    @FXML
    private StackPane mainPane;
    @FXML
    private JFXButton startPingBtn;
    @FXML
    private JFXButton stopPingBtn;
    @FXML
    private StackPane terminalPane;
    @FXML
    private JFXTextField ipTextField;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initUi();
        initListener();
    }

    @Override
    protected void initUi() {
        consolePane = new ConsolePane();
        terminalPane.getChildren().setAll(consolePane);
    }

    @Override
    protected void initListener() {
        startPingBtn.setOnAction(event -> {
            statService.hints("control-main-page/ping-tab/start-ping", "控制端页/ping标签/点击开始ping");
            boolean validateResult = ValidatorUtils.validateForm(mainPane);
            if (!validateResult) {
                return;
            }
            // The ping runs off the FX thread so the window stays responsive; each output chunk is
            // appended through Platform.runLater because the text area must be changed on the FX
            // thread.
            ThreadUtils.run(() -> {
                try {
                    // Reset at the start of each run so that an earlier stop does not end the new
                    // ping at once.
                    isStop = false;
                    PingUtils.pingKeep(ipTextField.getText(),
                            t -> Platform.runLater(() -> consolePane.getArea().appendText(t)),
                            o->isStop(o));
                } catch (Exception e) {
                    LOGGER.error("", e);
                    new Dialog(mainPane).error("执行ping失败！");
                }
            });
        });
        stopPingBtn.setOnAction(event -> {
            statService.hints("control-main-page/ping-tab/stop-ping", "控制端页/ping标签/点击停止ping");
            isStop = true;
        });

        ValidatorUtils.focusValidate(ipTextField);
    }

    /**
     * The argument is ignored; the result is only the current stop flag.
     */
    public boolean isStop(Object o) {
        return this.isStop;
    }


}
