package com.prirarix.pctool.common.util.fx;

import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Opens the login of the JavaFX workbench from any page. The login is the user entry of the top
 * menu (node id "userBox", 004 UserInfoTopMenu): a click on it runs the login extensions, so this
 * clicks it.
 */
public class LoginDialogUtils {

    private static final String USER_BOX_ID = "#userBox";

    private LoginDialogUtils() {
    }

    /**
     * Nothing happens when the stage shows no user entry.
     */
    public static void showLoginDialog(Stage stage) {
        Node userBox = stage.getScene() == null ? null : stage.getScene().lookup(USER_BOX_ID);
        if (Objects.isNull(userBox)) {
            return;
        }
        userBox.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null));
    }

    /**
     * Shows the message first; its confirm button opens the login.
     */
    public static void showLoginDialogWithMsg(Stage stage, String message) {
        DialogUtils.infoWithCallback("提示", message, dialog -> {
            dialog.close();
            showLoginDialog(stage);
        });
    }
}
