/*
 * Shows the user agreement in an embedded web view and records acceptance as the
 * "bridge"/"user_agreement" preference. While no value is stored, OK is enabled only while the box
 * is ticked. OK then either loads the role-choose page and stores "true" (first acceptance),
 * closes the dialog (already accepted, box still ticked), or disconnects, closes the stage and
 * removes the preference (box unticked). The page works in two ways: opened as a dialog when
 * setDialog has been called, or as a page when dialog is null, in which case cancel closes the
 * whole stage.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.lang.SystemExt;
import com.prirarix.pctool.framework.util.properties.PreferenceUtils;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang.StringUtils;

/**
 * 用户协议，Controller
 */
public class UserAgreementController extends BaseController {

    @FXML
    private StackPane mainPane;

    @FXML
    private StackPane userAgreementPane;

    @FXML
    private JFXButton okBtn;

    @FXML
    private JFXButton cancelBtn;

    /**
     * 用户协议复选框
     */
    @FXML
    private JFXCheckBox agreementCheckBox;

    /**
     * Null when the agreement is shown as a page; set by the caller when it is opened as a dialog.
     * This decides what cancel closes.
     */
    private JFXAlert<Void> dialog;

    public void initialize(URL location, ResourceBundle resources) {
        initData();
        initListener();
    }

    private void initData() {
        ChromeWebView webView = WebViewFactory.getWebView();
        ChromeWebEngine webEngine = webView.getEngine();
        webEngine.load("platform:/plugin/com.prirarix.pctool.toolkit.bridge/doc/user-agreement.html");

        userAgreementPane.getChildren().add(webView);

        String agreementStr = PreferenceUtils.get("bridge", "user_agreement", "");
        // A blank stored value means the agreement has never been accepted, so OK starts disabled.
        if (StringUtils.isBlank(agreementStr)) {
            okBtn.setDisable(true);
            agreementCheckBox.setSelected(false);
        } else {
            // Boolean.valueOf is true only for "true" (any case); any other stored text leaves the
            // box unticked.
            agreementCheckBox.setSelected(Boolean.valueOf(agreementStr));
        }
    }

    @Override
    protected void initListener() {
        // OK is toggled only while no acceptance is stored. Once stored, OK stays enabled even
        // when the box is unticked, so unticking and pressing OK takes the revoke branch in
        // okHandler.
        agreementCheckBox.selectedProperty().addListener((observable, oldVal, newVal) -> {
            String agreementStr = PreferenceUtils.get("bridge", "user_agreement", "");
            if (StringUtils.isBlank(agreementStr)) {
                okBtn.setDisable(!newVal);
            }
        });

        okBtn.setOnAction(event -> okHandler());

        cancelBtn.setOnAction(event -> {
            statService.hints("user-agreement-page/cancel-btn", "用户协议页/点击取消");
            if (dialog == null) {
                bridgeStage.close();
                bridgeStage = null;
            } else {
                dialog.close();
            }
        });
    }

    /**
     * 确定按钮事件
     */
    public void okHandler() {
        statService.hints("user-agreement-page/ok-btn", "用户协议页/点击确定");
        //先判断用户是否已勾选协议
        boolean isAgreement = Boolean.valueOf(PreferenceUtils.get("bridge", "user_agreement", "false"));

        // First acceptance: switch the workbench to the role-choose page, then persist "true" so
        // later openings take the other branches.
        if (agreementCheckBox.isSelected() && !isAgreement) {
            StackPane roleChoosePane = FxmlLoaderUtils.load(loader,
                    "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/role-choose.fxml");
            bridgeWorkbench.setPage(roleChoosePane);
            //保存用户勾选的信息到本地
            PreferenceUtils.put("bridge", "user_agreement", "true");
        } else if (agreementCheckBox.isSelected() && isAgreement) {
            dialog.close();
        } else {
            // Box unticked: any console connections are dropped before the stage closes, and the
            // stored acceptance is removed so the next start asks again.
            ConsoleMainController controller = context.get(ConsoleMainController.class);
            if (controller != null) {
                controller.disconnectAll();
            }

            bridgeStage.close();
            bridgeStage = null;
            //删除本地已经保存的内容
            PreferenceUtils.remove("bridge", "user_agreement");
            //手动调用gc进行清理内存
            SystemExt.gc();
        }
    }

    public JFXAlert<Void> getDialog() {
        return dialog;
    }

    /**
     * Must be called after loading for OK and cancel to close the dialog rather than the stage.
     */
    public void setDialog(JFXAlert<Void> dialog) {
        this.dialog = dialog;
    }
}
