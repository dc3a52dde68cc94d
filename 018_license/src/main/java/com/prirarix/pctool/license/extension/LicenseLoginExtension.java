/*
 * Plugs offline-licence login into the login extension mechanism. validate() enables it only when
 * LicenseUserService reports a licence user, and the overridden hooks show the licence user-info
 * popup, open the offline login dialog and close it after a successful login. The inherited loader
 * and dialog fields are shared across these hooks. successCallback casts the loader's controller
 * to OfflineLoginController, so it depends on offline-login.fxml being the last FXML loaded
 * through that loader.
 */
package com.prirarix.pctool.license.extension;

import com.jfoenix.controls.JFXPopup;
import com.prirarix.pctool.basic.dto.UserVo;
import com.prirarix.pctool.basic.extensionpoint.AbstractLoginExtension;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.license.service.LicenseUserService;
import com.prirarix.pctool.license.ui.controller.OfflineLoginController;

import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PCTOOL离线登录扩展点.
 */
public class LicenseLoginExtension extends AbstractLoginExtension {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseLoginExtension.class);

    @Inject
    private LicenseUserService licenseUserService;
    @Inject
    private StatService statService;

    @Override
    public int order() {
        return 1;
    }

    @Override
    public boolean validate() {
        return licenseUserService.isLicenseUser();
    }

    @Override
    protected void showUserInfoPopup(HBox userHbox, UserVo userVo) {
        try {
            StackPane userInfoPane = FxmlLoaderUtils.load(loader, "platform:/plugin/com.prirarix.pctool.license/fxml/license-user-info.fxml");
            JFXPopup userPopup = new JFXPopup(userInfoPane);

            // Moving the pointer from the pane onto the #photoHbox box counts as an exit, so the
            // hover check keeps the popup open in that case and hides it otherwise.
            userInfoPane.setOnMouseExited(event -> {
                HBox hBox = (HBox) userInfoPane.lookup("#photoHbox");
                if (hBox.isHover()) {
                    return;
                }
                userPopup.hide();
            });

            // Anchors the popup to the user box, top-right aligned, shifted by -20 and 20 pixels.
            userPopup.show(userHbox, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, -20, 20);
        } catch (Exception e) {
            LOGGER.error("加载license-user-info.fxml失败！", e);
        }
    }

    @Override
    protected void showUserLoginDialog() {
        dialog = DialogUtils.openWithFxml(loader, "", "platform:/plugin/com.prirarix.pctool.license/fxml/offline-login.fxml");
        // Clears the default padding of the dialog body so the offline login layout fills it edge
        // to edge.
        dialog.getDialogPane().lookup(".jfx-layout-body").setStyle("-fx-padding: 0px;");

        // Records a page view each time the offline login dialog is opened.
        statService.pv("pctool/com.prirarix.pctool.license/offline-login", "用户打开离线登录页面");
    }

    @Override
    protected void successCallback() {
        OfflineLoginController controller = loader.getController();
        controller.closeAll();
    }
}
