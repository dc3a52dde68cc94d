/*
 * Lets the user pick a local .exe and previews it as a tool. The click handler registered in init
 * opens a file dialog, pulls the executable's large icon, saves it as a PNG under the logged-in
 * user's workspace folder, and shows the icon, name and paths in the view. The FXML fields are
 * filled by the loader and the user service and stage are injected, so they must be set before
 * init runs.
 */
package com.prirarix.pctool.toolkit.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.toolkit.util.ToolkitPathUtilsExt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName AddLocalToolController
 * @Description 打开本地程序
 **/
public class AddLocalToolController extends BaseFxController {

    private static Logger LOGGER = LoggerFactory.getLogger(AddLocalToolController.class);

    @FXML
    private StackPane addToolPane;
    @FXML
    private JFXButton addLocalBtn;
    @FXML
    private Text toolNameText;
    @FXML
    private Text fileNameText;
    @FXML
    private Text iconNameText;
    @FXML
    private ImageView localToolImage;
    @FXML
    private JFXTextField website;
    @FXML
    private JFXTextField websiteName;
    @FXML
    private TabPane tabpane;
    @Inject
    private UserService userService;
    @Inject
    private Stage primaryStage;

    @FXML
    private Text canAddToMayTool;


    @Override
    public void init(URL location, ResourceBundle resources) {
        canAddToMayTool.setText("ok");
        addLocalBtn.setOnMouseClicked(event -> {
            // Clearing the path before the dialog means a cancelled dialog or a failure before the
            // path is set leaves no stale executable path, though the name and icon from an
            // earlier pick remain.
            fileNameText.setText("");
            final File file = FileUtils.openFileDialog("", "选择应用程序", FileUtils.getFileTypeMap(new String[]{"*.exe"}, "EXE"), primaryStage);
            if (file == null) {
                return;
            }
            try {
                BufferedImage bigIcon = (BufferedImage) FileUtils.getBigIcon(file).getImage();
                String userId = userService.getLoginUser().getUserId();
                // The millisecond clock gives each saved icon its own file name, so earlier icons
                // are not overwritten unless two picks land in the same millisecond.
                String name = System.currentTimeMillis() + "";
                // Builds a Windows-style path of the form workspace\<userId>\exeIcon\<millis>.png.
                String filePath = ToolkitPathUtilsExt.getWorkspaceDir() + "\\" + userId + "\\exeIcon\\" + name + ".png";
                File iconFile = FileUtils.saveExeIconToImage(bigIcon, filePath);
                localToolImage.setImage(new Image(new FileInputStream(iconFile)));
                //页面展示
                toolNameText.setText(file.getName());
                fileNameText.setText(file.getAbsolutePath());
                // Unmanaged nodes keep their text but take no part in the parent's layout, so the
                // paths can be read back later without shifting the visible layout.
                fileNameText.setManaged(false);
                iconNameText.setText(iconFile.getAbsolutePath());
                iconNameText.setManaged(false);
            } catch (Exception e) {
                // Any failure, such as no logged-in user or an unsaved icon, is only logged, and
                // fields set earlier in this click keep their values.
                LOGGER.error("打开本地exe应用失败", e);
            }
        });
    }

}
