package com.prirarix.pctool.common.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

/**
 * Controller of dialog-progress.fxml: a bar, a message and the cancel button (cancleBtn).
 */
public class ProgressController {

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Label messageLbl;

    @FXML
    private JFXButton cancleBtn;

    /**
     * The bar and the message follow the task, the cancel button cancels it, and the dialog
     * closes when the task has ended in any way.
     */
    public void bindTask(JFXAlert<Void> dialog, Task<?> task) {
        progressBar.progressProperty().bind(task.progressProperty());
        messageLbl.textProperty().bind(task.messageProperty());
        cancleBtn.setOnAction(event -> task.cancel());
        task.stateProperty().addListener((observable, oldState, state) -> {
            if (state == Worker.State.SUCCEEDED || state == Worker.State.CANCELLED || state == Worker.State.FAILED) {
                dialog.close();
            }
        });
    }

    /**
     * Without a task the bar runs indeterminate; the caller closes the dialog, the cancel button
     * only closes it early.
     */
    public void bindListener(JFXAlert<Void> dialog) {
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        cancleBtn.setOnAction(event -> dialog.close());
    }
}
