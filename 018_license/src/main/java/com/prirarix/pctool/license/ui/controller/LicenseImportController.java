/*
 * Imports a licence file chosen by drag-and-drop or a file dialog, parses it through
 * LicenseApplyService and shows its applicant and customer details in labels. The parsed DTO and
 * the chosen file are kept in fields that apply reads later. apply checks that a file was chosen
 * and has the service validate the DTO. It then asks the service to log in with it and closes the
 * dialog. Errors from parsing, validation and login are reported through dialogs rather than
 * thrown.
 */
package com.prirarix.pctool.license.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.license.service.LicenseApplyService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.xml.bind.ValidationException;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseImportController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseImportController.class);

    @FXML
    private Label customerNameLbl;

    @FXML
    private Label customerContactPersonLbl;

    @FXML
    private Label customerContactPhoneLbl;

    @FXML
    private Label customerAddressLbl;

    @FXML
    private Label applyPersonLbl;

    @FXML
    private Label applyPhoneLbl;

    @FXML
    private Label receiveLicenseEmailLbl;

    @FXML
    private Label applyDateLbl;

    @FXML
    private HBox licenseImportHbox;

    @Inject
    private LicenseApplyService licenseApplyService;

    /**
     * Set by importHandle only when the service parses a file; apply validates and logs in with
     * this value.
     */
    private LicenseApplyDto licenseApplyDto;

    /**
     * The most recently dropped or picked file; null until the user chooses one, and validate
     * rejects that case.
     */
    private File licFile;

    public void init(URL location, ResourceBundle resources) {
        initListener();
    }

    private void initListener() {
        licenseImportHbox.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                // Only the first dragged file is inspected, and the suffix check is
                // case-sensitive, so a name ending in .LIC is not accepted.
                boolean fileType = event.getDragboard().hasFiles()
                        && event.getDragboard().getFiles().get(0).getName().endsWith(".lic");
                if(event.getDragboard().hasFiles() && fileType) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
                // Consumed in every case so the drag-over event goes no further.
                event.consume();
            }
        });
        licenseImportHbox.setOnDragDropped(new EventHandler<DragEvent>() {

            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                    // Only the first file is used. The drop is marked complete even if parsing
                    // then fails, because importHandle reports its own errors.
                    licFile = db.getFiles().get(0);
                    // 文件处理
                    importHandle();
                    success = true;
                }
                event.setDropCompleted(success);
                event.consume();
            }
        });
        // The filter offers only *.lic files. If the dialog yields no file, importHandle returns
        // without touching the labels.
        licenseImportHbox.setOnMouseClicked((event) -> {
            Map<String, List<String>> map = new HashMap<>();
            List<String> list = new ArrayList<>();
            list.add("*.lic");

            map.put("License", list);
            Stage stage = ((Stage) licenseImportHbox.getScene().getWindow());
            licFile = FileUtils.openFileDialog("授权文件", "请选择授权文件", map, stage);
            importHandle();
        });
    }

    /**
     * Parses licFile and copies each field into its label, switching the label text to a dark
     * colour once filled. A PctoolException carries a user-facing message and is shown as it is.
     * Anything else is logged and replaced by a generic message asking whether the file was
     * modified.
     */
    private void importHandle()  {
        if(Objects.isNull(licFile)) {
            return;
        }
        try {
            String style = "-fx-text-fill:#333333";
            licenseApplyDto = licenseApplyService.getLicenseApplyDto(licFile);
            customerNameLbl.setText(licenseApplyDto.getCustomerName());
            customerNameLbl.setStyle(style);
            customerContactPersonLbl.setText(licenseApplyDto.getCustomerContactPerson());
            customerContactPersonLbl.setStyle(style);
            customerContactPhoneLbl.setText(licenseApplyDto.getCustomerContactPhone());
            customerContactPhoneLbl.setStyle(style);
            customerAddressLbl.setText(licenseApplyDto.getCustomerAddress());
            customerAddressLbl.setStyle(style);
            applyPersonLbl.setText(licenseApplyDto.getApplyPerson());
            applyPersonLbl.setStyle(style);
            applyPhoneLbl.setText(licenseApplyDto.getApplyPhone());
            applyPhoneLbl.setStyle(style);
            receiveLicenseEmailLbl.setText(licenseApplyDto.getReceiveLicenseEmail());
            receiveLicenseEmailLbl.setStyle(style);

            // Formatted with a 24-hour clock down to seconds.
            String date = DateFormatUtils.format(licenseApplyDto.getApplyDate(), "yyyy-MM-dd HH:mm:ss");
            applyDateLbl.setText(date);
            applyDateLbl.setStyle(style);
        } catch (PctoolException e) {
            DialogUtils.error(e.getMessage());
        } catch(Exception e) {
            LOGGER.error("", e);
            DialogUtils.error("授权文件处理失败，请确认文件是否被修改！");
        }
    }

    /**
     * Throws PctoolException when no file was chosen, which apply shows as a warning; every other
     * check is left to the service.
     */
    private void validate() throws PctoolException, ValidationException, IOException {
        if(Objects.isNull(licFile)) {
            throw new PctoolException("请选择授权文件");
        }
        this.licenseApplyService.validate(licenseApplyDto);
    }


    /**
     * A PctoolException from validation is shown as a warning and anything else as an error. In
     * both cases apply returns early and leaves the dialog open. Once validation passes, the
     * dialog closes whether or not login succeeds, and a login failure is logged and shown first.
     */
    public void apply(JFXAlert<Void> dialog) {
        try {
            this.validate();
        } catch (PctoolException e) {
            DialogUtils.warn(e.getMessage());
            return;
        } catch (Exception e) {
            LOGGER.error("license 验证失败", e);
            DialogUtils.error("license 验证失败");
            return;
        }

        LicenseApplyDto licenseApplyDto = this.getLicenseApplyDto();
        try {
            this.licenseApplyService.login(licenseApplyDto);
        } catch (Exception e) {
            LOGGER.error("授权登录失败", e);
            DialogUtils.error("授权登录失败");
        }
        dialog.close();
    }

    private LicenseApplyDto getLicenseApplyDto() {
        return licenseApplyDto;
    }
}
