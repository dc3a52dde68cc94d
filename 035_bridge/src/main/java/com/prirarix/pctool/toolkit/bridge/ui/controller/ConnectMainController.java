/*
 * Landing page that asks for the agent-side IP and opens either the CLI or the web connection
 * form. Each button validates the IP field, loads the page's FXML through the shared loader, takes
 * its controller, stores the IP in the bean, calls the controller's init and stacks the page on
 * top of this one.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.fx.ValidatorUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public class ConnectMainController extends BaseController {
    @FXML
    protected StackPane mainPane;

    @FXML
    protected JFXButton cliBtn;

    @FXML
    protected JFXButton webBtn;

    @FXML
    protected JFXTextField ipTextField;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * Nothing is wired in initialize; the owner must call init with the bean after loading the
     * FXML.
     */
    public void init(ConnectBean connectBean) {
        initListener(connectBean);
    }

    protected void initListener(ConnectBean connectBean) {
        cliBtn.setOnAction(event -> {
            statService.hints("control-main-page/cli-connect", "控制端页/cli远程");

            boolean validateResult = ValidatorUtils.validateForm(mainPane);
            if (!validateResult) {
                return;
            }

            StackPane cliPane = FxmlLoaderUtils.load(loader,
                "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/connect-cli.fxml");
            // getController returns the controller of the last load, so it must follow the load
            // call directly.
            ConnectCliController controller = loader.getController();
            connectBean.setAgentLocalHost(ipTextField.getText());
            controller.init(connectBean);
            setPage(cliPane);
        });

        webBtn.setOnAction(event -> {
            statService.hints("control-main-page/web-connect", "控制端页/web远程");

            boolean validateResult = ValidatorUtils.validateForm(mainPane);
            if (!validateResult) {
                return;
            }

            StackPane webPane = FxmlLoaderUtils.load(loader,
                "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/connect-web.fxml");
            ConnectWebController controller = loader.getController();
            connectBean.setAgentLocalHost(ipTextField.getText());
            controller.init(connectBean);
            setPage(webPane);
        });

        ValidatorUtils.focusValidate(ipTextField);
    }

    /**
     * Adds the page as a sibling of mainPane in its parent StackPane; the subpage removes itself
     * from there to return.
     */
    protected void setPage(Node page) {
        ((StackPane) mainPane.getParent()).getChildren().add(page);
        page.toFront();
    }

}
