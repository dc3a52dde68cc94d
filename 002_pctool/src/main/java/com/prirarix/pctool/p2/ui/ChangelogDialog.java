/*
 * Modal version-history dialog that loads the installed app feature group's changelog in a task
 * and shows it, unfiltered, in a ChangelogScrollPane. The constructor stores the agent before
 * initUI so the task can read it. Results are attached to the content box through
 * Platform.runLater, any exception shows a centred failure message instead, and the button bar is
 * hidden.
 */
package com.prirarix.pctool.p2.ui;

import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.p2.entity.Changelog;
import com.prirarix.pctool.p2.util.ChangelogUtils;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本日志对话框.
 *
 */
public class ChangelogDialog extends BaseP2Dialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangelogDialog.class);

    private IProvisioningAgent p2Agent;

    public ChangelogDialog(IProvisioningAgent p2Agent, Stage stage) {
        super("版本历史", stage);
        this.p2Agent = p2Agent;
        super.initUI();
    }

    @Override
    public void createContent(VBox parent) {
        Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                try {
                    Changelog changelog = ChangelogUtils.getChangelogFromLocal(p2Agent, "com.prirarix.pctool.app.feature.feature.group");
                    // Null versions skip both the range filter and the current/latest markers, so
                    // every item in the changelog is listed.
                    ScrollPane pane = new ChangelogScrollPane(changelog, null, null);
                    Platform.runLater(() -> {
                        content.getChildren().add(pane);
                    });
                } catch (Exception exp) {
                    createFailUI();
                    LOGGER.error("加载变更历史信息失败.", exp);
                }
                return null;
            }
        };
        // Because the result is attached later through runLater, the content box can appear empty
        // until the task finishes.
        ThreadUtils.run(task);
    }

    @Override
    public void createButtonBar(HBox toolbar) {
        toolbar.getStyleClass().add("hide");
    }

    /**
     * Invoked from the task's catch block; only the message pane is attached, and only through
     * Platform.runLater.
     */
    private void createFailUI() {
        HBox messagePane = new HBox();
        messagePane.setStyle("-fx-alignment: center; -fx-padding: 120 80 0 80");
        Label lblMessage = new Label("加载变更历史信息失败。");
        lblMessage.setStyle("-fx-font-size: 18;");
        messagePane.getChildren().add(lblMessage);

        Button btnOk = new JFXButton("确定");
        btnOk.setOnAction(event -> super.close());

        Platform.runLater(() -> {
            content.getChildren().add(messagePane);
        });
    }

}
