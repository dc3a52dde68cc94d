package com.prirarix.pctool.p2.ui;

import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.p2.util.InstallableUnitUtils;
import com.prirarix.pctool.p2.util.P2AgentUtils;

import java.io.IOException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关于软件对话框.
 *
 */
public class AboutDialog extends BaseP2Dialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangelogDialog.class);

    private IProvisioningAgent p2Agent;

    public AboutDialog(IProvisioningAgent p2Agent, Stage stage) throws IOException {
        // The title is empty, so the header label shows no text. The base constructor does not
        // call initUI, so it is called here after the agent is assigned.
        super("", stage);
        this.p2Agent = p2Agent;
        super.initUI();
    }

    @Override
    public void createContent(VBox parent) {
        // Raw Task whose return value is ignored; the UI is produced as a side effect of call().
        Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                try {
                    IInstallableUnit iu = P2AgentUtils.getLatestIuFromLocal(p2Agent, "com.prirarix.pctool.app.feature.feature.group");
                    // The shown version is the framework version formatted by Version.toString,
                    // for example 1.2.0, or with a qualifier appended when one is present.
                    String version = InstallableUnitUtils.getFrameworkVersion(iu).toString();
                    String copyright = InstallableUnitUtils.getCopyright(iu);
                    String description = InstallableUnitUtils.getDescription(iu);
                    Pane aboutPane = createAboutPane(version, copyright, description);
                    // The pane is built in the task but attached only on the FX thread, as the
                    // scene graph requires once the stage is showing.
                    Platform.runLater(() -> {
                        content.getChildren().add(aboutPane);
                    });
                } catch (Exception exp) {
                    // Any exception from the lookups or from building the pane ends here, and the
                    // failure message replaces the info pane.
                    createFailUI();
                    LOGGER.error("加载软件信息失败", exp);
                }
                return null;
            }
        };
        ThreadUtils.run(task);
    }

    @Override
    public void createButtonBar(HBox toolbar) {
        // Only adds the hide style class; no buttons are created, so the header's close button is
        // what closes the dialog.
        toolbar.getStyleClass().add("hide");
    }

    private Pane createAboutPane(String version, String copyright, String description) {
        VBox aboutPane = new VBox();
        aboutPane.setStyle("-fx-padding: 20 80 10 80;-fx-spacing:10;-fx-alignment: center;");

        // Loaded from the classpath root. If the resource is absent, the null stream makes the
        // Image constructor throw, and the task falls into the failure path.
        Image logoImage = new Image(getClass().getResourceAsStream("/image/logo.png"));
        ImageView logoImageView = new ImageView(logoImage);
        aboutPane.getChildren().add(logoImageView);

        // Fixed product-name prefix followed by a v and the version string, for example v1.2.0 for
        // version 1.2.0.
        String nameAndVersion = new StringBuilder("小锐云服 Pro v").append(version).toString();
        Label lblNameAndVersion = new Label(nameAndVersion);
        aboutPane.getChildren().add(lblNameAndVersion);
        lblNameAndVersion.setStyle("-fx-alignment: center;-fx-font-size: 18;");

        Label lblCopyright = new Label(copyright);
        aboutPane.getChildren().add(lblCopyright);
        lblCopyright.setStyle("");

        Label lblDescription = new Label(description);
        aboutPane.getChildren().add(lblDescription);

        return aboutPane;
    }


    /**
     * Called from the task's catch block; the message pane is built there and attached only
     * through Platform.runLater.
     */
    private void createFailUI() {
        HBox messagePane = new HBox();
        messagePane.setStyle("-fx-alignment: center; -fx-padding: 120 80 0 80");
        Label lblMessage = new Label("加载软件信息失败。");
        lblMessage.setStyle("-fx-font-size: 18;");
        messagePane.getChildren().add(lblMessage);

        Button btnOk = new JFXButton("确定");
        btnOk.setOnAction(event -> super.close());

        Platform.runLater(() -> {
            content.getChildren().add(messagePane);
        });
    }

}
