/*
 * Starts the offline-license flow from two entry points, an apply dialog and an import dialog,
 * both loaded from FXML through the same injected loader. Confirming apply validates the form in
 * that loader's controller. When the form is valid, it opens a QR-code dialog through the second
 * loader and passes it the form data. Confirming import hands the dialog to the import controller.
 * Each step records a page view, and closeAll closes whichever of the apply and QR dialogs were
 * opened.
 */
package com.prirarix.pctool.license.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.license.util.LicenseContants;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;

/**
 * 离线授权登录界面
 */
public class OfflineLoginController extends BaseFxController {

    @FXML
    private JFXButton applyLicenseBtn;
    @FXML
    private Label importLicenseLbl;
    /**
     * 第一个loader用于申请及导入界面的控制器，第二个loader用于二维码界面的控制器
     */
    @Inject
    @LocalInstance
    private FXMLLoader loader;
    /**
     * The QR dialog gets its own loader, so loading it does not replace the apply controller that
     * nextStep has just read from loader.
     */
    @Inject
    @LocalInstance
    private FXMLLoader loader2;

    // 许可申请界面
    private JFXAlert<Void> applyDialog;

    // 二维码界面
    private JFXAlert<Void> qrCodeDialog;

    @Inject
    private StatService statService;
    /**
     * Combined with STAT_PREFIX, this gives keys such as
     * "pctool/com.prirarix.pctool.license/offline-login/license-apply".
     */
    private static final String STAT_PAGE = "offline-login/";

    @Override
    public void init(URL location, ResourceBundle resources) {
        initListener();
    }

    private void initListener() {
        applyLicenseBtn.setOnAction((event) -> {
            // 统计申请授权
            statService.pv(LicenseContants.STAT_PREFIX + STAT_PAGE + "license-apply", "用户打开离线授权登录页面，填写申请信息");
            // The dialog is stored so closeAll can close it, because the confirm callback only
            // calls nextStep and leaves the dialog open.
            this.applyDialog = DialogUtils.confirmWithFxmlAndCallback(loader, "离线授权登录",
                    LicenseContants.BUNDLE_PATH_PREFIX + "/fxml/license-apply.fxml",
                    (result) -> {
                        JFXAlert dialog = (JFXAlert) result;
                        // 下一步跳转到授权二维码界面
                        nextStep();
                    });
        });

        importLicenseLbl.setOnMouseClicked((event) -> {
            statService.pv(LicenseContants.STAT_PREFIX + STAT_PAGE + "license-import", "用户进入授权文件导入页面");
            // The import dialog reuses loader and is not stored, so closeAll does not close it.
            DialogUtils.confirmWithFxmlAndCallback(loader, "授权文件导入",
                    LicenseContants.BUNDLE_PATH_PREFIX + "/fxml/license-import.fxml",
                    (result) -> {
                        JFXAlert dialog = (JFXAlert) result;
                        // FXMLLoader.getController returns the controller of the last FXML this
                        // loader loaded, which here is license-import.fxml.
                        LicenseImportController controller = loader.getController();
                        controller.apply(dialog);
                    });
        });
    }

    /**
     * 跳转到下一步
     */
    private void nextStep() {
        // Reached from the apply callback, so the loader's last load was license-apply.fxml and
        // this cast matches.
        LicenseApplyController controller = loader.getController();
        // When validation fails nothing else happens, and the apply dialog stays open for
        // corrections.
        boolean validate = controller.validateForm();

        // 验证表单信息
        if (validate) {
            // 获取许可申请信息
            LicenseApplyDto licenseApplyDto = controller.getLicenseApplyDto();

            // 显示下一界面: 授权二维码界面
            this.qrCodeDialog =  DialogUtils.infoWithFxml(loader2, "手机扫码提交信息", LicenseContants.BUNDLE_PATH_PREFIX + "/fxml/license-qrcode.fxml");
            // 统计进入二维码界面
            statService.pv(LicenseContants.STAT_PREFIX + STAT_PAGE + "license-apply" + "/license-qrcode", "用户进入手机扫码提交信息界面");

            // 设置二维码界面控制器获取以上form表单的信息
            LicenseQrcodeController qrcodeController = loader2.getController();
            // loader2 holds the QR controller only after infoWithFxml has loaded the FXML, so this
            // call must come after the dialog is created.
            qrcodeController.createQrcode(licenseApplyDto);
        }
    }

    /**
     * Fields that are still null, because that dialog was never opened, are skipped.
     */
    public void closeAll() {
        if (Objects.nonNull(this.applyDialog)) {
            this.applyDialog.close();
        }
        if (Objects.nonNull(this.qrCodeDialog)) {
            this.qrCodeDialog.close();
        }
    }
}
