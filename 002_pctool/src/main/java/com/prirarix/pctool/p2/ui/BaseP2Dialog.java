/*
 * Base for the P2 dialogs: it builds a transparent, undecorated stage owned by the given primary
 * stage. The root stacks a draggable header, a content box that grows, and a button bar, styled by
 * the default and dialog stylesheets. The constructor does not fill these regions, so subclasses
 * call initUI after setting their own fields. show and showModal set the modality and display the
 * stage without blocking.
 */
package com.prirarix.pctool.p2.ui;

import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.common.util.fx.DragUtils;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Dialog基类.
 *
 */
public abstract class BaseP2Dialog {

    protected Stage stage;
    protected VBox root = new VBox();
    protected String title;
    protected VBox header;
    protected VBox content;
    protected HBox buttonBar;

    public BaseP2Dialog(String title, Stage primaryStage) {
        this.title = title;
        stage = new Stage();
        stage.initOwner(primaryStage);
        // The transparent style removes window decorations, so closing is provided by the header's
        // close button and moving by the drag handler on the header.
        stage.initStyle(StageStyle.TRANSPARENT);
        Scene scene = new Scene(root);
        // The scene fill is also transparent, so only the styled root is visible.
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);

        CssLoaderUtils.addDefaultStyle(root.getStylesheets());
        root.getStylesheets().add(BaseP2Dialog.class.getResource("/css/p2-dialog.css").toString());
        root.getStyleClass().add("p2-dialog");

        header = new VBox();
        root.getChildren().add(header);
        header.getStyleClass().add("header");

        content = new VBox();
        root.getChildren().add(content);
        content.getStyleClass().add("content");
        // The content box takes any extra height, which keeps the header at the top and the button
        // bar at the bottom.
        VBox.setVgrow(content, Priority.ALWAYS);

        buttonBar = new HBox();
        root.getChildren().add(buttonBar);
        buttonBar.getStyleClass().add("button-bar");

        DragUtils.addDragFunction(stage, header);
    }

    /**
     * Fills header, content and button bar in that order; subclass createContent code may rely on
     * fields set before this call.
     */
    public void initUI() {
        createHeader(header);
        createContent(content);
        createButtonBar(buttonBar);
    }

    public void createHeader(VBox header) {
        GridPane gridPane = new GridPane();
        header.getChildren().add(gridPane);

        Label lblTitle = new Label(title);
        lblTitle.getStyleClass().add("title");

        Button closeButton = new JFXButton("\uf00d");
        closeButton.getStyleClass().add("close-button");
        closeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                stage.close();
            }
        });

        gridPane.addColumn(0, lblTitle);
        // The title column grows, which pushes the close button to the right edge.
        GridPane.setHgrow(lblTitle, Priority.ALWAYS);
        gridPane.addColumn(1, closeButton);
    }

    public abstract void createContent(VBox content);

    public abstract void createButtonBar(HBox buttonBar);

    public void show() {
        // initModality may only be called before the stage is first shown, so calling show or
        // showModal a second time on the same dialog throws IllegalStateException.
        stage.initModality(Modality.NONE);
        stage.show();
    }

    public void showModal() {
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.show();
    }

    public void close() {
        stage.close();
    }
}
