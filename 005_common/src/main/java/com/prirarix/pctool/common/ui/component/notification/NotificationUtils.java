/*
 * Pops up a centered ControlsFX notification owned by a stage. It is built and shown on the JavaFX
 * thread and hidden after a number of seconds, 3 unless given.
 */
package com.prirarix.pctool.common.ui.component.notification;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

/**
 * 使用 ControlsFX 提供的 Notifications 类在屏幕上显示通知消息。
 */
public class NotificationUtils {

    public static void notification(Stage stage, String text) {
        NotificationUtils.notification(stage, text, 3);
    }

    /**
     * A pane that is not yet in a scene has no window, so nothing is shown; otherwise its window
     * is cast to Stage.
     */
    public static void notification(StackPane container, String text) {
        if (container.getScene() != null) {
            Stage stage = (Stage) container.getScene().getWindow();
            NotificationUtils.notification(stage, text, 3);
        }
    }

    public static void notification(Stage stage, String text, int delay) {
        Platform.runLater(() -> {
            Notifications notificationBuilder = Notifications.create()
                    .text(text)
                    .hideAfter(Duration.seconds(delay))
                    .position(Pos.CENTER);
            notificationBuilder.owner(stage);
            notificationBuilder.show();
        });
    }
}
