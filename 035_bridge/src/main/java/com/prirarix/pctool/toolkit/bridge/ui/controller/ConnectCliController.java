/*
 * Form for opening an SSH or Telnet session to a host reached through the agent. initialize only
 * fills the encoding list; the caller must then call init with the shared ConnectBean, which shows
 * the host, starts a background reachability check and wires the buttons. Connect copies the form
 * values into the bean on a worker thread and opens a CliTab synchronously; on success this pane
 * is removed to reveal the previous page. Switching protocol changes the default port and shows
 * the account fields only for SSH.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.ui.component.passwordfield.RFXPasswordField;
import com.prirarix.pctool.common.ui.component.textfield.MaskTextField;
import com.prirarix.pctool.common.util.fx.ValidatorUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.CliTab;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectCliController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectCliController.class);

    @FXML
    private JFXComboBox<String> encodingComboBox;

    @FXML
    private JFXButton connectBtn;

    @FXML
    private JFXButton cancelBtn;

    @FXML
    private JFXRadioButton sshRadioBtn;

    @FXML
    private JFXRadioButton telnetRadioBtn;

    @FXML
    private StackPane mainPane;

    @FXML
    private ToggleGroup connectTypeGroup;

    @FXML
    private MaskTextField portTextField;

    @FXML
    private Circle circle;

    @FXML
    private Label ipLbl;

    @FXML
    private Label connectMsgLbl;

    @FXML
    private JFXTextField usernameTextField;

    @FXML
    private RFXPasswordField pwdPasswordField;

    @FXML
    private Label usernameLbl;

    @FXML
    private Label pwdLbl;

    @Inject
    private UserService userService;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initUi();
    }

    /**
     * initData must run before pingTest, because both read the host from the bean, and the bean
     * must already hold the client and the agent host.
     */
    public void init(ConnectBean connectBean) {
        initData(connectBean);
        pingTest(connectBean);
        initListener(connectBean);
    }

    /**
     * Runs on a worker thread because the ping blocks; UI updates go back through
     * Platform.runLater. Any exception counts as unreachable, is logged, and disables the circle.
     */
    private void pingTest(ConnectBean connectBean) {
        ThreadUtils.run(() -> {
            try {
                connectBean.getClient().pingTest(connectBean.getAgentLocalHost());

                Platform.runLater(() -> {
                    circle.setDisable(false);
                    connectMsgLbl.setText("可达");
                });
            } catch (Exception e) {
                LOGGER.error("", e);
                Platform.runLater(() -> {
                    circle.setDisable(true);
                    connectMsgLbl.setText("不可达");
                });
            }
        });
    }

    private void initData(ConnectBean connectBean) {
        ipLbl.setText(connectBean.getAgentLocalHost());
        // Starts with the Telnet port, the same value protocolChangedHandle sets for Telnet.
        portTextField.setText("23");
    }

    @Override
    protected void initUi() {
        // GBK is first, so it is the default encoding.
        encodingComboBox.getItems().addAll("GBK", "UTF-8");
        encodingComboBox.getSelectionModel().selectFirst();
    }

    protected void initListener(ConnectBean connectBean) {
        connectBtn.setOnAction(event -> {
            statService.hints("control-main-page/cli-connect-tab/connect-btn", "控制端页/cli连接标签/点击远程连接");

            boolean validateResult = ValidatorUtils.validateForm(mainPane);
            if (!validateResult) {
                return;
            }

            // Runs off the FX thread because syncConnect waits for the session. Integer.valueOf
            // throws on non-numeric text, so the port field's validation must accept only digits.
            ThreadUtils.run(() -> {
                String encoding = encodingComboBox.getSelectionModel().getSelectedItem();
                connectBean.setAgentEncoding(encoding);
                connectBean.setUsername(usernameTextField.getText());
                connectBean.setPassword(pwdPasswordField.getText());
                connectBean.setAgentLocalPort(Integer.valueOf(portTextField.getText()));

                boolean result = connect(connectBean);
                // On failure the pane stays open so the user can change the values and retry.
                if (result) {
                    backConnectMainPane(mainPane);
                }
            });
        });

        cancelBtn.setOnAction(event -> {
            statService.hints("control-main-page/cli-connect-tab/back-btn", "控制端页/cli连接标签/点击取消");

            backConnectMainPane(mainPane);
        });

        // 添加焦点验证
        ValidatorUtils.focusValidate(mainPane);

        // Any protocol change re-applies the default port and the visibility of the account
        // fields.
        connectTypeGroup.selectedToggleProperty()
            .addListener((observable, oldValue, newValue) -> protocolChangedHandle());
    }

    /**
     * Expects mainPane to sit in a StackPane whose first remaining child is the page to return to;
     * the work is queued on the FX thread because this method is called from a worker thread.
     */
    protected void backConnectMainPane(StackPane mainPane) {
        Platform.runLater(() -> {
            StackPane connectMainPane = (StackPane) mainPane.getParent();
            connectMainPane.getChildren().remove(mainPane);
            connectMainPane.getChildren().get(0).toFront();
        });
    }

    /**
     * 根据所选协议切换账户信息表单的显示与默认端口
     */
    private void protocolChangedHandle() {
        // If neither radio button is selected, the form is left unchanged.
        if (sshRadioBtn.isSelected()) {
            showAccountInfoForm(true);
            portTextField.setText("22");
            portTextField.toFront();
        } else if (telnetRadioBtn.isSelected()) {
            showAccountInfoForm(false);
            portTextField.setText("23");
            portTextField.toFront();
        }
    }

    private void showAccountInfoForm(boolean visible) {
        usernameTextField.setVisible(visible);
        usernameLbl.setVisible(visible);
        pwdPasswordField.setVisible(visible);
        pwdLbl.setVisible(visible);
    }

    /**
     * Sets the protocol from the radio buttons; if neither is selected, the bean keeps its
     * previous protocol.
     */
    private boolean connect(ConnectBean connectBean) {
        if (sshRadioBtn.isSelected()) {
            connectBean.setProtocol(ProtocolEnum.SSH);
        } else if (telnetRadioBtn.isSelected()) {
            connectBean.setProtocol(ProtocolEnum.TELNET);
        }
        connectBean.setUsername(usernameTextField.getText());
        connectBean.setPassword(pwdPasswordField.getText());

        String encoding = encodingComboBox.getSelectionModel().getSelectedItem();
        connectBean.setAgentEncoding(encoding);

        CliTab tab = new CliTab(connectBean, context);

        // The boolean returned by syncConnect decides whether the caller returns to the previous
        // page.
        boolean result = tab.syncConnect(mainPane);

        return result;
    }
}
