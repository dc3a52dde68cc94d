/*
 * Collects the input for adding a certificate: a vendor group, a certificate type, a certificate
 * number and one image. The vendor combo refills the type combo and sets belongType. The type
 * combo maps the chosen name to a code through CertificateTypeEnum. The add button loads one
 * chosen image, shows it and keeps a compressed Base64 data URI of it. Callers read the results
 * through the getters; nothing here validates or saves them.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.pctool.basic.dto.enums.CertificateTypeEnum;
import com.prirarix.pctool.basic.util.ImageCompressUtils;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.common.util.security.Base64Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAddCertificateController extends BaseFxController {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(UserAddCertificateController.class);

    @FXML
    private StackPane mainPane;
    @FXML
    private JFXButton addBtn;
    @FXML
    private ImageView certificateImage;
    @FXML
    private JFXTextField certificateId;
    @FXML
    private JFXComboBox<String> certificateTypeCombo;
    @FXML
    private JFXComboBox<String> belongTypeCombo;
    @Inject
    private Stage primaryStage;

    /**
     * Stays empty until an image has been read; if a read fails, the previous value is kept.
     */
    private String imageBase64 = "";

    /**
     * Defaults agree with the Prirarix group: belongType "1" with type RCNA.
     */
    private String belongType = "1";

    /**
     * Changed only by the type combo's action handler.
     */
    private String certificateType = "RCNA";

    @Override
    public void init(URL location, ResourceBundle resources) {
        initListener();
    }

    /**
     * 设置监听
     */
    private void initListener() {

        belongTypeCombo.setOnAction(event -> {
            // Only the two group labels below are recognised; any other selection leaves the type
            // list and belongType unchanged. Setting the type combo's value fires its action
            // handler, so certificateType follows the new default.
            String text = belongTypeCombo.getSelectionModel().getSelectedItem().toString();
            if ("思科/华为/华三".equals(text)) {
                certificateTypeCombo.getItems().setAll("IE证书", "NP证书", "NA证书");
                certificateTypeCombo.setValue("IE证书");
                belongType = "2";
            }
            if ("锐捷".equals(text)) {
                certificateTypeCombo.getItems().setAll("RCNA证书", "RCNP证书", "RCTE证书", "云桌面证书CDA",
                        "云桌面证书CDP", "锐捷PM证书");
                certificateTypeCombo.setValue("RCNA证书");
                belongType = "1";
            }
        });

        certificateTypeCombo.setOnAction(event -> {
            String text = certificateTypeCombo.getSelectionModel().getSelectedItem();
            // A null selection, for example while the item list is being replaced, keeps the
            // previous code.
            if (Objects.nonNull(text)) {
                certificateType = CertificateTypeEnum.getCertificateByName(text).getCode();
            }
        });
        addBtn.setOnMouseClicked(event -> {
            Map<String, List<String>> map =
                    FileUtils.getFileTypeMap(new String[] {"*.jpg", "*.jpeg", "*.png"}, "图片");
            Stage stage = (Stage) mainPane.getScene().getWindow();
            List<File> listFile =
                    FileUtils.openMultipleFileDialog("", "选择文件", map, stage);
            // A null result returns at once. More than one file only shows a notice, and an empty
            // list does nothing.
            if (listFile == null) {
                return;
            }
            if (listFile.size() > 1) {
                DialogUtils.info("最多只能上传1张图片！");
            } else if (!listFile.isEmpty()) {
                File file = listFile.get(0);
                try {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    // The preview is decoded from the original file, while the stored Base64 comes
                    // from ImageCompressUtils.compress. The prefix always says image/jpeg, even
                    // for a PNG source.
                    certificateImage.setImage(new Image(fileInputStream));
                    byte[] bytes = ImageCompressUtils.compress(file);
                    imageBase64 = new StringBuilder("data:image/jpeg;base64,")
                            .append(Base64Utils.encodeAsString(bytes)).toString();
                    fileInputStream.close();
                } catch (IOException e) {
                    // An IOException is only logged, so the preview and imageBase64 may still hold
                    // data from an earlier pick.
                    LOGGER.error("", e);
                }
            }
        });
    }

    /**
     * 编码后的图片
     *
     * @return imageBase64
     */
    public String getImageBase64() {
        return imageBase64;
    }

    /**
     * 图片
     * @return certificateImage.getImage()
     */
    public Image getImage() {
        return certificateImage.getImage();
    }

    /**
     * 厂商类型
     *
     * @return belongType
     */
    public String getBelongType() {
        return belongType;
    }

    /**
     * 证书类型
     * @return certificateType
     */
    public String getCertificateType() {
        return certificateType;
    }

    /**
     * 证书编号
     * @return certificateId.getText()
     */
    public String getCertificateId() {
        return certificateId.getText();
    }

    /**
     * 布局面板
     * @return mainPane
     */
    public StackPane getMainPane() {
        return mainPane;
    }

}
