/*
 * Shows a QR code for a licence application and lets the user open the licence import dialog.
 * createQrcode turns a LicenseApplyDto into a URL with query parameters and displays it as an
 * image. Clicking the import label loads the import view and passes the dialog to
 * LicenseImportController.apply on confirm.
 */
package com.prirarix.pctool.license.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.license.service.LicenseApplyService;
import com.prirarix.pctool.login.util.QrCodeUtils;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseQrcodeController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseQrcodeController.class);

    @FXML
    private ImageView qrcodeImageView;

    @FXML
    private Label importLicenseLbl;

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private LicenseApplyService licenseApplyService;

    @Inject
    private StatService statService;

    public void init(URL location, ResourceBundle resources) {
        initListener();
    }

    private void initListener() {
        importLicenseLbl.setOnMouseClicked((event) -> {
            // The callback reads the controller from the same injected loader, so it relies on
            // that loader having just loaded license-import.fxml for this dialog.
            DialogUtils.confirmWithFxmlAndCallback(loader, "授权文件导入", "platform:/plugin/com.prirarix.pctool.license/fxml/license-import.fxml", (dialog) -> {
                LicenseImportController licenseImportController = loader.getController();
                licenseImportController.apply((JFXAlert<Void>)dialog);
            });
        });

        // Records the page view once, when the listener is set up, not on each click.
        statService.pv("pctool/com.prirarix.pctool.license/offline-login/license-import", "用户进入授权文件导入页面");
    }

    public void createQrcode(LicenseApplyDto licenseApplyDto) {
        try {

            String applyUrl = CommonProperties.BASE_URL + "/anno/lic/index.html";
            // Only spaces are escaped here, as %20; other characters go into the URL as toGetParam
            // returns them.
            String qrcodeText = applyUrl + "?" + licenseApplyDto.toGetParam().replaceAll(" ", "%20");

            // Encodes a 400 by 400 pixel image. Any failure while building or showing it is logged
            // and reported in an error dialog.
            byte[] imageBytes = QrCodeUtils.encodeQrCode(qrcodeText, 400, 400);
            qrcodeImageView.setImage(new Image(new ByteArrayInputStream(imageBytes)));

        } catch (Exception e) {
            String errorMsg = "二维码生成失败";
            LOGGER.error(errorMsg, e);
            DialogUtils.error(errorMsg);
        }
    }
}
