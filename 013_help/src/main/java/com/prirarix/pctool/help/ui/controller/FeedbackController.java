/*
 * Backs the feedback form: two text fields and a list of chosen image files. The text fields
 * validate on focus loss and again in validateForm. The add-image label opens a multi-select
 * picker for jpg, bmp, png and gif. It adds one row per new file to imgLabelBox, each row with a
 * delete button that shows only while hovered. imgFilePathList and the rows are kept in step,
 * since every add and delete updates both. Callers read the fields and files through the getters.
 */
package com.prirarix.pctool.help.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.io.FileUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * <pre>
 * 意见反馈
 * </pre>
 */
public class FeedbackController extends BaseFxController {
    @FXML
    private Label addImgBtn;
    @FXML
    private JFXTextField contactWay;
    @FXML
    private JFXTextField feedbackContent;
    @FXML
    private VBox imgLabelBox;

    /**
     * This list is handed out directly by getImgPathList, so a caller sees later adds and deletes.
     */
    private List<File> imgFilePathList = new ArrayList<>();

    @Override
    public void init(URL paramUrl, ResourceBundle paramResourceBundle) {
        initListener();
    }

    private void initListener() {
        final int limitNum = 4;
        addImgBtn.setOnMouseClicked(event -> {

            Map<String, List<String>> map = FileUtils.getFileTypeMap(new String[]{"*.jpg", "*.bmp", "*.png", "*.gif"}, "图片");
            Stage stage = (Stage) imgLabelBox.getScene().getWindow();

            List<File> listFile = FileUtils.openMultipleFileDialog("", "选择文件", map, stage);
            // A null picker result leaves the form unchanged.
            if (listFile == null) {
                return;
            }
            // The limit counts the whole pick, duplicates included. With 3 files chosen and 2 more
            // picked, 3 + 2 = 5 > 4, so nothing from that pick is added.
            if ((imgFilePathList.size() + listFile.size()) > limitNum) {
                DialogUtils.info("最多只能上传4张图片！");
                return;
            }
            createImgList(listFile);
        });
        initValidatorListener();
    }

    private void createImgList(List<File> listFile) {
        for (File img : listFile) {
            // File.equals compares paths, so re-picking an already chosen file adds no second row.
            if (imgFilePathList.contains(img)) {
                continue;
            }

            Text text = new Text(img.getName());
            text.setStyle("-fx-text-fill:#333;-fx-font-size: 14;");

            JFXButton btnDel = new JFXButton("\uf00d");
            btnDel.setTooltip(new Tooltip("删除"));
            btnDel.getStyleClass().addAll("font-awesome");
            // The "del" style class is how the hover handlers find this button.
            btnDel.getStyleClass().add("del");
            btnDel.setStyle("-fx-text-fill: red;");
            btnDel.setVisible(false);

            HBox imghBox = new HBox(text, btnDel);
            imghBox.setSpacing(10);
            imghBox.setAlignment(Pos.CENTER_LEFT);
            imghBox.setOnMouseEntered(imghBoxEnter);
            imghBox.setOnMouseExited(imghBoxExit);
            // Delete removes both the file and its row, keeping the two in step.
            btnDel.setOnAction( event -> {
                imgFilePathList.remove(img);
                imgLabelBox.getChildren().remove(imghBox);
            });
            // Index 0 places the newest row at the top of the box.
            imgLabelBox.getChildren().add(0,imghBox);
            imgFilePathList.add(img);
        }
    }

    EventHandler<MouseEvent> imghBoxEnter = t -> {
        Node node = (Node) t.getSource();
        // lookup searches the hovered row itself, so it finds that row's own delete button.
        Node delbtn = node.lookup(".del");
        delbtn.setVisible(true);
    };
    EventHandler<MouseEvent> imghBoxExit = t -> {
        Node node = (Node) t.getSource();
        Node delbtn = node.lookup(".del");
        delbtn.setVisible(false);
    };


    private void initValidatorListener() {
        contactWay.focusedProperty().addListener((o, oldVal, newVal) -> {
            // newVal is false when focus leaves, so validation runs as the user moves away from
            // the field.
            if (!newVal) {
                contactWay.validate();
            }
        });

        feedbackContent.focusedProperty().addListener((o, oldVal, newVal) -> {
            if (!newVal) {
                feedbackContent.validate();
            }
        });

    }

    public boolean validateForm() {
        // && stops at the first failure, so a bad contact leaves the content field unvalidated and
        // unmarked.
        if (contactWay.validate() && feedbackContent.validate()) {
            return true;
        }
        return false;
    }

    public String getcontactWay() {
        // Returns the raw text without trimming, so spaces alone count as non-empty.
        return contactWay.getText();
    }

    public String getfeedbackContent() {
        return feedbackContent.getText();
    }

    public List<File> getImgPathList() {
        return imgFilePathList;
    }


}
