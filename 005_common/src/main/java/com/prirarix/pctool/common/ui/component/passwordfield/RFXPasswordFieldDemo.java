/*
 * Opens a window whose scene root is a single RFXPasswordField, sized 450 by 100, to try out the
 * field and its mask toggle button.
 */
package com.prirarix.pctool.common.ui.component.passwordfield;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class RFXPasswordFieldDemo extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        RFXPasswordField passwordField = new RFXPasswordField();

        Scene scene = new Scene(passwordField);
        primaryStage.setScene(scene);
        primaryStage.setWidth(450.0);
        primaryStage.setHeight(100.0);
        primaryStage.show();
    }

    public static void main(String[] args) {
        Application.launch(args);
    }
}
