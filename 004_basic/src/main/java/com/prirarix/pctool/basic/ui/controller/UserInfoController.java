/*
 * Drives the logged-in user's profile panel in JavaFX. setUserVo loads a user view object into the
 * controller's own userVo and binds the name, email, phone and avatar controls to it. init fetches
 * points, level, sign-in state and contact details in the background and wires click handlers for
 * certificates, favorites, avatar upload, sign-in, logout, password and profile editing, and the
 * points center. Logout empties userVo through the same copy helper and announces itself on the
 * eventbus/userLogin topic.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.google.common.io.Files;
import com.google.gson.JsonObject;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.dto.UserVo;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.basic.service.AppHttpClientService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.BasicWebViewUtils;
import com.prirarix.pctool.basic.util.HomeUtils;
import com.prirarix.pctool.basic.util.VoUtils;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.common.util.io.PathUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injected as one shared instance, so field state such as userVo and favoriteDialog lives across
 * every use of the panel.
 */
@Singleton
public class UserInfoController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserInfoController.class);
    @FXML
    private StackPane mainPane;
    @FXML
    private ImageView photoImage;
    @FXML
    private HBox photoHbox;
    @FXML
    private Label nameLbl;
    @FXML
    private Label emailLbl;
    @FXML
    private Label phoneLbl;

    @FXML
    private Label pointLbl;

    @FXML
    private Label levelLbl;

    @FXML
    private JFXButton changePersonInfo;
    @FXML
    private JFXButton changePasswordBtn;
    @FXML
    private JFXButton signInBtn;

    @FXML
    private VBox certVbox;

    @FXML
    private VBox favoriteVbox;


    @Inject
    @LocalInstance
    private FXMLLoader loader;
    /**
     * Bound to the labels in dataBinding, so it is changed in place and never replaced; a new
     * object would leave the labels showing the old one.
     */
    private UserVo userVo = new UserVo();

    /**
     * Holds the caller's object passed to setUserVo; only setUserVo assigns it, so an avatar
     * update relies on setUserVo having run first.
     */
    private UserVo oldUserVo = null;
    @Inject
    private UserService userService;
    @Inject
    private IEventBroker eventBroker;
    @Inject
    private StatService statService;
    @Inject
    private AppHttpClientService httpClientService;

    @Inject
    private Stage primaryStage;

    private static final String STAT_PAGE = "user-info/";

    /**
     * One instance is handed to every web view pane and then given the dialog that hosts that
     * pane.
     */
    private HomeUtils homeUtils = new HomeUtils();


    /**
     * Kept so a second click on favorites can raise the non-modal window that is already open
     * instead of stacking another.
     */
    private JFXAlert<Void> favoriteDialog;

    @Override
    public void init(URL location, ResourceBundle resources) {
        // initData runs before initListener, so the first fetch starts before the handlers exist.
        initData();
        initListener();
    }

    private void initData() {
        User user = userService.getLoginUserOrDefault();
        // Only XIAO_RUI accounts see the password and profile edit buttons.
        if (user.getUserType() != UserType.XIAO_RUI) {
            changePersonInfo.setVisible(false);
            changePasswordBtn.setVisible(false);
        }
        // getUserInfo runs through ThreadUtils with a callback; its result is a map whose optional
        // keys pointObject and infoObject are handled independently below.
        ThreadUtils.runWithCallBack(() -> userService.getUserInfo(), (result) -> {
            try {
                Map<String, JsonObject> retMap = (Map) result;
                if (retMap.containsKey("pointObject")) {
                    JsonObject data = retMap.get("pointObject");
                    String userPoint = data.get("totalPoint").getAsString();
                    pointLbl.setText(userPoint);
                    String userLevel = data.get("level").getAsString();
                    // A level of "3" is shown as "Lv3".
                    levelLbl.setText(new StringBuilder("Lv").append(userLevel).toString());
                    boolean hasSignIn = data.get("hasSignIn").getAsBoolean();
                    // Once signed in today, the button is relabelled, greyed and disabled so it
                    // cannot post a second sign-in.
                    if (hasSignIn) {
                        signInBtn.setText("今日已签到");
                        signInBtn.setStyle("-fx-text-fill:#CCCCCC");
                        signInBtn.setDisable(true);
                    } else {
                        signInBtn.setDisable(false);
                    }
                } else {
                    // This exact text is compared in the pointLbl click handler, so the two
                    // strings must stay identical.
                    pointLbl.setText("绑定积分手机号");
                    Tooltip.install(pointLbl, new Tooltip(pointLbl.getText()));
                }
                if (retMap.containsKey("infoObject")) {
                    // Writing phone and mail into userVo updates the bound labels; the tooltip is
                    // rebuilt because its text is not bound.
                    JsonObject data = retMap.get("infoObject");
                    String phone = data.get("phone").getAsString();
                    userVo.setMobilephone(phone);
                    String mail = data.get("mail").getAsString();
                    userVo.setEmail(mail);
                    emailLbl.setTooltip(new Tooltip(userVo.getEmail()));
                }
            } catch (Exception e) {
                LOGGER.error("获取用户信息出错：", e);
            }

        });
    }

    public void initListener() {

        // 我的证书
        certVbox.setOnMouseClicked((event) -> {
            // A fresh certificate dialog is built on each click, and a page view is recorded.
            JFXAlert<Void> dialog = DialogUtils.openWithFxml(loader, "我的证书", "platform:/plugin/com.prirarix.pctool.basic/fxml/user-certificate.fxml");
            dialog.show();
            statService.pv("pctool/com.prirarix.pctool.basic/user-info/user-certificate", "用户打开我的证书页面");
        });

        // 我的收藏
        favoriteVbox.setOnMouseClicked((event) -> {
            // A new dialog is opened only when none exists yet or the previous one has been
            // closed.
            if (Objects.isNull(favoriteDialog) || !favoriteDialog.isShowing()) {
                favoriteDialog = DialogUtils.openWithFxml(loader, "我的收藏", "platform:/plugin/com.prirarix.pctool.basic/fxml/user-favorite.fxml", Modality.NONE);
                favoriteDialog.show();
                statService.pv("pctool/com.prirarix.pctool.basic/user-info/user-collection", "用户打开我的收藏页面");
            } else {
                // Otherwise the window behind the existing dialog is brought forward.
                Stage stage = (Stage) favoriteDialog.getDialogPane().getScene().getWindow();
                stage.toFront();
            }
        });

        // 更换头像
        Tooltip.install(photoImage, new Tooltip("点击可更换头像"));
        photoImage.setOnMouseClicked((event) -> {
            Map<String, List<String>> map = new HashMap<>();
            List<String> typeList = new ArrayList<>();
            typeList.add("*.png");
            typeList.add("*.jpg");
            map.put("图片", typeList);
            // The chooser offers only png and jpg files, suggesting photo.png as the name.
            File file = FileUtils.openFileDialog("photo.png", "选择头像", map, primaryStage);
            if (file == null) {
                return;
            }
            // Integer division gives whole kilobytes: 102400 or 102401 bytes give 100 and pass,
            // 103424 bytes give 101 and are rejected.
            long size = file.length() / 1024;
            if (size > 100) {
                DialogUtils.info("图片大小不能超过100KB！");
                return;
            }
            Platform.runLater(() -> updateUserPhoto(file));
        });

        signInBtn.setOnAction((event) -> {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("opType", "PRO_SIGN_IN");
            try {
                // After a successful post, initData fetches again so the point total and the
                // sign-in button reflect the new state; any exception shows an error dialog
                // instead.
                httpClientService.appPost("/addPoint", paramMap);
                initData();
                statService.func("pctool/com.prirarix.pctool.basic/user-info/sign-in", "用户签到领积分");
            } catch (Exception e) {
                LOGGER.error("", e);
                DialogUtils.error("签到失败！");
            }
        });

        initUserInfoListener(mainPane);
    }

    private void initUserInfoListener(StackPane userInfoPane) {
        // Nodes are looked up by CSS id inside mainPane; these locals shadow the injected fields
        // of the same names, and loginOutBtn has no field, so lookup is the only way this method
        // reaches it.
        JFXButton loginOutBtn = (JFXButton) userInfoPane.lookup("#loginOutBtn");
        JFXButton changePasswordBtn = (JFXButton) userInfoPane.lookup("#changePasswordBtn");
        JFXButton changePersonInfo = (JFXButton) userInfoPane.lookup("#changePersonInfo");
        Label pointLbl = (Label) userInfoPane.lookup("#pointLbl");
        //点击退出
        loginOutBtn.setOnMouseClicked((event) -> loginoutHandle());
        //点击修改密码
        changePasswordBtn.setOnMouseClicked((event) -> {
            // Each edit dialog hosts a 600 by 400 web page, and homeUtils is then given that
            // dialog.
            StackPane changePasswordPane = BasicWebViewUtils.createWebViewPane("platform:/plugin/com.prirarix.pctool.basic/web/changePassword.html", homeUtils, 600, 400);
            JFXAlert<Void> dialog = DialogUtils.showWithWebView("修改密码", changePasswordPane, Modality.WINDOW_MODAL);
            homeUtils.setJfxAlert(dialog);
        });
        //修改个人信息
        changePersonInfo.setOnMouseClicked((event) -> {
            StackPane changePersonInfoPane = BasicWebViewUtils.createWebViewPane("platform:/plugin/com.prirarix.pctool.basic/web/changePersonInfo.html", homeUtils, 600, 400);
            JFXAlert<Void> dialog = DialogUtils.showWithWebView("修改个人信息", changePersonInfoPane, Modality.WINDOW_MODAL);
            homeUtils.setJfxAlert(dialog);
        });
        pointLbl.setOnMouseClicked(event -> {

            // The label text decides the action: the bind prompt opens the phone binding page,
            // anything else opens the points center.
            if ("绑定积分手机号".equals(pointLbl.getText())) {
                StackPane changePointPhonePane = BasicWebViewUtils.createWebViewPane("platform:/plugin/com.prirarix.pctool.basic/web/pointPhoneBind.html", homeUtils, 600, 400);
                JFXAlert<Void> dialog = DialogUtils.showWithWebView("绑定积分手机号", changePointPhonePane, Modality.WINDOW_MODAL);
                homeUtils.setJfxAlert(dialog);
            } else {
                // openWithFxml uses the shared loader, so getController must be read right after
                // it to get the controller of the FXML just loaded.
                JFXAlert<Void> dialog = DialogUtils.openWithFxml(loader, "积分中心", "platform:/plugin/com.prirarix.pctool.basic/fxml/user-point.fxml",
                        Modality.APPLICATION_MODAL);
                UserPointController userPointController = loader.getController();
                userPointController.setJfxAlert(dialog);
                statService.pv("pctool/com.prirarix.pctool.basic/user-info/point-center", "用户打开积分中心页面");
            }

        });
    }

    /**
     * 用户登出事件
     *
     */
    private void loginoutHandle() {
        String infoMsg = "确定退出当前登录用户吗？";
        // Read before the confirmation callback resets userVo, so the audit message still has the
        // name.
        String userName = userVo.getUserName();
        // When offline, the prompt warns that local changes will not reach the cloud after logout.
        if (!NetUtils.getNetStatus()) {
            infoMsg = "检测到您当前处于离线状态，退出后修改的数据将不会同步到云端，确认退出？";
        }
        DialogUtils.confirmWithCallback("提示", infoMsg, (result) -> {
            JFXAlert<Void> dialog = (JFXAlert) result;

            // Login status is reset first; then the same VoUtils.toUserVo call that setUserVo uses
            // is given an empty UserVo, so the bound controls follow the emptied object.
            userService.resetUserLoginStatus();

            VoUtils.toUserVo(userVo, new UserVo());
            dialog.close();
            String auditMsg = MessageFormat.format("用户{0}退出了" , userName);
            String data = new StringBuilder("userName= ").append(userName).toString();
            statService.func("pctool/com.prirarix.pctool.basic/logout", data, auditMsg);
            // Listeners on the login topic receive userLoginOutSuccess only after the dialog has
            // closed and the audit entry is sent.
            eventBroker.send("eventbus/userLogin", "userLoginOutSuccess");
        });


    }


    public void updateUserPhoto(File photoFile) {
        // Builds a path relative to the workspace with backslash separators; userId 42 and a.png
        // give 42\photo\a.png, which is stored as the user's photoUrl.
        String photoUrl = new StringBuilder().append(userVo.getUserId()).append("\\photo\\")
                .append(photoFile.getName()).toString();
        String destPath = PathUtils.getWorkspaceDir() + "\\" + photoUrl;
        try {
            File photo = new File(destPath);
            Files.createParentDirs(photo);
            // 删除所有的头像
            for (File f : photo.getParentFile().listFiles()) {
                f.delete();
            }
            // The caller's image is cleared before the file is replaced, then reloaded from the
            // saved copy once the database row is updated.
            oldUserVo.setImage(null);
            FileUtils.saveFileToLocal(photoFile, destPath);
            // The record is looked up by getId, not getUserId, and only its photoUrl is changed.
            User user = userService.selectByPrimaryKey(userVo.getId());
            user.setPhotoUrl(photoUrl);
            userService.updateByPrimaryKey(user);
            oldUserVo.setImage(new Image(new FileInputStream(new File(destPath))));
            DialogUtils.info("头像上传成功");
        } catch (Exception e) {
            DialogUtils.error("上传头像失败");
        }
    }


    public void setUserVo(UserVo newUserVo) {
        VoUtils.toUserVo(userVo, newUserVo);
        this.oldUserVo = newUserVo;
        // Blank contact fields are shown as a placeholder instead of an empty label.
        if (StringUtils.isBlank(userVo.getEmail())) {
            userVo.setEmail("暂无");
        }
        if (StringUtils.isBlank(userVo.getMobilephone())) {
            userVo.setMobilephone("暂无");
        }
        dataBinding();
    }

    private void dataBinding() {
        // The bindings are one-way, so these labels must be changed through userVo; JavaFX rejects
        // setText on a bound property.
        photoImage.imageProperty().bind(userVo.imageProperty());
        nameLbl.textProperty().bind(userVo.userNameProperty());
        emailLbl.textProperty().bind(userVo.emailProperty());
        phoneLbl.textProperty().bind(userVo.mobilephoneProperty());
        emailLbl.setTooltip(new Tooltip(userVo.getEmail()));
        // The default picture is set after binding, so it reaches photoImage through the bound
        // property.
        if (userVo.getImage() == null) {
            Image image = new Image(getClass().getResource("/image/man.png").toExternalForm());
            userVo.setImage(image);
        }
        // A circle centred at (30, 30) with radius 25 crops the avatar to a 50-pixel disc.
        Circle clip = new Circle(30, 30, 25);
        photoImage.setClip(clip);
    }
}
