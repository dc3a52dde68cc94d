/*
 * Shows the logged-in user's points panel: init() fetches user info in the background and fills
 * the point, check-in, ranking, phone and level labels, and initListener() wires click handlers
 * that open a confirm dialog, web-view dialogs or an FXML ranking dialog. One HomeUtils instance
 * is shared by all of these: it holds a back-reference to this controller, the current phone text
 * and the phone-change dialog, and it is passed to every web-view pane. The unbind success path
 * closes jfxAlert, so setJfxAlert must have been called before that handler runs.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.UserPointService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.BasicWebViewUtils;
import com.prirarix.pctool.basic.util.HomeUtils;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.misc.ThreadUtils;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPointController extends BaseFxController {


    private static final Logger LOGGER = LoggerFactory.getLogger(UserInfoController.class);

    @FXML
    private JFXButton changeBindPhone;

    @FXML
    private JFXButton pointHistory;

    @FXML
    private Label pointLb;

    @FXML
    private Label levelLb;

    @FXML
    private Label phoneLb;

    @FXML
    private Label changePhoneLb;

    @FXML
    private Label pointRuleLb;

    @FXML
    private Label signInCountLbl;

    @FXML
    private Label rankLbl;

    @FXML
    private Label rankListLbl;

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private UserService userService;

    @Inject
    private UserPointService userPointService;

    private HomeUtils homeUtils = new HomeUtils();

    private JFXAlert<Void> jfxAlert;

    @Inject
    private StatService statService;

    /**
     * Starts the asynchronous data load first, then attaches the handlers, and only then registers
     * this controller with homeUtils, so pages opened later through homeUtils can reach it.
     */
    public void init(URL location, ResourceBundle resources) {

        init();
        initListener();
        homeUtils.setUserPointController(this);

    }

    /**
     * userService.getUserInfo() runs off the UI thread through ThreadUtils.runWithCallBack, and
     * the callback receives its Map result. If the map has no "pointObject" key, every label keeps
     * its current text. Each field read below (totalPoint, continuousCheckIn, ranking, phone,
     * level) is dereferenced with no check, so all of them must be present in that object.
     */
    public void init() {
        changePhoneLb.setTooltip(new Tooltip("修改绑定手机号"));
        ThreadUtils.runWithCallBack(() -> {
            return userService.getUserInfo();
        }, (result) -> {
            Map retMap = (Map) result;
            if (retMap.containsKey("pointObject")) {
                JsonObject data = (JsonObject) retMap.get("pointObject");
                String userPoint = data.get("totalPoint").getAsString();
                pointLb.setText(userPoint);

                String signInCount = data.get("continuousCheckIn").getAsString();
                signInCountLbl.setText(signInCount);

                String ranking = data.get("ranking").getAsString();
                rankLbl.setText(ranking);

                String userPhone = data.get("phone").getAsString();
                phoneLb.setText(userPhone);

                String userLevel = data.get("level").getAsString();
                // Only level strings "1" to "6" set a graphic, each from /image/point/LV<n>.png at
                // 250x125; for example "3" loads LV3.png. Any other value leaves levelLb's
                // previous graphic in place.
                if ("1".equals(userLevel)) {
                    ImageView netImageView = new ImageView("/image/point/LV1.png");
                    netImageView.setFitHeight(125);
                    netImageView.setFitWidth(250);
                    levelLb.setGraphic(netImageView);
                } else if ("2".equals(userLevel)) {
                    ImageView netImageView = new ImageView("/image/point/LV2.png");
                    netImageView.setFitHeight(125);
                    netImageView.setFitWidth(250);
                    levelLb.setGraphic(netImageView);
                } else if ("3".equals(userLevel)) {
                    ImageView netImageView = new ImageView("/image/point/LV3.png");
                    netImageView.setFitHeight(125);
                    netImageView.setFitWidth(250);
                    levelLb.setGraphic(netImageView);
                } else if ("4".equals(userLevel)) {
                    ImageView netImageView = new ImageView("/image/point/LV4.png");
                    netImageView.setFitHeight(125);
                    netImageView.setFitWidth(250);
                    levelLb.setGraphic(netImageView);
                } else if ("5".equals(userLevel)) {
                    ImageView netImageView = new ImageView("/image/point/LV5.png");
                    netImageView.setFitHeight(125);
                    netImageView.setFitWidth(250);
                    levelLb.setGraphic(netImageView);
                } else if ("6".equals(userLevel)) {
                    ImageView netImageView = new ImageView("/image/point/LV6.png");
                    netImageView.setFitHeight(125);
                    netImageView.setFitWidth(250);
                    levelLb.setGraphic(netImageView);
                }
            }
        });
    }

    /**
     * user is read here but not used by any handler below.
     */
    private void initListener() {
        User user = userService.getLoginUserOrDefault();
        // The unbind request is made inside the confirm callback, after the user accepts. Its
        // reply is parsed as a JSON object, and only a "code" value of exactly "ok" counts as
        // success.
        changeBindPhone.setOnMouseClicked((event) -> {
            DialogUtils.confirmWithCallback("提示", "确定要解绑该积分手机号码?", "确定", (confirmAlert) -> {
                JFXAlert confirmDialog = (JFXAlert) confirmAlert;
                String reString = "";
                reString = userPointService.unbindPhone();
                JsonObject object = new JsonObject();
                Gson gson = new Gson();
                object = gson.fromJson(reString, JsonObject.class);
                if (object.get("code").getAsString().equals("ok")) {
                    // Closing the confirm dialog, the info dialog and jfxAlert together happens
                    // only once the user dismisses the success message. jfxAlert is the alert
                    // handed in through setJfxAlert.
                    DialogUtils.infoWithCallback("提示", "解绑成功", (infoAlert) -> {
                        JFXAlert infoDialog = (JFXAlert) infoAlert;
                        confirmDialog.close();
                        infoDialog.close();
                        jfxAlert.close();
                    });
                } else {
                    DialogUtils.info("解绑失败");
                }
            });
        });

        // Opens the point-history page as an 800x600 web view. The page receives the shared
        // homeUtils.
        pointHistory.setOnMouseClicked((event) -> {
            StackPane pointHistoryPane = BasicWebViewUtils.createWebViewPane
                    ("platform:/plugin/com.prirarix.pctool.basic/web/pointHistory.html", homeUtils, 800, 600);
            DialogUtils.showWithWebView("积分历史", pointHistoryPane, Modality.WINDOW_MODAL);
        });

        changePhoneLb.setOnMouseClicked((event) -> {
            // The phone currently shown is copied into homeUtils before the pane is built, so the
            // bind page gets the latest value.
            homeUtils.setUserPhone(phoneLb.getText());


            StackPane changePointPhonePane = BasicWebViewUtils.createWebViewPane
                    ("platform:/plugin/com.prirarix.pctool.basic/web/pointPhoneBind.html", homeUtils, 600, 400);

            JFXAlert<Void> dialog = DialogUtils.showWithWebView
                    ("修改积分手机号", changePointPhonePane, Modality.WINDOW_MODAL);

            // The dialog is stored in homeUtils so that code holding homeUtils can close this
            // dialog later.
            homeUtils.setJfxAlert(dialog);
        });

        pointRuleLb.setOnMouseClicked((event) -> {
            StackPane showPointRule = BasicWebViewUtils.createWebViewPane
                    ("platform:/plugin/com.prirarix.pctool.basic/web/point-rule.html", homeUtils, 880, 580);
            DialogUtils.showWithWebView("积分规则", showPointRule, Modality.WINDOW_MODAL);
        });

        rankListLbl.setOnMouseClicked((event) -> {
            // The ranking dialog is built from FXML through the injected local loader. A page view
            // is recorded with statService only after the dialog is shown.
            JFXAlert<Void> rankDialog = DialogUtils.openWithFxml(loader, "积分排名",
                    "platform:/plugin/com.prirarix.pctool.basic/fxml/user-point-rank.fxml");
            rankDialog.show();
            statService.pv("pctool/com.prirarix.pctool.basic/user-info/point-center/point-rank",
                    "用户查看积分排名");
        });
    }

    /**
     * Stores the alert closed on successful unbind; it stays null until this is called.
     */
    public void setJfxAlert(JFXAlert<Void> jfxAlert) {
        this.jfxAlert = jfxAlert;
    }

}
