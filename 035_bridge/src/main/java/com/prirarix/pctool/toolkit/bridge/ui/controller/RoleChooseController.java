/*
 * Builds the role-choose page: it adds a history-connections entry to the workbench top menu,
 * wires the open-agent, download-agent and user-agreement controls, and implements connect. Every
 * sub-page is loaded through the shared loader, and its controller is read from that loader right
 * after the load, so each load and its getController call stay paired. On connect, the console
 * page is loaded straight away but is only shown once ConsoleMainController.appendUser invokes the
 * callback passed to it; the partner ID is saved and the caller's callback is notified at that
 * point too. The top menu is built before super.initialize runs.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.toolkit.bridge.service.AgentAppService;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.util.Callback;

import javax.inject.Inject;

/**
 * 角色选择页
 */
public class RoleChooseController extends AbstractConnectFormController {

    @FXML
    private JFXButton openAgentBtn;

    @FXML
    private JFXButton downloadAgentBtn;

    @FXML
    protected Label userAgreementLbl;

    @Inject
    private AgentAppService agentAppService;
    /**
     * The history dialog opened by the top-menu click, kept so the next click can close it first;
     * null until the first click.
     */
    private JFXAlert<Void> historyDialog;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initTopMenu();
        super.initialize(location, resources);
    }

    private void initTopMenu() {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.setSpacing(5);
        hBox.setOnMouseClicked(event -> {
            statService.hints("workbench/connect-history-btn", "工作台/点击查看历史连接记录");
            // Closing and clearing the earlier dialog before opening a new one keeps at most one
            // history dialog from this handler open at a time.
            if (historyDialog != null) {
                historyDialog.close();
                historyDialog = null;
            }
            StackPane historyPane = FxmlLoaderUtils.load(loader,
                    "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/remote-history.fxml");
            // Modality.NONE opens the dialog without blocking input to the page behind it, so the
            // workbench stays usable while history is shown.
            historyDialog = new Dialog(mainPane).
                    open("历史连接记录", historyPane, Modality.NONE);
        });

        Label iconLbl = new Label("\uf1da");
        iconLbl.getStyleClass().add("remote-history-icon");
        hBox.getChildren().add(iconLbl);

        Label label = new Label("历史连接记录");
        label.getStyleClass().add("remote-history-label");
        hBox.getChildren().add(label);
        bridgeWorkbench.addTopMenu(hBox);
    }

    @Override
    protected void initListener() {
        super.initListener();
        userAgreementLbl.setOnMouseClicked(event -> showUserAgreement());
        // Opening the agent hands mainPane to the service as the parent for whatever it shows.
        openAgentBtn.setOnAction(event -> {
            statService.hints("role-choose-page/open-agent-btn", "角色选择页/点击打开代理端");
            agentAppService.start(mainPane);
        });
        downloadAgentBtn.setOnAction(event -> downloadAgentHandler());
    }

    /**
     * 下载代理端事件
     */
    private void downloadAgentHandler() {
        statService.hints("role-choose-page/download-agent-btn", "角色选择页/点击下载代理端");
        // The chooser is owned by bridgeStage; a null result ends the handler with nothing
        // downloaded.
        File saveDir = FileUtils.openDirChoose("选择文件保存位置", bridgeStage);
        if (saveDir == null) {
            return;
        }
        // 下载代理端
        agentAppService.downloadAgent(mainPane, saveDir);
    }

    /**
     * 展示用户协议
     */
    private void showUserAgreement() {
        statService.hints("role-choose-page/user-agreement-btn", "角色选择页/点击查看用户协议");
        StackPane userAgreementPane = FxmlLoaderUtils.load(loader,
                "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/user-agreement.fxml");
        // The controller is read from the same loader straight after the load, so it is the one
        // belonging to user-agreement.fxml.
        UserAgreementController userAgreementController = loader.<UserAgreementController>getController();
        JFXAlert<Void> dialog = new Dialog(mainPane).open("查看用户协议", userAgreementPane);
        // Handing the dialog over lets the agreement page's OK and cancel buttons close this
        // dialog instead of the whole stage.
        userAgreementController.setDialog(dialog);
    }

    @Override
    protected void connect(Callback<Void, Void> callback) {
        statService.hints("role-choose-page/connect-btn", "角色选择页/点击远程连接");

        String fxmlPath = "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/console-main.fxml";
        StackPane consoleMainPane = FxmlLoaderUtils.load(loader, fxmlPath);
        ConsoleMainController controller = loader.<ConsoleMainController>getController();

        // Nothing happens here until appendUser calls back. Only then is the console page pushed,
        // the partner ID from partnerIdTextField recorded as recent, and the caller's callback run
        // with null.
        controller.appendUser(mainPane, connectBean, new Callback<Void, Void>() {
            @Override
            public Void call(Void param) {
                bridgeWorkbench.nextPage(consoleMainPane);
                remoteIdService.saveRecentlyId(partnerIdTextField);
                callback.call(null);
                return null;
            }
        });
    }
}
