/*
 * Shows the offline-licensed user's avatar and customer contact details, and lets that user log
 * out. On init it binds the avatar to the view model, supplies a default picture and a round clip,
 * then fetches the license holder on a background thread and writes the values into the labels on
 * the JavaFX thread. Logout asks for confirmation, resets the login status, records a stat event
 * and sends an event-bus message that switches back to the login screen.
 */
package com.prirarix.pctool.license.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.dto.UserVo;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.license.service.LicenseUserService;
import com.prirarix.pctool.license.util.LicenseContants;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 离线用户信息界面
 */
public class LicenseUserInfoController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseUserInfoController.class);

    // 界面组件
    @FXML
    private StackPane mainPane;
    @FXML
    private ImageView photoImage;
    @FXML
    private Label nameLbl;
    @FXML
    private Label contactPersonLbl;
    @FXML
    private Label contactPhoneLbl;
    @FXML
    private Label customerAdressLbl;
    @FXML
    private JFXButton loginOutBtn;

    // 离线授权登录与联系信息service
    @Inject
    private LicenseUserService licenseUserService;

    // 用户登录信息service
    @Inject
    private UserService userService;

    @Inject
    private IEventBroker eventBroker;

    @Inject
    private StatService statService;

    // 用户信息view model
    private UserVo userVo = new UserVo();
    // 联系信息dto
    private LicenseApplyDto offlineUser = null;

    @Override
    public void init(URL location, ResourceBundle resources) {
        // The two init steps are independent: initData only touches the avatar and labels, and
        // initListener only wires the button to the injected services.
        initData();
        initListener();
    }

    /**
     * 初始化界面监听器
     */
    private void initListener() {
        loginOutBtn.setOnAction((event) -> {
            String infoMsg = "确定退出当前授权用户吗？";
            // The name is read at click time, before the confirm callback calls
            // resetUserLoginStatus, so the stat message still names the user who is leaving.
            String userName = userService.getLoginUserOrDefault().getUserName();
            DialogUtils.confirmWithCallback("提示", infoMsg, (result) -> {
                JFXAlert dialog = (JFXAlert) result;
                userService.resetUserLoginStatus();
                dialog.close();

                // 统计用户退出离线登录
                String auditMsg = MessageFormat.format("授权用户{0}退出了", userName);
                // For user "admin", data becomes "userName= admin" and action becomes
                // "pctool/com.prirarix.pctool.license/offline-logout".
                String data = new StringBuilder("userName= ").append(userName).toString();
                String action = new StringBuilder(LicenseContants.STAT_PREFIX).append("offline-logout").toString();
                statService.func(action, data, auditMsg);

                // 发出登录界面切换事件
                eventBroker.send("eventbus/userLogin", "userLoginOutSuccess");
            });
        });
    }

    /**
     * 初始化界面默认数据
     */
    private void initData() {
        // 绑定图像
        photoImage.imageProperty().bind(userVo.imageProperty());
        // The ImageView is bound first, so setting the view model's image here also updates the
        // view. A bound property cannot be set directly on the ImageView.
        if (userVo.getImage() == null) {
            Image image = new Image("platform:/plugin/com.prirarix.pctool.basic/image/man.png");
            userVo.setImage(image);
        }
        // 设置用户头像圆形剪裁
        Circle clip = new Circle(30, 30, 25);
        photoImage.setClip(clip);

        // 加载用户离线授权区域信息
        ThreadUtils.run(() -> {
            // 如果授权信息未初始化则重复获取信息
            while (Objects.isNull(offlineUser)) {
                offlineUser = licenseUserService.getOfflineUser();
            }
            // The labels are FX nodes, so they are written only through runLater, after
            // offlineUser has been set.
            Platform.runLater(() -> {
                this.nameLbl.setText(offlineUser.getCustomerName());
                this.contactPersonLbl.setText(offlineUser.getCustomerContactPerson());
                this.contactPhoneLbl.setText(offlineUser.getCustomerContactPhone());
                this.customerAdressLbl.setText(offlineUser.getCustomerAddress());
                // The tooltip repeats the address, so the whole text can be read on hover if the
                // label cuts it short.
                this.customerAdressLbl.setTooltip(new Tooltip(offlineUser.getCustomerAddress()));
            });
        });
    }
}
