/*
 * Drives a form for opening a web page served on the agent host over HTTP or HTTPS. init fills the
 * host label and URL prefix, wires listeners and starts a background reachability ping whose
 * result is posted back to the FX thread. The protocol field is shared state: the toggle listener
 * sets it, and both the URL prefix and the connect handler read it. Connecting validates the form,
 * then, on a worker thread, stores the port and protocol in the ConnectBean, connects a WebTab
 * built from the URL suffix, and finally removes this pane from its parent stack.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.pctool.common.ui.component.textfield.MaskTextField;
import com.prirarix.pctool.common.util.fx.ValidatorUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.WebTab;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectWebController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectWebController.class);

    @FXML private StackPane mainPane;
    @FXML private JFXButton connectBtn;
    @FXML private JFXButton cancelBtn;
    @FXML private Label urlPrefixLbl;
    @FXML private JFXTextField urlSuffixTextField;
    @FXML private MaskTextField portNumberTextField;
    @FXML private ToggleGroup protocolGroup;
    @FXML private Circle circle;
    @FXML private Label ipLbl;
    @FXML private Label connectMsgLbl;
    @FXML private JFXRadioButton httpRadioBtn;
    @FXML private JFXRadioButton httpsRadioBtn;

    /**
     * Defaults to HTTP and changes only through the protocol toggle listener.
     */
    private ProtocolEnum protocol = ProtocolEnum.HTTP;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    public void init(final ConnectBean connectBean) {
        initUi(connectBean);
        initListener(connectBean);
        // The ping runs on a worker thread, so init returns without waiting for the reachability
        // result.
        pingTest(connectBean);
    }

    protected void initUi(final ConnectBean connectBean) {
        this.ipLbl.setText(connectBean.getAgentLocalHost());
        updateUrlPrefix(connectBean);
    }

    private void pingTest(final ConnectBean connectBean) {
        ThreadUtils.run(() -> {
            try {
                connectBean.getClient().pingTest(connectBean.getAgentLocalHost());
                // UI changes are posted with runLater because this code runs off the FX thread.
                Platform.runLater(() -> {
                    circle.setDisable(false);
                    connectMsgLbl.setText("可达");
                });
            } catch (Exception e) {
                LOGGER.error("", e);
                Platform.runLater(() -> {
                    // A disabled circle together with the unreachable text marks the host as
                    // unreachable.
                    circle.setDisable(true);
                    connectMsgLbl.setText("不可达");
                });
            }
        });
    }

    protected void initListener(final ConnectBean connectBean) {
        connectBtn.setOnAction((event) -> {
            statService.hints("control-main-page/web-connect-tab/connect-btn", "控制端页/web连接标签/点击远程连接");
            // Validation covers every validated field in mainPane; on failure nothing is started.
            final boolean validateResult = ValidatorUtils.validateForm(mainPane);
            if (!validateResult) {
                return;
            }
            ThreadUtils.run(() -> {

                // The port text is parsed on the worker thread only after form validation passed,
                // and it overrides any port already in the bean.
                final Integer port = Integer.parseInt(portNumberTextField.getText());
                connectBean.setAgentLocalPort(port);
                connectBean.setProtocol(protocol);

                final WebTab webTab = new WebTab(urlSuffixTextField.getText(), connectBean, context);
                // syncConnect is followed directly by leaving the pane, so the form closes only
                // after syncConnect returns; because this runs on a worker thread,
                // backConnectMainPane posts its work to the FX thread.
                webTab.syncConnect(mainPane);
                backConnectMainPane();
            });
        });

        cancelBtn.setOnAction((event) -> {
            statService.hints("control-main-page/web-connect-tab/back-btn", "控制端页/web连接标签/点击取消");
            backConnectMainPane();
        });

        ValidatorUtils.focusValidate(mainPane);

        protocolGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (httpRadioBtn.isSelected()) {
                portNumberTextField.setText("80");
                protocol = ProtocolEnum.HTTP;
            } else {
                portNumberTextField.setText("443");
                protocol = ProtocolEnum.HTTPS;
            }
            updateUrlPrefix(connectBean);
        });

        // Keeps the prefix label in step with each keystroke in the port field.
        portNumberTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            updateUrlPrefix(connectBean);
        });

    }

    private void updateUrlPrefix(final ConnectBean connectBean) {
        final String urlPrefix = MessageFormat.format("{0}://{1}:{2}/", protocol.toString().toLowerCase(), connectBean.getAgentLocalHost(), portNumberTextField.getText());
        urlPrefixLbl.setText(urlPrefix);
    }

    // Removes this pane from its parent stack and brings the first remaining child to the front
    private void backConnectMainPane() {
        // get(0) expects at least one other child to remain in the parent stack after this pane is
        // removed.
        Platform.runLater(() -> {
            final StackPane connectMainPane = (StackPane) mainPane.getParent();
            connectMainPane.getChildren().remove(mainPane);
            connectMainPane.getChildren().get(0).toFront();
        });
    }

}
